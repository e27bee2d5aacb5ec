package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22, the member menu: the leader opens the tracker tkfd from the HUD (tkbt), its team tab lists the other member;
 * a tap on him opens the member menu tmmu, whose kick button (qli), confirmed on alert (okkick), sends kickMember: the
 * team breaks up for both.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamKickMenuTest {
	@Test
	public void leaderKicksAMemberFromTheMenu() throws Exception {
		OtherPlayer other = TeamJobTest.formTeam("leader02", "member02");
		TaskManager tasks = TaskManager.getInstance();
		tap("tmfm", "close");

		tap("risk", "tkbt");
		tap("tkfd", "tab1");
		Widget row = ((FlowContainer) await("tkfd").findByName("tmlt")).getFirstChild();
		assertEquals("member02", row.getListener().getValue("name"));
		assertNull(row.next); // not himself
		tap(row);
		Widget menu = await("tmmu");
		assertTrue(menu.findByName("qli").isVisible()); // he leads: he may kick
		tap("tmmu", "qli");
		Widget button = ((FlowContainer) await("alert").findByName("meli")).getFirstChild();
		tap(button); // okkick
		assertTrue(OtherPlayer.data(other.await("updateTeam", null)).isEmpty()); // he is out
		LoginSteps.until(() -> tasks.getTeam() == null); // and a team of one is no team
		assertNull(ParkerGame.findScene("alert"));
		other.close();
	}
}
