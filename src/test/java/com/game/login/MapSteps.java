package com.game.login;

import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.assertEquals;

import com.cyvetra.engine.scene.SceneMap;
import com.game.actor.BaseUnit;
import com.game.actor.MapScene;

/** Steps into the world and on its map: taps where a cell shows, waiting for a unit to stand on a cell. */
final class MapSteps {
	/** From the program's start with the stand-ins: the first server, a new role of that name in the world. */
	static void enterWorld(String role) throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole(role);
	}

	/** A tap (touch down, then up) on the map view where the cell col,row shows. */
	static void tapCell(int col, int row) throws Exception {
		SceneMap board = MapScene.instance.getBoard();
		int x = col * board.cellWidth + board.cellWidth / 2 - board.getCameraX();
		int y = row * board.cellHeight + board.cellHeight / 2 - board.getCameraY();
		MapScene.instance.onInput(1, (byte) 20, x, y, 0f);
		MapScene.instance.onInput(1, (byte) 21, x, y, 0f);
		turn(100);
	}

	/** A finger on the screen where the cell col,row shows (through ParkerGame, as WorldSteps.tapActor presses a unit). */
	static void touchCell(int col, int row) throws Exception {
		SceneMap board = MapScene.instance.getBoard();
		WorldSteps.touch(col * board.cellWidth + board.cellWidth / 2 - board.getCameraX(),
				row * board.cellHeight + board.cellHeight / 2 - board.getCameraY());
	}

	/** Turns the looper until the unit stands on the cell col,row (at most 10 s). */
	static void awaitCell(BaseUnit unit, int col, int row) throws Exception {
		for (int i = 0; i < 100 && (unit.getNode().tileX != col || unit.getNode().tileY != row); i++)
			turn(100);
		assertEquals(col + "," + row, unit.getNode().tileX + "," + unit.getNode().tileY);
	}
}
