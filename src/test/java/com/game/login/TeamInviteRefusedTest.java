package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22, a check: a player who is already in another team cannot be invited; the invitation is refused (error) and
 * the player stays without a team. That team is listed on the nearby teams' tab (ntlt), and his application (join)
 * reaches its leader.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamInviteRefusedTest {
	@Test
	public void playerOfAnotherTeamIsNotInvited() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("asker22");
		OtherPlayer leader = new OtherPlayer("lead22");
		OtherPlayer member = new OtherPlayer("memb22");
		leader.send("inviteTeam", leader.avatarId, "{\"invite\":\"" + member.avatarId + "\"}");
		assertNotNull(member.await("inviteTeam", leader.avatarId));
		member.send("applyTeam", member.avatarId, "{\"target\":\"" + leader.avatarId + "\"}");
		assertNotNull(member.await("updateTeam", null));
		LoginSteps.until(() -> MapScene.instance.players.size() == 3);
		OtherPlayer third = new OtherPlayer("third22"); // his invitation: the HUD's teamTip brings it up, refused
		third.send("inviteTeam", third.avatarId, "{\"invite\":\"" + PlayerUnit.mainPlayer.getGId() + "\"}");
		LoginSteps.until(() -> RiskSceneController.getInstance().teamTip.isVisible());
		tap("risk", "teamTip");
		assertEquals("third22 invites you to a team.", LoginSteps.label("alert", "mess"));
		tap(((FlowContainer) await("alert").findByName("meli")).getFirstChild().next); // Refuse
		assertNull(com.cyvetra.engine.core.ParkerGame.findScene("alert"));
		assertFalse(RiskSceneController.getInstance().teamTip.isVisible());
		third.close();

		tap("risk", "tmbt");
		tap("tmfm", "nplay");
		Widget row = ((FlowContainer) await("tmfm").findByName("nplt")).getFirstChild();
		while (!member.avatarId.equals(((GameEntity) row.getProperty("datapd")).getGId()))
			row = row.next;
		String shown = LoginSteps.lastToast();
		tap(row); // invite the member of the other team
		LoginSteps.until(() -> !java.util.Objects.equals(shown, LoginSteps.lastToast()));
		assertEquals("The request failed (error 1).", LoginSteps.lastToast());
		assertNull(TaskManager.getInstance().getTeam());
		assertFalse(member.received("inviteTeam"));
		tap("tmfm", "nteam"); // their team is listed: he applies to it
		tap(LoginSteps.firstRow("tmfm", "ntlt").findByName("join"));
		assertNotNull(leader.await("applyTeam", PlayerUnit.mainPlayer.getGId()));
		leader.close();
		member.close();
	}
}
