/*
 * Builds a colored label for the "name" key from the numeric gameId and the load figure stored
 * under "client". The label is the formatted game id followed by a status word, wrapped in a tag
 * whose color shows the load band. Other keys fall back to the parent.
 */
package com.game.login;

import com.game.base.GameEntity;
import com.game.core.Strings;
import com.game.util.GameUtils;

/**
 * 显示游戏服务器(警告水平)，转义
 */
final class GameIdField extends GameEntity {
    @Override
    public final Object resolveValue(String key) {
        if ("name".equals(key)) {
            int gameId = getInt2("gameId");
            double load = getDouble("client");
            String suffix = "";
            // Below 0.5 the label is green; for example a load of 0.3 gives the id plus the first
            // status word.
            if (load < 0.5D) {
                suffix += Strings.get("STR_GLIDINGLY");
                return GameUtils.buildXmlTag((new StringBuilder()).append(String.format(Strings.get("STR_GAMEID"), new Object[] {
                    Integer.valueOf(gameId)
                })).append(suffix).toString(), "green");
            }

            // The constant is the double nearest 0.9, so 0.5 up to just under 0.9 is yellow; 0.7,
            // for example, lands here.
            if (load < 0.90000000000000002D) {
                suffix += Strings.get("STR_CROWDED");
                return GameUtils.buildXmlTag((new StringBuilder()).append(String.format(Strings.get("STR_GAMEID"), new Object[] {
                    Integer.valueOf(gameId)
                })).append(suffix).toString(), "yellow");
            } else {
                // A load of 0.9 or more, including any value above 1, is shown in red.
                suffix += Strings.get("STR_PACKED");
                return GameUtils.buildXmlTag((new StringBuilder()).append(String.format(Strings.get("STR_GAMEID"), new Object[] {
                    Integer.valueOf(gameId)
                })).append(suffix).toString(), "red");
            }
        }
        else {
            return super.resolveValue(key);
        }
    }

    GameIdField() {
    }

}
