/*
 * Resolves VIP display keys from the main player's VIP level and the GearManager VIP table.
 * getNextVipLevel caps the next level at MAX_VIP_LEVEL, so at level 12 the current and next levels
 * are the same. For "per", the required and accumulated super money are first stored as properties
 * and then joined through combine, for example "300/1000". Any exception during these lookups is
 * logged, and the key falls back to GameEntity.resolveValue, as all other keys do.
 */
package com.game.base;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;

public final class VipEntity extends GameEntity {
	private static final int MAX_VIP_LEVEL = 12;
	public static int getNextVipLevel() {
		int nextLevel = getCurrentVipLevel() + 1;
		return nextLevel <= MAX_VIP_LEVEL? nextLevel : MAX_VIP_LEVEL;
	}
	private static int getCurrentVipLevel() {
		return PlayerUnit.mainPlayer.getInt2("vipLevel");
	}
	@Override
	public final Object resolveValue(String key) {
		try {
			if (key.equals("currlv")) {
				DataObject current = GearManager.getInstance().getVipInfo(getCurrentVipLevel());
				return current.getString("name");
			} else if (key.equals("nextlv")) {
				int nextLevel = getNextVipLevel();
				DataObject next = GearManager.getInstance().getVipInfo(nextLevel);
				return next.getString("name");
			} else if (key.equals("privi")) {
				DataObject current = GearManager.getInstance().getVipInfo(getCurrentVipLevel());
				return current.getString("newDescription");
			} else if (key.equals("per")) {
				int nextLevel = getNextVipLevel();
				DataObject next = GearManager.getInstance().getVipInfo(nextLevel);
				setProperty("nextLvNeedMoney", next.getInt("upReq"));
				setProperty("currSuperMoney", PlayerUnit.mainPlayer.getInt2("superMoneyAccu"));
				return combine("currSuperMoney", "nextLvNeedMoney");
			}
		} catch (Exception e) {
			AppLog.logException(this, e);
		}
		return super.resolveValue(key);
	}
}
