package com.game.login;

import static com.game.login.MapSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.task.TaskWorker;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, a map gate: walking onto the gate of map 000001 takes the player to map 000002 (the stand-in moves him, the
 * client loads that map); there a tap into the walled-in yard finds no path.
 */
@RunWith(RobolectricTestRunner.class)
public class GateJobTest {
	@Test
	public void gateLeadsToTheOtherMap() throws Exception {
		MapSteps.enterWorld("gater19");
		OtherPlayer other = new OtherPlayer("valley19");
		other.send("teleport", other.avatarId, "{\"teleport\":\"GameTeleport-1\",\"sceneId\":\"000001\",\"sys\":false}");
		assertEquals(-1, ((Number) other.await("teleport", other.avatarId).get(5)).intValue()); // not by the gate
		MapScene town = MapScene.instance;
		SceneMap townBoard = town.getBoard();
		assertTrue(TaskWorker.instance.hasTask(townBoard));

		tapCell(18, 7); // the gate to the valley
		for (int i = 0; i < 100 && MapScene.instance == town; i++)
			turn(100);
		assertEquals("000002", RiskSceneController.getInstance().getSceneId());
		assertNotSame(town, MapScene.instance);
		PlayerUnit me = PlayerUnit.mainPlayer;
		assertEquals("4,7", me.getNode().tileX + "," + me.getNode().tileY);
		assertNotNull(MapScene.instance.getBoard().getProperty("gate1"));
		assertNotNull(other.await("posDisappear", me.getGId())); // gone from the town

		tapCell(12, 7); // inside the yard, walled in on every side
		turn(1000);
		assertEquals("4,7", me.getNode().tileX + "," + me.getNode().tileY);
		assertEquals(0, me.getPath().size());
		assertFalse(TaskWorker.instance.hasTask(townBoard)); // the town's board runs no more
		tapCell(4, 12);
		awaitCell(me, 4, 12); // the player walks on the valley
		other.close();
	}
}
