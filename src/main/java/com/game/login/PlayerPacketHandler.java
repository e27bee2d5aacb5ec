package com.game.login;

import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.actor.PlayerUnit;
import com.game.net.handler.BasePacketHandler;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

/**
 * The main player's own scene events ([4] = his gId; SceneEventHandler leaves them out): the blows he takes
 * (attacked, kept on the attacker until its blow lands), his death (die: PlayerUnit.revive with the killer), his
 * attributes (attrUpt, levelUp) and the cooldown of the spell he cast (castedSpell: SpellBar.startSpellCooldown).
 */
final class PlayerPacketHandler extends BasePacketHandler {
	private static PlayerPacketHandler instance;

	static PlayerPacketHandler getInstance() {
		if (instance == null) {
			instance = new PlayerPacketHandler();
		}
		return instance;
	}

	@Override
	public final boolean handle(Packet packet) {
		try {
			JsonArray body = packet.getJsonArray();
			PlayerUnit player = PlayerUnit.mainPlayer;
			if (body.size() <= 6 || player == null || !player.getGId().equals(body.get(4)) || body.getInt(5) != 0) {
				return false;
			}
			String cmd = packet.getCommand();
			String gId = player.getGId();
			if (cmd.equals("attacked")) {
				recordAttacker(gId, parsePacketData(packet));
			} else if (cmd.equals("die")) {
				Actor killer = ActorManager.getInstance().findById(parsePacketData(packet).getString("attacker"));
				player.revive(killer);
			} else if (cmd.equals("attrUpt") || cmd.equals("levelUp")) {
				updateCharacterStats(gId, parsePacketData(packet));
			} else if (cmd.equals("castedSpell")) {
				DataObject data = parsePacketData(packet);
				if (data.has("spellId")) {
					SpellBar.getInstance().startSpellCooldown(data.getString("spellId"), data.getLong("cooldown"));
				}
			} else {
				return false;
			}
			return true;
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
		return false;
	}
}
