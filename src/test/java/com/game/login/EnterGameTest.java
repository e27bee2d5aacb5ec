package com.game.login;

import static org.junit.Assert.*;

import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: a guest picks the server, creates a role and enters the game: the HUD, his map and himself on it. */
@RunWith(RobolectricTestRunner.class)
public class EnterGameTest {
	@Test
	public void newRoleEntersTheWorld() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("hero01"); // in the game as hero01
		assertEquals("000001", RiskSceneController.getInstance().getSceneId());
		assertSame(MapScene.instance.getBoard(), com.game.util.GameUtils.getCurrentScene());
		assertEquals(4, PlayerUnit.mainPlayer.getNode().tileX);
	}
}
