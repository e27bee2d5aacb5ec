package com.game.login;

import com.game.config.GearManager;
import com.game.core.Strings;
import com.game.message.ResultCache;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

/**
 * 游戏会话: the replies to the session commands sent in the game (gameChg), the server's lines (gameList, for the
 * change-line panel) and the replies cached for one game session
 */
final class SessionPacketHandler implements PacketListener, PacketFilter {
	private static SessionPacketHandler instance;

	static SessionPacketHandler getInstance() {
		if (instance == null) {
			instance = new SessionPacketHandler();
		}
		return instance;
	}

	/** Forgets the replies cached by the previous game session (goods prices). */
	final void clear() {
		ResultCache.getCache().clear();
		ResultCache.resetPendingCount();
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			return "gameChg".equals(packet.getCommand()) || "gameList".equals(packet.getCommand());
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			int code = packet.getCode();
			if ("gameList".equals(packet.getCommand())) {
				DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
				ActivityPanel.getInstance().setRankData(data.getArray("games"));
			} else if (code < 0) {
				Strings.showToast(GearManager.getInstance().getErrorMessage(-code, (DataObject) null));
			} else {
				AppLog.info(this, "gameChg: " + packet.getBody());
			}
		} catch (DataException ex) {
			AppLog.logException(this, ex);
		}
	}
}
