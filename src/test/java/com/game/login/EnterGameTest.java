package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextItem;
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
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		tap("main", "ykbt");
		FlowContainer servers = (FlowContainer) await("svch").findByName("svlt");
		((TextItem) servers.getFirstChild()).isScrollable();
		type("ctrl", "nick", "hero01");
		tap("ctrl", "etgame");
		await("risk");
		for (int i = 0; i < 100 && PlayerUnit.mainPlayer == null; i++)
			turn(100);
		assertEquals("000001", RiskSceneController.getInstance().getSceneId());
		assertEquals("hero01", PlayerUnit.mainPlayer.getName());
		assertSame(MapScene.instance.getBoard(), com.game.util.GameUtils.getCurrentScene());
		assertEquals(4, PlayerUnit.mainPlayer.getNode().tileX);
	}
}
