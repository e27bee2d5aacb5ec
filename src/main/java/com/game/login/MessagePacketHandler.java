package com.game.login;

import com.game.config.GearManager;
import com.game.core.Strings;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

import java.util.Hashtable;

/**
 * 消息: hands the server's replies and pushes of the game's panels to their managers, one command to one call
 * (registered after enterQ by LoginController). A reply with a code below 0 shows its error.ddf text.
 */
final class MessagePacketHandler implements PacketListener, PacketFilter {
	private static MessagePacketHandler instance;

	/** A reply's or push's data handed to the manager's call. */
	interface Call {
		void run(DataObject data) throws DataException;
	}

	private final Hashtable calls = new Hashtable();

	static MessagePacketHandler getInstance() {
		if (instance == null) {
			instance = new MessagePacketHandler();
		}
		return instance;
	}

	private MessagePacketHandler() {
		// auction (AuctionScreen)
		calls.put("getAuctions", (Call) data -> AuctionScreen.getInstance().onAuctionList(data));
		calls.put("getSelfAuctions", (Call) data -> AuctionScreen.getInstance().onMyAuctionDetail(data));
		calls.put("startAuction", (Call) data -> {
			Strings.setLoading(false);
			AuctionScreen.getInstance().onAuctionSuccess();
		});
		calls.put("buyAuction", (Call) data -> AuctionScreen.getInstance().onBuySuccess());
		calls.put("cancelAuction", (Call) data -> AuctionScreen.requestExpireAsc());
		calls.put("withdraw", (Call) data -> AuctionScreen.onWithdrawSuccess());
		calls.put("getAccountInfo", (Call) data -> AuctionScreen.updateAccount(data));
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			return calls.containsKey(packet.getCommand());
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			int code = packet.getCode();
			if (code < 0) {
				Strings.setLoading(false);
				Strings.showToast(GearManager.getInstance().getErrorMessage(-code, (DataObject) null));
				return;
			}
			((Call) calls.get(packet.getCommand())).run(packet.getData());
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}
}
