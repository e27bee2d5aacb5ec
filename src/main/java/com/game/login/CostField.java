/*
 * Supplies a display value for the "cost" key: a cost of zero or less becomes the localized free
 * label, and a positive cost goes through the money formatter. Every other key falls back to the
 * parent's resolution.
 */
package com.game.login;

import com.game.base.GameEntity;
import com.game.core.Strings;
import com.game.util.GameUtils;

final class CostField extends GameEntity {
    final ActivityPanel owner;
    @Override
    public final Object resolveValue(String key) {
        if ("cost".equals(key)) {
            int cost = getInt2("cost");
            // Negative costs show the free label as well, so zero is not the only value that does.
            return cost <= 0 ? Strings.get("STR_FREE") : GameUtils.formatMoney(cost);
        }
        else {
            return super.resolveValue(key);
        }
    }

    CostField(ActivityPanel panel) {
        super();
        owner = panel;
    }
}
