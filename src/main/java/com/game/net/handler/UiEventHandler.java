/*
 * Routes server packets that open dialogues, teleport lists and activity buttons to the UI
 * managers by command name. As in the monster handler, a packet needs at least six array elements,
 * element 5 being the status and element 4 the NPC or monster id. A true result means the packet
 * was consumed; shop, warehouse and similar commands, and every button command, end with false.
 */
package com.game.net.handler;

import com.game.core.Strings;
import com.game.login.ActivityPanel;
import com.game.login.MarriageManager;
import com.game.login.RiskSceneController;
import com.game.login.TaskManager;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

public final class UiEventHandler extends BasePacketHandler {
	private static UiEventHandler instance;

	public static UiEventHandler getInstance() {
		if (instance == null) {
			instance = new UiEventHandler();
		}
		return instance;
	}

	@Override
	public final boolean handle(Packet packet) {
		try {
			String communId = packet.getCommand();
			JsonArray jsonPacket = packet.getJsonArray();
			if (5 >= jsonPacket.size())
				return false;
			int status = jsonPacket.getInt(5);
			if (communId != null) {
				if (communId.equals("conversation")) {
					// The loading indicator and sent tasks are cleared for any conversation reply,
					// even a failed one, before the status is checked.
					Strings.setLoading(false);
					TaskManager.getInstance().clearSent();
					if (status == 0) {
						String monsterId = (String) packet.getJsonArray().get(4);
						DataObject resDO = parsePacketData(packet);
						// Server time is synced only when the data carries it.
						if (resDO.get("") != null) {
							long e = resDO.getLong("");
							RiskSceneController.getInstance().syncServerTime(
									e);
						}
						TaskManager.getInstance().showDialogue(monsterId, resDO);
						return true;
					}
				} else if (communId.equals("wareHouseOpen")
						|| communId.equals("shopOpen")) {
					;
				} else if (communId.equals("teleportOpen")) {
					if (status == 0) {
						String npcId = (String) packet.getJsonArray().get(4);
						DataObject resDO = parsePacketData(packet);
						ActivityPanel.getInstance()
								.setTeleporters(npcId, resDO);
					}
					// Returns true whatever the status; teleporters are set only on status 0.
					return true;
				} else if (communId.equals("learnSpellOpen")
						|| communId.equals("reinforceOpen")
						|| communId.equals("shopShell")
						|| communId.equals("repairAll")
						|| communId.equals("")) {
					;
				} else if (communId.equals("buttonOpen")) {
					DataObject resDO = parsePacketData(packet);
					if (resDO != null) {
						String btnId = resDO.getString("button");
						if (btnId != null) {
							// Each button id opens its own panel; an unknown id does nothing.
							if (btnId.equals("doubleExp")) {
								MarriageManager.getInstance().showTeamInstancePanel();
							} else if (btnId.equals("xianguan")) {
								MarriageManager.getInstance()
										.requestInstanceList();
							} else if (btnId.equals("trial")) {
								MarriageManager.getInstance()
										.showMatchDescription();
							} else if (btnId.equals("marriage")) {
								MarriageManager.getInstance().propose();
							} else if (btnId.equals("divorce")) {
								MarriageManager.getInstance().openDivorcePanel();
							} else if (btnId.equals("")) {
								ActivityPanel.getInstance()
										.refreshItemButtons();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The trace is printed as well as logged, and the packet is reported as unhandled.
			e.printStackTrace();
			AppLog.logException(e);
		}
		return false;
	}
}
