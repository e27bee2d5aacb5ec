package com.game.login;

import com.game.actor.AutoPlayer;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.Strings;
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
 * follow as posInt pushes (SceneEventHandler, MonsterEventHandler). The answers to teleports (teleport, tele,
 * teleporter) enter the target map the same way; it also takes the world map's marks (sceneTeamObj), the free
 * teleports left (getFreeTeleLeft) and operate's answer.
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
			return "enterScene".equals(packet.getCommand()) || isMapReply(packet.getCommand());
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			if (mapReply(packet)) {
				return;
			}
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
			synchronized (MapScene.instance) { // not while a frame draws its board (resetGameState does the same)
				MapScene.instance.destroy();
			}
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
		player.clearPath(); // a walk of the map left (a teleport) ends there
		player.setPosition(board.cellWidth * avatar.getInt("x") + board.offsetX,
				board.cellHeight * avatar.getInt("y") + board.offsetY);
		player.setSpeed(avatar.getInt("speed"));
		player.setStage(scene);
		player.loadSpellEffect(); // the frames of his attack animation where the blow lands (playerAttack)
		PlayerUnit.mainPlayer = player;
		MapScene.instance = scene;
		scene.addActor(player);
		board.setFocusActor(player.getNode());
		scene.initTeleportPoints();
		scene.initCamera();
		scene.centerCameraOn(avatar.getInt("x"), avatar.getInt("y"));
		// the NPCs of the map (its mapTemplate record's npcs at the board's points); how many other players
		// it shows (playerLimit records; 10/30 without)
		scene.initNpcs();
		scene.loadNpcTexture();
		scene.loadPlayerLimit();
		scene.initCollections(); // its collection points (mapTemplate collects, collections records)
		((TextItem) controller.getMainView().findByName("map")).setHandler(1, scene);
		scene.start();
		if (AutoPlayer.getInstance().getMode() == 4) // a walk to an object (objectPath) through a gate goes on to its next point
			AutoPlayer.getInstance().gotoNextPoint(false);
		GameUtils.countUnboundGoods("Tele"); // the price of a paid teleport, known before a confirmation shows it
		ActivityPanel.getInstance().updateVipName(); // the HUD's vipbtn names his VIP level
		ActivityPanel.refreshSvipButton();
	}

	// ---- the map's replies: teleports, the world map's marks, free teleports, operate

	/** The commands of the map's replies (mapReply). */
	static boolean isMapReply(String command) {
		return isTeleport(command) || "sceneTeamObj".equals(command) || "getFreeTeleLeft".equals(command)
				|| "operate".equals(command);
	}

	/** Hands a map's reply to its part; false for other packets. */
	final boolean mapReply(Packet packet) throws Exception {
		String command = packet.getCommand();
		if (isTeleport(command)) {
			teleported(packet);
		} else if ("sceneTeamObj".equals(command)) {
			teamMarks(packet);
		} else if ("getFreeTeleLeft".equals(command)) {
			freeTeleportsLeft(packet);
		} else if ("operate".equals(command)) {
			operated(packet);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The replies that move the player to another map: a map gate's teleport, a teleport to a place (tele), a
	 * teleporter's (door's) teleport to one of its places.
	 */
	static boolean isTeleport(String command) {
		return "teleport".equals(command) || "tele".equals(command) || "teleporter".equals(command);
	}

	/**
	 * The server's answer to a teleport: {sceneId, avatar} puts the player on that map as entering does; a refusal
	 * (code < 0) shows its text. Either way the busy mark of the request goes.
	 */
	final void teleported(Packet packet) throws Exception {
		int code = packet.getJsonArray().getInt(5);
		Strings.setLoading(false);
		if (code < 0) {
			GameUtils.showErrorCode(code, Strings.get("STR_NOTICE"));
			return;
		}
		DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
		enterScene(data.getString("sceneId"), data.getObject("avatar"));
	}

	/** The answer to the world map's poll sceneTeamObj {data:[{gId,name,x,y}]}: the marks of the others on the map. */
	final void teamMarks(Packet packet) throws Exception {
		MapScene scene = MapScene.instance;
		if (scene != null && packet.getJsonArray().getInt(5) == 0) {
			DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
			scene.loadTeamMarkers(data.getArray("data"));
		}
	}

	/** The answer to getFreeTeleLeft {freeTeleLeft}: the player's free teleports, shown in the open confirmation. */
	final void freeTeleportsLeft(Packet packet) throws Exception {
		if (packet.getJsonArray().getInt(5) == 0 && PlayerUnit.mainPlayer != null) {
			DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
			PlayerUnit.mainPlayer.setProperty("freeTeleLeft", data.getInt("freeTeleLeft"));
			TaskManager.showTeleAlert();
		}
	}

	/**
	 * The answer to operate (MapScene sends it once the player reaches a service NPC he tapped, a door): the next
	 * one may be operated; a refusal shows its text. A door's places follow as teleportOpen (UiEventHandler).
	 */
	final void operated(Packet packet) throws Exception {
		MapScene.operateRequestSent = false;
		GameUtils.showErrorCode(packet.getJsonArray().getInt(5), Strings.get("STR_NOTICE"));
	}
}
