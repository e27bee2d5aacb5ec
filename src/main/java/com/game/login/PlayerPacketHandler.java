package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

/**
 * 玩家关系: the replies to the friend and flower commands, handed to FriendManager. A reply carries the lists it
 * changed (friends, hostiles, blackList, strangers); queryAvatarList the players found (avatars); the flower replies the
 * player's free flowers given today and the friend's feeling; a flower command whose acting object ([4]) is another
 * player is a blessing he sent to this one; setPersonalInfo the player's details as saved.
 */
final class PlayerPacketHandler implements PacketListener, PacketFilter {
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
	public final boolean accepts(Packet packet) {
		try {
			String command = packet.getCommand();
			for (int i = 0; i < COMMANDS.length; i++) {
				if (COMMANDS[i].equals(command)) {
					return true;
				}
			}
		} catch (DataException ex) {
			AppLog.logException(this, ex);
		}
		return false;
	}

	@Override
	public final void onPacket(Packet packet) {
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
			}
			friends.refreshFindList();
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}
}
