package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.widget.TextElement;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.Actor;
import com.game.actor.Bounds;
import com.game.actor.MapScene;

/** Steps in the world: taps on the map, the texts of the NPC dialogue windows. */
final class WorldSteps {
	private WorldSteps() {
	}

	/** A finger on the screen (down, then the tap) at the middle of the actor's bounds (the map widget hands it to MapScene). */
	static void tapActor(Actor actor) throws Exception {
		Bounds bounds = new Bounds();
		bounds.setFromTarget(actor);
		SceneMap board = MapScene.instance.getBoard();
		float x = actor.getPosX() + bounds.x + bounds.width / 2 - board.getCameraX();
		float y = actor.getPosY() + bounds.y + bounds.height / 2 - board.getCameraY();
		touch(x, y);
	}

	/** A finger on the screen at x,y: down, then the tap, through ParkerGame. */
	static void touch(float x, float y) throws Exception {
		turn(300); // a window closed just before is gone from the stage's focus
		ParkerGame.getInstance().touchDown(x, y, 0, 0);
		turn(100);
		ParkerGame.getInstance().tap(x, y, 0, 0);
		turn(200);
	}

	/** The text of a text widget (TextElement, ReflowText, button) of a screen. */
	static String text(String screen, String name) throws Exception {
		Widget w = await(screen).findByName(name);
		return w instanceof TextElement ? ((TextElement) w).getText() : String.valueOf(w.getProperty("text"));
	}
}
