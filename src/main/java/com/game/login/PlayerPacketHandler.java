package com.game.login;

import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.actor.AutoHuntSettings;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.game.message.BattleRequest;
import com.game.net.handler.BasePacketHandler;
import com.game.util.GameUtils;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

import java.util.ArrayList;

/**
 * The main player's own scene events ([4] = his gId; SceneEventHandler leaves them out): the blows he takes
 * (attacked, kept on the attacker until its blow lands), his death (die: PlayerUnit.revive with the killer), his
 * attributes (attrUpt, levelUp), the cooldown of the spell he cast (castedSpell: SpellBar.startSpellCooldown), his
 * auto-hunt settings (robotConfig: AutoHuntSettings.loadConfig) and the monster groups found (listMonsters: MapScene.mobPoints).
 * The death window Revive (PlayerUnit.revive opens it): its text once getFreeReviveLeft answers, its buttons fhyd
 * (revive here) and fhhc (revive in town: teleRevive); it closes when the server revives him (revive).
 */
final class PlayerPacketHandler extends BasePacketHandler implements Invoker {
	private static final String REVIVE_WINDOW = "Revive";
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
			if (body.size() <= 6 || player == null || !player.getGId().equals(body.get(4))) {
				return false;
			}
			String cmd = packet.getCommand();
			String gId = player.getGId();
			int code = body.getInt(5);
			if (code < 0) {
				if (cmd.equals("revive") || cmd.equals("teleRevive")) {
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
}
