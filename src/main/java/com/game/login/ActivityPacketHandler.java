package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.app.manager.RankingManager;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

import java.util.Iterator;

/**
 * 活动面板: the replies to the requests of ActivityPanel (the rankings: isNewBoard, boardInfo; the sign-in: getSignInfo,
 * sign, getSignReward; the charge gifts: giftChargeConsumeInfo, getGiftCharge), handed to the panel; the instances'
 * counts (getInstanceCount) to MarriageManager's activity panel
 */
final class ActivityPacketHandler implements PacketListener, PacketFilter {
	private static ActivityPacketHandler instance;

	static ActivityPacketHandler getInstance() {
		if (instance == null) {
			instance = new ActivityPacketHandler();
		}
		return instance;
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			String command = packet.getCommand();
			return "isNewBoard".equals(command) || "boardInfo".equals(command) || "getSignInfo".equals(command)
					|| "sign".equals(command) || "getSignReward".equals(command) || "getInstanceCount".equals(command)
					|| "giftChargeConsumeInfo".equals(command) || "getGiftCharge".equals(command);
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			if (packet.getCode() < 0) {
				Strings.showToast(GearManager.getInstance().getErrorMessage(-packet.getCode(), (DataObject) null));
				return;
			}
			String command = packet.getCommand();
			DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
			ActivityPanel panel = ActivityPanel.getInstance();
			if ("isNewBoard".equals(command)) {
				// {isNew, titles:{level|vehiworth|equipworth|totalworth: [the heads of the board]}}
				panel.resetCacheIfStale(data.getBoolean("isNew"));
				DataObject titles = data.getObject("titles");
				panel.applyBoardData(titles);
				setBadges(panel, titles);
				panel.resetBoard();
			} else if ("boardInfo".equals(command)) {
				// {type, list:[{avatarId,name,class,<type>,<type>Rank,<type>Change,...}]}
				panel.cacheBoard(data.getString("type"), data.getArray("list"));
			} else if ("giftChargeConsumeInfo".equals(command) || "getGiftCharge".equals(command)) {
				// {superMoneyAccu, consumeAccu, giftCharge:[{giftId}], giftConsume:[{giftId}]}: what he charged and spent
				panel.loadGiftCharge(data);
				panel.bindGiftPanel(ActivityPanel.getFirstPayPanel());
			} else if ("getInstanceCount".equals(command)) {
				// {counts:[{instanceGroupId,count}]}: the activity panel (or the instance lists) of MarriageManager
				MarriageManager.getInstance().applyGroupData(data.getArray("counts"));
			} else {
				// getSignInfo, sign, getSignReward: {sign:[days signed this month], reward:[the totals claimed], total}
				panel.loadSignData(data);
				panel.refreshSignPanel(ActivityPanel.getSignPanel());
			}
		} catch (DataException ex) {
			AppLog.logException(this, ex);
		}
	}

	/** The badges over the players who head a board (ActivityPanel.findMatches: 1 level, 2 vehicle, 3 gear, 4 worth). */
	private static void setBadges(ActivityPanel panel, DataObject titles) throws DataException {
		Iterator types = titles.keys();
		while (types.hasNext()) {
			JsonArray heads = titles.getArray((String) types.next());
			for (int i = 0; i < heads.size(); i++) {
				String avatarId = heads.getObject(i).getString("avatarId");
				RankingManager.getInstance().setRankings(avatarId, panel.findMatches(avatarId));
			}
		}
		if (PlayerUnit.mainPlayer != null) {
			PlayerUnit.mainPlayer.loadBuffs();
		}
	}
}
