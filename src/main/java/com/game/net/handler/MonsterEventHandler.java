/*
 * Dispatches server packets about monsters and other actors by command name and updates the
 * matching actor on the client. A packet needs at least six array elements: element 5 is the
 * status, kept in a field, and element 4 is the actor id. Most branches act only on ids starting
 * with "GameMonster" and return true once handled. Anything not handled, and any packet that
 * throws, ends with false.
 */
package com.game.net.handler;

import com.game.core.Strings;
import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.actor.BaseUnit;
import com.game.actor.MapScene;
import com.game.actor.Monster;
import com.game.actor.PlayerUnit;
import com.game.login.RiskSceneController;
import com.game.storage.SettingsStore;
import com.game.util.GameUtils;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.cyvetra.text.StringUtils;

public final class MonsterEventHandler extends BasePacketHandler {
	private static MonsterEventHandler instance;
	/**
	 * Status code from element 5 of the last packet handled; it keeps its value after handle
	 * returns.
	 */
	public int status;

	public static MonsterEventHandler getInstance() {
		if (instance == null) {
			instance = new MonsterEventHandler();
		}
		return instance;
	}

	@Override
	public final boolean handle(Packet packet) {
		try {
			String communId = packet.getCommand();
			JsonArray jsonPacket = packet.getJsonArray();
			// Packets with fewer than six elements lack the status at index 5 and the actor id at
			// index 4, so they are rejected.
			if (5 >= jsonPacket.size())
				return false;
			status = jsonPacket.getInt(5);
			if (communId != null) {
				if (communId.equals("")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					if (!(Utils.isNullOrEmpty(monsterId))
							&& GameUtils.removeActorById(monsterId))
						return true;
				} else if (communId.equals("posAppear") || communId.equals("posInt")) {
					// Appear and position packets are accepted here but left unhandled, so handle
					// returns false for them.
					;
				} else if (communId.equals("posDisappear")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					// The main player's own disappearance is ignored, so its actor is not removed.
					if (monsterId != null
							&& !(monsterId.equals(PlayerUnit.mainPlayer
									.getGId()))
							&& GameUtils.removeActorById(monsterId))
						return true;
				} else if (communId.equals("")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					DataObject resDO = parsePacketData(packet);
					DataObject currDO = resDO.getObject("curr");
					int x = currDO.getInt("");
					int y = currDO.getInt("");
					JsonArray path = resDO.getArray("path");
					// Only monster ids are moved; other ids fall through to false.
					if (monsterId.startsWith("GameMonster")) {
						if (moveUnit(monsterId, x, y, path, true)) {
							return true;
						}
					}
				} else if (communId.equals("attacked")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					DataObject resDO = parsePacketData(packet);
					if (!(Utils.isNullOrEmpty(monsterId))
							&& monsterId.startsWith("GameMonster")) {
						// The attacker is recorded only when this setting is on, but the packet
						// counts as handled either way.
						if (SettingsStore.getInstance().isOption3()) {
							recordAttacker(monsterId, resDO);
						}
						return true;
					}
				} else if (communId.equals("die")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					DataObject resDO = parsePacketData(packet);
					Actor actor = ActorManager.getInstance().findById(
							monsterId);
					// A missing actor, a non-monster or missing data leaves the packet unhandled.
					if (actor == null || !(actor instanceof Monster)
							|| resDO == null) {
						return false;
					}
					Monster monster = (Monster) actor;
					String dealerId = resDO.getString("attacker");
					Actor dealer = ActorManager.getInstance()
							.findById(dealerId);
					String corpseId = resDO.getString("corpse");
					// The monster is disabled and tagged with its corpse id rather than removed.
					monster.setEnabled(false);
					monster.setProperty("corpse", corpseId);
					monster.approachTarget(dealer);

					PlayerUnit player = PlayerUnit.mainPlayer;
					if (player != null) {
						// If the player's owner was the dead monster, it and the scene's focus
						// actor are cleared.
						if (player.getOwner() != null
								&& (player.getOwner().getGId())
										.equals(monsterId)) {
							player.setOwner(null);
							MapScene.instance.setFocusActor(null);
						}
						// A kill message, the STR_MONSTER_BEAT text followed by the monster's
						// name, is posted only when the attacker id is the main player's.
						if ((!(Utils.isNullOrEmpty(dealerId)))
								&& (player.getGId()).equals(dealerId)) {
							StringBuilder builder = new StringBuilder(
									String.valueOf(Strings.get("STR_MONSTER_BEAT")));
							builder.append(monster.getName());
							String message = StringUtils.buildXmlElement(
									builder.toString(), "", new String[] {});
							RiskSceneController.getInstance().addMessage(
									message);
						}
					}
					return true;
				} else if (communId.equals("castedSpell")) {
					if (castSpell(packet)) {
						return true;
					}
				} else if (communId.equals("castedEffect")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					if (monsterId.startsWith("GameMonster")) {
						DataObject resDO = parsePacketData(packet);
						Actor actor = ActorManager.getInstance().findById(
								monsterId);
						// Effects apply to any BaseUnit, while dispel and clear below require a
						// Monster; in all three the packet is handled once the id is a monster id,
						// even if no actor is found.
						if (actor instanceof BaseUnit) {
							BaseUnit u = (BaseUnit) actor;
							u.addEffect(resDO, false);
							DataObject effectAttr = resDO.getObject("effectAttrs");
							u.loadFrom(effectAttr);
							// setSpeed runs only when the effect attributes include speed, reading
							// the unit's speed value after loadFrom.
							if ((effectAttr.get("speed")) != null) {
								u.setSpeed((float) u.getDouble("speed"));
							}
						}
						return true;
					}
				} else if (communId.equals("dispelEffect")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					if (monsterId.startsWith("GameMonster")) {
						Actor actor = ActorManager.getInstance().findById(
								monsterId);
						if (actor instanceof Monster) {
							Monster monster = (Monster) actor;
							DataObject resDO = parsePacketData(packet);
							monster.cancelEffect(resDO, false);
							DataObject effectAttr = resDO.getObject("effectAttrs");
							monster.loadFrom(effectAttr);
							if ((effectAttr.get("speed")) != null) {
								monster.setSpeed((float) monster.getDouble("speed"));
							}
						}
						return true;
					}
				} else if (communId.equals("clearEffects")) {
					// Effects are cleared only on status 0; other statuses fall through to false.
					if (status == 0) {
						String monsterId = (String) packet.getJsonArray().get(4);
						if (monsterId.startsWith("GameMonster")) {
							Actor actor = ActorManager.getInstance().findById(
									monsterId);
							if (actor instanceof Monster) {
								Monster monster = (Monster) actor;
								DataObject resDO = parsePacketData(packet);
								JsonArray effectIds = resDO.getArray("effects");
								monster.removeEffects(effectIds, false);
								DataObject effectAttr = resDO.getObject("effectAttrs");
								monster.loadFrom(effectAttr);
								if ((effectAttr.get("speed")) != null) {
									monster.setSpeed((float) monster.getDouble("speed"));
								}
							}
							return true;
						}
					}
				} else if (communId.equals("recovery")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					if (monsterId.startsWith("GameMonster")) {
						if (showHpGain(monsterId, parsePacketData(packet))) {
							return true;
						}
					}
				} else if (communId.equals("attrUpt")) {
					// A non-zero status is only logged, and the packet still counts as handled.
					if (status != 0) {
						AppLog.info(this, status + "");
						return true;
					}
					String monsterId = (String) packet.getJsonArray().get(4);
					if (monsterId.startsWith("GameMonster")) {
						if (updateCharacterStats(monsterId,
								parsePacketData(packet))) {
							return true;
						}
					}
				} else if (communId.equals("healed")) {
					String monsterId = (String) packet.getJsonArray().get(4);
					DataObject resDO = parsePacketData(packet);
					if (monsterId.startsWith("GameMonster")) {
						if (applyHpChange(monsterId, resDO)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a wrong element type or a missing field, is logged and the
			// packet reported as unhandled.
			AppLog.logException(e);
		}
		return false;
	}
}
