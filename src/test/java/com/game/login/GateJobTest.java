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
 * Job 19, a map gate: a finger walks the player east, the camera following him, and on the gate of map 000001
 * takes him to map 000002 (the stand-in moves him, the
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

		PlayerUnit me = PlayerUnit.mainPlayer;
		int[][] east = { { 8, 5 }, { 11, 5 }, { 14, 5 } }; // past the wall (9-11,6-8): the camera follows him
		for (int[] cell : east) {
			touchCell(cell[0], cell[1]);
			awaitCell(me, cell[0], cell[1]);
			turn(300); // the last steps into the cell's middle, the camera with him, before the next finger
		}
		assertEquals(14 * 32 + 16 - 160, townBoard.getCameraX()); // he stands at the screen's middle
		touchCell(18, 7); // the gate to the valley
		for (int i = 0; i < 100 && MapScene.instance == town; i++)
			turn(100);
		assertEquals("000002", RiskSceneController.getInstance().getSceneId());
		assertNotSame(town, MapScene.instance);
		assertEquals("4,7", me.getNode().tileX + "," + me.getNode().tileY);
		assertNotNull(MapScene.instance.getBoard().getProperty("gate1"));
		assertNotNull(other.await("posDisappear", me.getGId())); // gone from the town

		touchCell(8, 7); // inside the yard, walled in on every side
		turn(1000);
		assertEquals("4,7", me.getNode().tileX + "," + me.getNode().tileY);
		assertEquals(0, me.getPath().size());
		assertFalse(TaskWorker.instance.hasTask(townBoard)); // the town's board runs no more
		touchCell(4, 4);
		awaitCell(me, 4, 4); // the player walks on the valley
		other.close();
	}
}
