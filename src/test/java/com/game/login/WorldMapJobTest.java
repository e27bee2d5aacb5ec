package com.game.login;

import static com.game.login.MapSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: the HUD's world map button opens sjdt with the map's picture, its gate in the place list and on the picture,
 * and, from the server's sceneTeamObj answers to the map's poll, the other player's mark; a tap on the picture walks
 * the player there; a tap on the wall's place finds no path.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldMapJobTest {
	static Object field(String name) throws Exception {
		Field f = MapScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(MapScene.instance);
	}

	/** A tap on the world map's picture where the cell col,row shows (a fifth of the board's size). */
	static void tapPicture(int col, int row) throws Exception {
		int x = (int) ((col * 32 + 16) / 5 + (Float) field("mapOffsetX"));
		int y = (int) ((row * 32 + 16) / 5 + (Float) field("mapOffsetY"));
		MapScene.instance.onInput(6, (byte) 20, x, y, 0f);
		turn(100);
	}

	@Test
	public void worldMapShowsThePlacesAndWalksThere() throws Exception {
		MapSteps.enterWorld("mapper18");
		OtherPlayer other = new OtherPlayer("mate18");
		other.send("posChg", other.avatarId, "{\"path\":[{\"x\":6,\"y\":12},{\"x\":0,\"y\":0}],\"curr\":{\"x\":4,\"y\":7},\"sceneId\":\"000001\"}");

		tap("risk", "dtbt");
		Widget map = await("sjdt");
		Widget row = ((FlowContainer) map.findByName("npcst")).getFirstChild();
		while (row != null && !"Valley".equals(row.getListener().getValue("name")))
			row = row.next;
		ViewNode gate = row.getListener(); // the gate's place
		assertEquals(592, gate.getInt("pointX"));
		assertFalse(((Vector<?>) field("mapMarkers")).isEmpty());
		for (int i = 0; i < 100 && (field("teamMarkers") == null || ((Vector<?>) field("teamMarkers")).isEmpty()); i++)
			turn(100);
		assertEquals(1, ((Vector<?>) field("teamMarkers")).size()); // the other player

		PlayerUnit me = PlayerUnit.mainPlayer;
		tapPicture(2, 12);
		awaitCell(me, 2, 12);

		tapPicture(10, 7); // the wall
		turn(1000);
		assertEquals("2,12", me.getNode().tileX + "," + me.getNode().tileY);
		assertEquals(0, me.getPath().size() - me.getPathIndex());

		tap("sjdt", "dtclose");
		assertNull(com.cyvetra.engine.core.ParkerGame.findScene("sjdt"));
		other.close();
	}
}
