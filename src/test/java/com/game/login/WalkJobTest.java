package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static com.game.login.MapSteps.*;
import static org.junit.Assert.*;

import com.game.actor.ActorManager;
import com.game.actor.BaseUnit;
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
		other.close();
	}
}
