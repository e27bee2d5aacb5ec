package com.game.login;

import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.actor.AutoHuntSettings;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.game.data.DataRegistry;
import com.game.message.BattleRequest;
import com.game.net.handler.BasePacketHandler;
import com.game.util.GameUtils;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

import java.util.ArrayList;

/**
 * The main player's own scene events ([4] = his gId; SceneEventHandler leaves them out): the blows he takes
 * (attacked, kept on the attacker until its blow lands), his death (die: PlayerUnit.revive with the killer), his
 * attributes (attrUpt, levelUp), the cooldown of the spell he cast (castedSpell: SpellBar.startSpellCooldown), his
 * auto-hunt settings (robotConfig: AutoHuntSettings.loadConfig; asked again once robotSave kept them) and the monster groups found (listMonsters: MapScene.mobPoints).
 * The death window Revive (PlayerUnit.revive opens it): its text once getFreeReviveLeft answers, its buttons fhyd
 * (revive here) and fhhc (revive in town: teleRevive); it closes when the server revives him (revive).
 * His mounts: VehicleInt (on entering), the replies to onVehicle, offVehicle, changeVehicleName, upVehicleGrade, upVehicleQuality, refineVehicle, confirmRefineVehicle, getVehicleBook
 * and activeVehicleBook (DataRegistry.mergeBook).
 * 玩家关系: the replies to the friend and flower commands, handed to FriendManager. A reply carries the lists it
 * changed (friends, hostiles, blackList, strangers); queryAvatarList the players found (avatars); the flower replies the
 * player's free flowers given today and the friend's feeling; a flower command whose acting object ([4]) is another
 * player is a blessing he sent to this one; setPersonalInfo the player's details as saved.
 */
final class PlayerPacketHandler extends BasePacketHandler implements Invoker {
	private static final String REVIVE_WINDOW = "Revive";
	private static PlayerPacketHandler instance;
	private static final String[] LISTS = { "friends", "hostiles", "blackList", "strangers" };
	private static final String[] COUNTS = { "freeBlessTimes", "dailySendNum", "dailyReceiveNum", "weeklySendNum", "weeklyReceiveNum" };
	private static final String[] COMMANDS = { "friends", "hostiles", "blackList", "strangers", "addFriend", "removeFriend",
			"addBlack", "removeBlack", "removeHostile", "addStranger", "removeStranger", "queryAvatarList", "payBless",
			"freeBless", "getBlessReward", "getBlessInfo", "getBlessRewardInfo", "dayChange", "setPersonalInfo" };

	static PlayerPacketHandler getInstance() {
		if (instance == null) {
			instance = new PlayerPacketHandler();
		}
		return instance;
	}

	@Override
	public final boolean handle(Packet packet) {
		try {
			if ("getAvatarInfo".equals(packet.getCommand())) { // another player's details, asked by a View button
				PlayerInfoManager.onAvatarInfo(packet);
				return true;
			}
			if (isFriendCommand(packet.getCommand())) {
				onFriendPacket(packet);
				return true;
			}
			JsonArray body = packet.getJsonArray();
			PlayerUnit player = PlayerUnit.mainPlayer;
			if (body.size() <= 6 || player == null || !player.getGId().equals(body.get(4))) {
				return false;
			}
			String cmd = packet.getCommand();
			String gId = player.getGId();
			int code = body.getInt(5);
			if (code < 0) {
				if (cmd.equals("upVehicleGrade") || cmd.equals("upVehicleQuality")) {
					VehicleUiController.setButtonEnabled(cmd.equals("upVehicleGrade") ? "upgrd" : "mnforge", true);
				}
				if (cmd.equals("upVehicleGrade") || cmd.equals("upVehicleQuality") || cmd.equals("refineVehicle") || cmd.equals("revive") || cmd.equals("teleRevive") || cmd.equals("onVehicle") || cmd.equals("offVehicle")
						|| cmd.equals("changeVehicleName") || cmd.equals("activeVehicleBook")) {
					Strings.showToast(GearManager.getInstance().getErrorMessage(-code, (DataObject) null));
					return true;
				}
				return false;
			}
			if (cmd.equals("attacked")) {
				recordAttacker(gId, parsePacketData(packet));
			} else if (cmd.equals("die")) {
				Actor killer = ActorManager.getInstance().findById(parsePacketData(packet).getString("attacker"));
				player.revive(killer);
			} else if (cmd.equals("getFreeReviveLeft")) {
				player.setProperty("freeReviveLeft", parsePacketData(packet).getInt("freeReviveLeft"));
				Widget window = ParkerGame.findScene(REVIVE_WINDOW);
				if (window != null) {
					GameUtils.setLabelText(window, "fhtx", player.buildDeathText());
				}
			} else if (cmd.equals("revive")) {
				Widget window = ParkerGame.findScene(REVIVE_WINDOW);
				if (window != null) {
					window.removeFromParent();
				}
			} else if (cmd.equals("robotConfig")) {
				AutoHuntSettings.getInstance().loadConfig(parsePacketData(packet).getObject("config"));
			} else if (cmd.equals("robotSave")) { // saved: asked again, the settings that a close (cgjui: readSettings) goes back to and the hunt reads
				ConnectionManager.getInstance().sendPacket(BattleRequest.requestRobotConfig(gId));
			} else if (cmd.equals("listMonsters")) {
				JsonArray found = parsePacketData(packet).getArray("monsters");
				ArrayList points = new ArrayList();
				for (int i = 0; i < found.size(); i++) {
					points.add(found.getObject(i));
				}
				if (MapScene.instance != null) {
					MapScene.instance.mobPoints = points;
				}
			} else if (cmd.equals("attrUpt") || cmd.equals("levelUp")) {
				DataObject stats = parsePacketData(packet);
				updateCharacterStats(gId, stats);
				if (stats.has("vipLevel")) { // the HUD's vipbtn names his new VIP level
					ActivityPanel.getInstance().updateVipName();
					ActivityPanel.refreshSvipButton();
				}
			} else if (cmd.equals("castedSpell")) {
				DataObject data = parsePacketData(packet);
				if (data.has("spellId")) {
					SpellBar.getInstance().startSpellCooldown(data.getString("spellId"), data.getLong("cooldown"));
				}
			} else if (cmd.equals("VehicleInt")) {
				JsonArray vehicles = parsePacketData(packet).getArray("vehicles");
				for (int i = 0; i < vehicles.size(); i++) {
					DataRegistry.getInstance().addVehicle(vehicles.getObject(i));
				}
				RiskSceneController.vehicleObtained = vehicles.size() > 0;
			} else if (cmd.equals("onVehicle") || cmd.equals("offVehicle") || cmd.equals("changeVehicleName")) {
				onVehicleReply(player, cmd, parsePacketData(packet));
			} else if (cmd.equals("upVehicleGrade")) {
				onUpgradeReply(parsePacketData(packet));
			} else if (cmd.equals("upVehicleQuality")) {
				onForgeReply(parsePacketData(packet));
			} else if (cmd.equals("refineVehicle")) { // the refine's new values, waiting to be saved
				VehicleUiController.getInstance().setPendingRefine(parsePacketData(packet));
				VehicleUiController.getInstance().refreshPurifyPanel();
			} else if (cmd.equals("confirmRefineVehicle")) { // saved, they are the mount's
				DataObject reply = parsePacketData(packet);
				DataRegistry.getInstance().mergeVehicle(reply.getString("vehicleId"), reply.getObject("data"));
				VehicleUiController.getInstance().refreshPurifyPanel();
			} else if (cmd.equals("getVehicleBook")) { // his mount books {books:[{bookId,status}]}
				JsonArray books = parsePacketData(packet).getArray("books");
				for (int i = 0; i < books.size(); i++) {
					DataRegistry.getInstance().addBook(books.getObject(i));
				}
				VehicleUiController.getInstance().refreshBookPanel();
			} else if (cmd.equals("activeVehicleBook")) { // the book he activated {bookId,status}
				DataObject book = parsePacketData(packet);
				DataRegistry.getInstance().mergeBook(book.getString("bookId"), book);
				VehicleUiController.getInstance().refreshBookPanel();
			} else {
				return false;
			}
			return true;
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
		return false;
	}

	@Override
	public final boolean invoke(Object action, Object[] args) {
		PlayerUnit player = PlayerUnit.mainPlayer;
		if (player == null || ParkerGame.findScene(REVIVE_WINDOW) == null) {
			return false;
		}
		if ("fhyd".equals(action)) {
			ConnectionManager.getInstance().sendPacket(BattleRequest.requestRevive(player.getGId()));
			return true;
		}
		if ("fhhc".equals(action)) {
			ConnectionManager.getInstance().sendPacket(BattleRequest.requestTeleRevive(player.getGId()));
			return true;
		}
		return false;
	}

	/** His mount: the replies to onVehicle, offVehicle (his speed, the mount shown) and changeVehicleName. */
	private static void onVehicleReply(PlayerUnit player, String cmd, DataObject data) throws DataException {
		if ("onVehicle".equals(cmd)) {
			player.setVehicleId(data.getString("vehicleId"));
			player.setSpeed((float) data.getInt("speed"));
			player.loadVehicle();
		} else if ("offVehicle".equals(cmd)) {
			player.setVehicleId("");
			player.clearVehicleFlag();
			player.setSpeed((float) data.getInt("speed"));
			player.loadVehicle();
		} else {
			DataRegistry.getInstance().setVehicleField(data.getString("vehicleId"), "name", data.getString("name"));
			VehicleUiController.closeRenameDialog();
		}
		VehicleUiController.getInstance().refreshVehicleShow(true);
	}

	/** His mount's grade up (the grade itself comes by vehicleGradeUpdate): the failed tries, the button again, the auto upgrade going on. */
	private static void onUpgradeReply(DataObject data) throws DataException {
		VehicleUiController ui = VehicleUiController.getInstance();
		DataRegistry.getInstance().setVehicleField(data.getString("vehicleId"), "upGradeFailTimes", Integer.valueOf(data.getInt("upGradeFailTimes")));
		VehicleUiController.setButtonEnabled("upgrd", true);
		ui.refreshUpgradePanel();
		if (ui.isAutoUpgrading()) {
			ui.continueAutoUpgrade();
		}
	}

	/** His mount's forge (the quality itself comes by vehicleQualityUpdate): the failed tries, the button again, the auto forge going on. */
	private static void onForgeReply(DataObject data) throws DataException {
		VehicleUiController ui = VehicleUiController.getInstance();
		DataRegistry.getInstance().setVehicleField(data.getString("vehicleId"), "upStarFailTimes", Integer.valueOf(data.getInt("upStarFailTimes")));
		VehicleUiController.setButtonEnabled("mnforge", true);
		ui.refreshForgePanel();
		if (ui.isAutoForging()) {
			ui.continueAutoForge();
		}
	}

	private static boolean isFriendCommand(String command) {
		for (int i = 0; i < COMMANDS.length; i++) {
			if (COMMANDS[i].equals(command)) {
				return true;
			}
		}
		return false;
	}

	private void onFriendPacket(Packet packet) {
		try {
			String command = packet.getCommand();
			int code = packet.getCode();
			FriendManager friends = FriendManager.getInstance();
			if (code < 0) {
				friends.clearSendFlag();
				Strings.showToast(GearManager.getInstance().getErrorMessage(-code, (DataObject) null));
				return;
			}
			DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
			String from = packet.getJsonArray().getString(4);
			if (PlayerUnit.mainPlayer == null) {
				return;
			}
			if (!from.equals("") && !from.equals(PlayerUnit.mainPlayer.getGId())) {
				friends.addPendingBlessing(data); // payBless, freeBless of another player to this one
				friends.showNextPendingBless();
				return;
			}
			for (byte type = 1; type <= LISTS.length; type++) {
				if (data.has(LISTS[type - 1])) {
					friends.loadFriendList(data, LISTS[type - 1], type);
					friends.refreshFriendByType(type);
				}
			}
			if ("queryAvatarList".equals(command)) {
				friends.loadFriendList(data, "avatars", (byte) 5);
				friends.clearSendFlag();
				friends.refreshFindResults(true, ParkerGame.findScene("shakfrnd") != null);
			} else if ("dayChange".equals(command)) {
				friends.checkDailyLogin();
			} else if ("setPersonalInfo".equals(command)) { // the player's province, city, age and sign as saved
				DataObject info = data.getObject("personalInfo");
				for (java.util.Iterator keys = info.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					PlayerUnit.mainPlayer.setProperty(key, info.getString(key));
				}
			}
			for (int i = 0; i < COUNTS.length; i++) { // the player's flowers of the day and week
				if (data.has(COUNTS[i])) {
					PlayerUnit.mainPlayer.setProperty(COUNTS[i], data.getInt(COUNTS[i]));
				}
			}
			if (data.has("targetId")) { // the flower's target: now blessed today, his feeling
				friends.setFriendAttribute(data.getString("targetId"), "freeBlessed", Boolean.valueOf("freeBless".equals(command)));
				friends.updateFeelingFromData(data);
				friends.markSentBlessToday();
				friends.refreshFriendByType((byte) 1);
			}
			if (data.has("records")) { // the flower rewards claimed
				JsonArray records = data.getArray("records");
				for (int i = 0; i < records.size(); i++) {
					friends.routeRewardRecord(records.getObject(i));
				}
				if (ParkerGame.findScene("hyzfjl") != null) { // the flower rewards' panel shows the one claimed
					friends.refreshBlessPanel();
				}
			}
			friends.refreshFindList();
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}
}
