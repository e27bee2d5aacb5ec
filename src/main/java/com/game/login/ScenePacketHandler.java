package com.game.login;

import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.actor.data.MapData;
import com.game.util.GameUtils;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

/**
 * Enters the world: the server's enterScene push {sceneId, avatar} (after enterQ) names the map
 * of the role and carries the role. It builds that map's MapScene (board, map data, world-map
 * picture), puts the main player on it and hands the HUD's map widget to it. The other units
 * follow as posInt pushes (SceneEventHandler, MonsterEventHandler).
 */
final class ScenePacketHandler implements PacketListener, PacketFilter {
	private static ScenePacketHandler instance;

	static ScenePacketHandler getInstance() {
		if (instance == null) {
			instance = new ScenePacketHandler();
		}
		return instance;
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			return "enterScene".equals(packet.getCommand());
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
			enterScene(data.getString("sceneId"), data.getObject("avatar"));
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * The scene of map sceneId with the main player from his data (gId, userId, name, level, class,
	 * gender, x, y in cells, speed, ...); a scene shown before is dropped.
	 */
	final void enterScene(String sceneId, DataObject avatar) throws DataException {
		RiskSceneController controller = RiskSceneController.getInstance();
		if (MapScene.instance != null) {
			MapScene.instance.destroy();
		}
		controller.setSceneId(sceneId);
		MapScene scene = new MapScene(controller);
		scene.initBoard(GameConfig.assetDirectory + sceneId + "/" + sceneId + ".bord");
		TemplateCatalog maps = GearManager.getInstance().getFashionTable();
		scene.mapData = new MapData(maps == null ? null : maps.getRecord(sceneId));
		scene.loadMapBackground(sceneId);
		SceneMap board = scene.getBoard();
		board.setViewSize(ParkerGame.getInstance().getScreenWidth(), ParkerGame.getInstance().getScreenHeight());
		PlayerUnit player = PlayerUnit.mainPlayer;
		if (player == null) {
			player = new PlayerUnit(GameUtils.getRoleImagePath(avatar.getString("class"), avatar.getString("gender")) + ".anmt");
		}
		player.loadFrom(avatar);
		player.setPosition(board.cellWidth * avatar.getInt("x") + board.offsetX,
				board.cellHeight * avatar.getInt("y") + board.offsetY);
		player.setSpeed(avatar.getInt("speed"));
		player.setStage(scene);
		PlayerUnit.mainPlayer = player;
		MapScene.instance = scene;
		scene.addActor(player);
		board.setFocusActor(player.getNode());
		scene.initCamera();
		scene.centerCameraOn(avatar.getInt("x"), avatar.getInt("y"));
		// issue 11: the NPCs of the map (its mapTemplate record's npcs at the board's points); how many other players
		// it shows (playerLimit records; 10/30 without)
		scene.initNpcs();
		scene.loadNpcTexture();
		scene.loadPlayerLimit();
		((TextItem) controller.getMainView().findByName("map")).setHandler(1, scene);
		scene.start();
	}
}
