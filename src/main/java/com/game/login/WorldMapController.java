package com.game.login;

import com.game.actor.MapScene;
import com.game.util.GameUtils;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Widget;

/**
 * The world map window sjdt (MapScene's layer 6): the HUD's sjdt opens it on the map of the scene and closes it;
 * a row of its place list (dtgo, the row's node with pointX/pointY) walks the player there, the row's button chuan
 * (dtcs) teleports him there (TaskManager.startTeleport, after the confirmation trnasalert).
 */
final class WorldMapController implements Invoker {
	private static WorldMapController instance;

	static WorldMapController getInstance() {
		if (instance == null) {
			instance = new WorldMapController();
		}
		return instance;
	}

	@Override
	public final boolean invoke(Object command, Object[] args) {
		MapScene scene = MapScene.instance;
		if ("sjdt".equals(command)) {
			Widget open = ParkerGame.findScene("sjdt");
			if (open != null) {
				open.removeFromParent();
			} else if (scene != null) {
				Layer window = ParkerGame.loadScreen("sjdt", new ViewNode());
				ParkerGame.releaseScreen(window);
				scene.setupRiskPanel(window);
			}
			return true;
		}
		if ("dtgo".equals(command) && scene != null && args.length > 0 && args[0] instanceof ViewNode) {
			scene.loadTargetPoint((ViewNode) args[0]);
			scene.walkToTarget();
			return true;
		}
		if ("dtcs".equals(command) && args.length > 0 && args[0] instanceof ViewNode) {
			GameUtils.requestObjectOrTeleport(((ViewNode) args[0]).getString("gId"), true);
			return true;
		}
		return false;
	}
}
