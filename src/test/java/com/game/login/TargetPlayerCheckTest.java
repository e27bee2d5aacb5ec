package com.game.login;

import static com.game.login.LoginSteps.until;

import com.game.actor.ActorManager;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 23's check: a finger on another player two cells from the role, over the map's middle where no HUD widget
 * lies (the chat band keeps to the bottom left), makes him the target: the target panel follows him, and the player's
 * panel shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetPlayerCheckTest {
	@Test
	public void aFingerOnAnotherPlayerTargetsHim() throws Exception {
		OtherPlayer bob = SocialSteps.twoPlayers("hero23c", "Bob23c");
		until(() -> ActorManager.getInstance().findById(bob.avatarId) != null);
		PlayerUnit other = (PlayerUnit) ActorManager.getInstance().findById(bob.avatarId);
		bob.send("posChg", bob.avatarId, "{\"path\":[{\"x\":2,\"y\":7},{\"x\":0,\"y\":0}],\"curr\":{\"x\":4,\"y\":7},\"sceneId\":\"000001\"}");
		MapSteps.awaitCell(other, 2, 7);
		WorldSteps.tapActor(other);
		RiskSceneController hud = RiskSceneController.getInstance();
		until(() -> hud.targetPanel.getListener() == other && hud.playerTargetPanel.isVisible());
	}
}
