/*
 * Resolves VIP reward text for the level stored in "currClickVipLv", with negative levels clamped
 * to 0. "prname" gives the tier name and "prcontent" its description. "ndmoney" gives the upgrade
 * requirement divided by 100 and formatted with the currency string. Any other key, and any lookup
 * that throws, falls back to the parent's resolution.
 */
package com.game.login;

import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;

final class VipRewardField extends GameEntity {
    @Override
    public final Object resolveValue(String key) {
        int vipLevel = getInt2("currClickVipLv");
        try {
            vipLevel = vipLevel < 0 ? 0 : vipLevel;
            // The VIP info is looked up for every key, including keys that end up in the fallback.
            DataObject vipInfo = GearManager.getInstance().getVipInfo(vipLevel);
            if ("prname".equals(key))
                return vipInfo.getString("name");
            if ("ndmoney".equals(key)) {
                int upReq = vipInfo.getInt("upReq");
                // Integer division drops the remainder: an upReq of 64800 gives "648", and 12345
                // gives "123".
                return String.format(Strings.get("STR_YUAN"), new Object[] {
                    String.valueOf(upReq / 100)
                });
            }
            if ("prcontent".equals(key))
                return vipInfo.getString("description");
        }
        catch (Exception exception) {
            // An exception is logged and not rethrown, so the caller gets the parent's value for
            // the key.
            AppLog.logException(this, exception);
        }
        return super.resolveValue(key);
    }

    VipRewardField(ActivityPanel panel) {
        super();
        owner = panel;
    }

    final ActivityPanel owner;
}
