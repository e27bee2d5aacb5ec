package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35's check: founding a family (allfamily crtbt, createfmly) asks for an announcement before it sends newFamily;
 * with one, the player leads the new family, whose panel opens with the leader's page.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyCreateCheckTest {
	@Test
	public void aFamilyNeedsAnAnnouncement() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("founder15");
		tap("risk", "fmlybt");
		tap("allfamily", "crtbt");
		type("createfmly", "fmname", "Clan15");
		tap("createfmly", "btncreate");
		assertEquals("Please enter an announcement.", LoginSteps.lastToast());
		assertNull(ParkerGame.findScene("family"));

		type("createfmly", "fmann", "Welcome");
		tap("createfmly", "btncreate");
		assertEquals("Clan15", LoginSteps.label("family", "name"));
		assertEquals("Welcome", LoginSteps.label("family", "announce"));
		assertEquals(3, PlayerUnit.mainPlayer.getInt2("roleFamily"));
		assertTrue(ParkerGame.findScene("fmmang").isVisible());
		assertNull(ParkerGame.findScene("createfmly"));
	}
}
