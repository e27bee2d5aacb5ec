package com.game.login;

import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

/**
 * The server's messages about the player's affairs, each handed to the part that keeps them: the quests (questAccepted
 * and questAvailable lists, questUpdate, questDiscard, the objectPath route) and the team (updateTeam, the invitations
 * and applications of others: inviteTeam, applyTeam) to TaskManager. On entering a map (enterScene) it asks for the
 * player's quests.
 */
final class MessagePacketHandler implements PacketListener, PacketFilter {
	private static MessagePacketHandler instance;

	static MessagePacketHandler getInstance() {
		if (instance == null) {
			instance = new MessagePacketHandler();
		}
		return instance;
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			String command = packet.getCommand();
			return "enterScene".equals(command) || "questAccepted".equals(command) || "questAvailable".equals(command)
					|| "questUpdate".equals(command) || "questDiscard".equals(command) || "objectPath".equals(command)
					|| "updateTeam".equals(command) || "inviteTeam".equals(command) || "applyTeam".equals(command);
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			String command = packet.getCommand();
			if (packet.getCode() < 0) {
				Strings.showToast(GearManager.getInstance().getErrorMessage(-packet.getCode(), (DataObject) null));
				return;
			}
			DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
			TaskManager tasks = TaskManager.getInstance();
			if ("enterScene".equals(command)) {
				TaskManager.notifyQuestAccepted();
				TaskManager.requestAvailableQuests();
			} else if ("questAccepted".equals(command)) {
				tasks.loadQuestDataObject(data);
			} else if ("questAvailable".equals(command)) {
				tasks.loadSecondaryQuestData(data);
			} else if ("questUpdate".equals(command)) {
				tasks.updateQuestStatus(data);
			} else if ("questDiscard".equals(command)) {
				tasks.removeQuest(data.getString("questId"), tasks.getActiveQuests());
			} else if ("objectPath".equals(command)) {
				tasks.cacheQuestList(data.getArray("path"));
			} else if ("updateTeam".equals(command)) {
				TeamEntity team = null;
				if (data.has("team")) {
					team = new TeamEntity();
					team.loadInto(data.getObject("team"), team.getMap());
				}
				tasks.setTeam(team);
			} else if ("inviteTeam".equals(command) || "applyTeam".equals(command)) {
				GameEntity asker = new GameEntity();
				asker.loadInto(data, asker.getMap());
				tasks.addPendingInvite(asker, "inviteTeam".equals(command) ? 0 : 1);
			}
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}
}
