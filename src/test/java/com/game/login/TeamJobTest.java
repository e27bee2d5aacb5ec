package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22: on the team panel tmfm the player invites another player nearby (inviteTeam); that one asks to join him
 * (applyTeam) and both are in a team led by the player (updateTeam); the player makes him the leader (changeLeader,
 * confirmed on alert), then leaves the team (exitTeam), which breaks it up.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamJobTest {
	@Test
	public void inviteHandOverAndLeave() throws Exception {
		OtherPlayer other = formTeam("leader01", "member01");
		String me = PlayerUnit.mainPlayer.getGId();
		TaskManager tasks = TaskManager.getInstance();
		TeamEntity team = tasks.getTeam();
		assertTrue(team.isMemberLeader(me));
		assertTrue(team.hasMember(other.avatarId));
		assertTrue(RiskSceneController.getInstance().headPanel.findByName("leader").isVisible());
		tap("tmfm", "mteam");
		Widget his = row("mtlt", other.avatarId);
		assertTrue(his.findByName("tick").isVisible());
		assertTrue(his.findByName("gdui").isVisible());
		tapIn(his, "gdui");
		tapAlert(0); // oktrans
		LoginSteps.until(() -> tasks.getTeam() != team && tasks.getTeam().isMemberLeader(other.avatarId));
		assertFalse(RiskSceneController.getInstance().headPanel.findByName("leader").isVisible());

		Widget mine = row("mtlt", me);
		his = row("mtlt", other.avatarId);
		assertTrue(mine.findByName("exit").isVisible());
		assertFalse(his.findByName("tick").isVisible()); // no longer the leader: no kicking
		assertFalse(his.findByName("gdui").isVisible());
		tapIn(mine, "exit");
		tapAlert(0); // okbteam
		LoginSteps.until(() -> tasks.getTeam() == null);
		other.close();
	}

	/** Into the world as leader; member, another player nearby, invited from tmfm's list (inviteTeam), asks to join (applyTeam):
	 * a team of the two, on tmfm. */
	static OtherPlayer formTeam(String leader, String member) throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole(leader);
		String me = PlayerUnit.mainPlayer.getGId();
		OtherPlayer other = new OtherPlayer(member);
		LoginSteps.until(() -> MapScene.instance.players.size() == 2);
		tap("risk", "tmbt");
		tap("tmfm", "nplay");
		Widget row = ((FlowContainer) await("tmfm").findByName("nplt")).getFirstChild();
		assertTrue(row.findByName("yaoq").isVisible());
		tap(row); // invite him
		assertNotNull(other.await("inviteTeam", me));
		other.send("applyTeam", other.avatarId, "{\"target\":\"" + me + "\"}");
		TaskManager tasks = TaskManager.getInstance();
		LoginSteps.until(() -> tasks.getTeam() != null && tasks.getTeam().getMemberCount() == 2);
		assertNotNull(other.await("updateTeam", tasks.getTeam().getGId()));
		return other;
	}

	/** The row of tmfm's list that shows the member gId. */
	private static Widget row(String list, String gId) throws Exception {
		for (Widget row = ((FlowContainer) await("tmfm").findByName(list)).getFirstChild(); row != null; row = row.next)
			if (gId.equals(((GameEntity) row.getProperty("datapd")).getGId()))
				return row;
		fail("no row of " + gId);
		return null;
	}

	private static void tapIn(Widget row, String button) throws Exception {
		tap(row.findByName(button));
	}

	/** A tap on the alert's button number i. */
	private static void tapAlert(int i) throws Exception {
		Widget button = ((FlowContainer) await("alert").findByName("meli")).getFirstChild();
		for (; i > 0; i--)
			button = button.next;
		tap(button);
	}
}
