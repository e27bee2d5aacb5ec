package com.game.login;

import com.game.actor.PlayerUnit;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

/**
 * Another player's details: the reply to getAvatarInfo, which the View buttons ask (FriendManager.queryAvatarInfo, which
 * keeps the id asked: getAvatarId), as a PlayerUnit bound to the screen wjxx, whose labels are the keys that its
 * resolveValue answers for another player (myname, myclass, familyName, mysign, province, city, age, mygameid, friendlv).
 */
final class PlayerInfoManager {
	static final String SCREEN = "wjxx";

	private PlayerInfoManager() {
	}

	/** getAvatarInfo {avatar}: shown when it is the player that a View button asked for. */
	static void onAvatarInfo(Packet packet) {
		try {
			if (packet.getCode() < 0) {
				return;
			}
			DataObject avatar = ((DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue()).getObject("avatar");
			if (avatar == null || !avatar.getString("gId").equals(FriendManager.getInstance().getAvatarId())) {
				return;
			}
			PlayerUnit u = new PlayerUnit();
			u.loadInto(avatar, u.getMap());
			Widget open = ParkerGame.findScene(SCREEN);
			if (open != null) {
				open.removeFromParent();
			}
			ParkerGame.showScreen(SCREEN, u);
		} catch (Exception ex) {
			AppLog.logException(ex);
		}
	}
}
