package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35's check: founding a family (allfamily crtbt, createfmly) asks for an announcement before it sends newFamily;
 * with one, the player leads the new family, whose panel opens with the leader's page: another player's request to
 * join shows and is confirmed with a tap; the leader makes him an elder (member menu), sets the announcement and
 * dismisses the family.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyCreateCheckTest {
	@Test
	@SuppressWarnings("unchecked")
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

		try (OtherPlayer asker = new OtherPlayer("asker15")) { // a request to join shows on the leader's page
			asker.send("applyFamily", asker.avatarId, "{\"familyId\":\"" + PlayerUnit.mainPlayer.getText("familyId") + "\"}");
			asker.data("applyFamily");
			Widget request = LoginSteps.firstRow("family", "allqust");
			assertEquals("asker15", request.getListener().getString("name"));
			LoginSteps.tapRow(request);
			assertEquals("Clan15", ((Map<String, Object>) asker.data("getFamilyInfo").get("family")).get("name"));
			LoginSteps.until(() -> "2".equals(LoginSteps.label("family", "members")));
			LoginSteps.until(() -> await("family").findByName("allqust").getFirstChild() == null);

			Widget member = LoginSteps.firstRow("family", "memlist").next; // the leader first, then asker15
			assertEquals("asker15", member.getListener().getString("name"));
			LoginSteps.tapRow(member);
			Widget hire = LoginSteps.firstRow("fmlmeminfo", "allbtn").next; // make leader, make elder, ...
			assertEquals("Make elder", hire.getListener().getString("txt"));
			LoginSteps.tapRow(hire);
			LoginSteps.until(() -> "Elder".equals(((TextLabel) await("family").findByName("memlist").getFirstChild().next
					.findByName("roleFamily")).getText()));

			tap("family", "btnsetann"); // the announcement
			type("setAnnounce", "finput", "Be kind");
			tap("setAnnounce", "btnsetok");
			LoginSteps.until(() -> ParkerGame.findScene("setAnnounce") == null);
			assertEquals("Be kind", LoginSteps.label("family", "announce"));

			tap("family", "dismissfmly"); // dismissed, confirmed on the dialog
			assertEquals("Disband the family?", LoginSteps.label("alert", "mess"));
			LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild());
			LoginSteps.until(() -> ParkerGame.findScene("family") == null);
			asker.reply("exitFamily");
			assertEquals("", PlayerUnit.mainPlayer.getText("familyId"));
		}
	}
}
