package com.game.login;

import com.game.base.GameEntity;
import com.game.util.GameUtils;

/** A recent private-chat contact of the Navigator (the decompiled Navigator$N record). */
final class PlayerRecord extends GameEntity {
    final Navigator owner;
    @Override
    public final Object resolveValue(String key) {
        if ("time".equals(key)) {
            // the contact's own last-message time, not GameEntity's "finishedTime"
            long time = getLongValue("time");
            return time < 0 ? "" : GameUtils.formatTime(time);
        }
        else {
            return super.resolveValue(key);
        }
    }

    PlayerRecord(Navigator navigator, byte ignored) {
        super();
        owner = navigator;
    }
}
