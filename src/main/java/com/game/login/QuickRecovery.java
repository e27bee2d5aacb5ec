package com.game.login;

import com.game.item.BagItem;
import com.game.message.ItemRequest;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Quick HP recovery of the auto-hunt (AutoPlayer, "autoFastHPRecover"): uses an
 * HP restoring item of the bag, at most once every RECOVER_INTERVAL ms. Such items
 * are told by their template's operationType (HP_OPERATION, assumed).
 */
public final class QuickRecovery {
	static final String HP_OPERATION = "hp";
	static final int RECOVER_INTERVAL = 3000;
	private static QuickRecovery instance;
	private long lastUseTime;

	private QuickRecovery() {
	}

	public static QuickRecovery getInstance() {
		if (instance == null) {
			instance = new QuickRecovery();
		}
		return instance;
	}

	public final void recoverHp() {
		long now = System.currentTimeMillis();
		if (now - this.lastUseTime < RECOVER_INTERVAL) {
			return;
		}
		String itemGid = findHpItem(CooldownArc.getInstance().getItems());
		if (itemGid == null) {
			return;
		}
		this.lastUseTime = now;
		try {
			String serverId = RiskSceneController.getInstance().getPlayerId();
			ConnectionManager.getInstance().sendPacket(ItemRequest.requestUseItem(serverId, serverId, itemGid));
		} catch (DataException e) {
			AppLog.logException(this, e);
		}
	}

	/** The id (key of the bag table) of a bag item whose template restores HP, or null. */
	static String findHpItem(Hashtable items) {
		if (items == null) {
			return null;
		}
		Enumeration keys = items.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) items.get(key);
			DataObject template = item.getTemplate();
			if (template != null && "bag".equals(item.getPositionType()) && item.getStack() > 0
					&& HP_OPERATION.equals(template.get("operationType"))) {
				return key;
			}
		}
		return null;
	}
}
