package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static com.game.login.LoginSteps.until;
import static com.game.login.MapSteps.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.scene.SceneMap;
import com.game.actor.ActorManager;
import com.game.actor.BaseUnit;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17: a tap on the map walks the player to the cell by the path found around the wall; the server hears the walk
 * (posChg) and tells the other player on the map, whose own walk shows on this client. A tap on the wall finds no path.
 * With the camera scrolled after him, a long press on free ground east of him walks him east, toward that map point.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkJobTest {
	@Test
	public void tapWalksAroundTheWall() throws Exception {
		MapSteps.enterWorld("walker17");
		OtherPlayer other = new OtherPlayer("other17");
		for (int i = 0; i < 100 && ActorManager.getInstance().findById(other.avatarId) == null; i++)
			turn(100);
		BaseUnit otherUnit = (BaseUnit) ActorManager.getInstance().findById(other.avatarId);
		PlayerUnit me = PlayerUnit.mainPlayer;
		assertEquals("4,7", me.getNode().tileX + "," + me.getNode().tileY); // the spawn point

		tapCell(14, 7); // behind the wall (cols 9-11, rows 6-8)
		List<Object> walk = other.await("posChg", me.getGId());
		assertNotNull(walk);
		Map<String, Object> data = OtherPlayer.data(walk);
		assertEquals("{x=4, y=7}", data.get("curr").toString());
		List<?> path = (List<?>) data.get("path");
		assertEquals("{x=14, y=7}", path.get(path.size() - 2).toString());
		assertEquals("{x=0, y=0}", path.get(path.size() - 1).toString());
		assertTrue(path.size() > 2); // a bend around the wall, not a straight line through it
		awaitCell(me, 14, 7);

		other.send("posChg", other.avatarId, "{\"path\":[{\"x\":2,\"y\":3},{\"x\":0,\"y\":0}],\"curr\":{\"x\":4,\"y\":7},\"sceneId\":\"000001\"}");
		awaitCell(otherUnit, 2, 3);

		tapCell(10, 7); // the wall: no path, no walk
		turn(2000);
		assertFalse(other.received("posChg"));
		assertEquals("14,7", me.getNode().tileX + "," + me.getNode().tileY);

		SceneMap board = MapScene.instance.getBoard();
		assertEquals(14 * 32 + 16 - 160, board.getCameraX()); // the camera follows him
		int x = 16 * 32 + 16 - board.getCameraX(), y = 12 * 32 + 16 - board.getCameraY(); // 16,12: free ground, no HUD
		ParkerGame.getInstance().touchDown(x, y, 0, 0);
		turn(50);
		ParkerGame.getInstance().longPress(x, y);
		until(() -> me.getNode().tileX != 14); // off his column
		assertTrue("walks to " + me.getNode().tileX + "," + me.getNode().tileY, me.getNode().tileX > 14); // east, not west
		other.close();
	}
}
