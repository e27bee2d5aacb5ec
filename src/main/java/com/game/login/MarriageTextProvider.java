/*
 * Resolves the template variables of the marriage view into display values. It reads the couple's
 * fields through the inherited getText and getInt2, and the spouse id through the MarriageManager
 * owner. Icons come back as "path,pack" strings, names get a server prefix, and level texts use
 * the feeling level FriendManager reports for the spouse. Unknown names, and a token with no icon,
 * go to GameEntity's resolveValue.
 */
package com.game.login;

import com.game.core.Strings;
import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.util.GameUtils;
import com.cyvetra.engine.ui.UiLoader;

final class MarriageTextProvider extends GameEntity {
    MarriageTextProvider(MarriageManager ref) {
        this.owner = ref;
    }

    @Override
    public Object resolveValue(String var) {
        Object v = null;
        if ("husb".equals(var)) {
            // getIconPath receives the class field and a gender key. Its result is joined to
            // UiLoader.resourcePath with a comma, giving "<icon>,<resourcePath>".
            String url = getIconPath(getText("husbandClass"), "male", true);
            v = url.concat(",").concat(UiLoader.resourcePath);
        } else if ("wife".equals(var)) {
            String url = getIconPath(getText("wifeClass"), "female", true);
            v = url.concat(",").concat(UiLoader.resourcePath);
        } else if ("husna".equals(var)) {
            String nName = GameUtils.buildServerPrefix(getText("husbandId"), getText("husbandName"));
            v = nName;
        } else if ("wifena".equals(var)) {
            String nName = GameUtils.buildServerPrefix(getText("wifeId"), getText("wifeName"));
            v = nName;
        } else if ("icon".equals(var)) {
            String tId = getText("tokenId");
            if (tId != null) {
                String icon = GearManager.getInstance().resolveIcon(
                        GearManager.getInstance().getSkillSpellTable().getRecord(tId));
                if (icon != null) {
                    // This returns directly with the fixed item pack, so the fallback below runs
                    // only when tokenId is null or no icon resolves.
                    return icon + "," + "icon/item.tdpk";
                }
            }
            // no icon found: fall back to the default lookup
            v = super.resolveValue(var);
        } else if ("desc".equals(var)) {
            String tId = getText("tokenId");
            String id = owner.getSpouseId();
            int lv = FriendManager.getInstance().getFeelingLevel(id);
            v = GearManager.getInstance().getAttrDescription(lv, tId);
        } else if ("level".equals(var)) {
            String id = owner.getSpouseId();
            // The level stays 0 when there is no spouse id, so the text is the level prefix
            // followed by 0.
            int lv = 0;
            if (id != null) {
                lv = FriendManager.getInstance().getFeelingLevel(id);
            }
            v = Strings.get("STR_MAIN_LEVEL") + lv;
        } else if ("lvup".equals(var)) {
            String l = Strings.get("STR_XY_LOVE_INFO4");
            String id = owner.getSpouseId();
            int cl = 0;
            if (id != null) {
                cl = FriendManager.getInstance().getFeelingLevel(id);
            }
            // Shows the value needed for the next level: with a current level of 2 this asks
            // GearManager for getFeelingValue(3).
            v = l.concat(GearManager.getInstance().getFeelingValue(cl + 1));
        } else if ("date".equals(var)) {
            // The 1000L literal makes the product a long; a marryTime of 1,700,000,000 times 1000
            // would overflow an int.
            v = Strings.get("STR_XY_LOVE_INFO1").concat(
                    GameUtils.formatDate(1000L * getInt2("marryTime")));
        } else {
            v = super.resolveValue(var);
        }
        return v;
    }

    final MarriageManager owner;
}
