/*
 * Works out vehicle attribute totals for keys of the form "vhad" plus a numeric attribute id. The
 * constructor looks up the current vehicle grade, builds that grade's attributes through the
 * owner, and stores each one under its "vhad" id as the base value. resolveValue then adds any
 * matching bonuses from every equipped item's property and attribute tables, both looked up by the
 * item's tag.
 */
package com.game.login;

import com.game.actor.VehicleStats;
import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.data.VehicleData;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.cyvetra.util.AppLog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 坐骑提升数值，转义
 */
final class VehicleStatsField extends VehicleData implements PacketHandler {
    @Override
    public final Object resolveValue(String key) {
        if (!key.startsWith("vhad")) {
            return super.resolveValue(key);
        }

        // The text after "vhad" must be an integer, for example "vhad13" gives id 13. Any other
        // text throws NumberFormatException.
        int attrId = Integer.parseInt(key.substring(4, key.length()));

        // 坐骑基础属性开始
        int total = 0;
        // A key with no stored base value starts from 0, as happens when the constructor returned
        // early or failed.
        Object value = getRaw(key);
        if (value != null) {
            total += getInt2(key);
        }

        // 添加坐骑所有装备属性
        for (Enumeration enumeration = owner.itemTemplates.elements(); enumeration.hasMoreElements(); ) {
            BagItem item = (BagItem) enumeration.nextElement();
            String tag = ((EquipmentItem) (item)).getTag();
            Hashtable properties = (Hashtable) owner.itemProperties.get(tag);
            // attrId is boxed to an Integer for the lookup, so the tables must use Integer keys. A
            // base of 100 with item bonuses of 20 and 5 returns 125.
            if (properties != null && properties.containsKey(attrId)) {
                total += ((Integer) properties.get(attrId)).intValue();
            }

            Hashtable attrs = (Hashtable) owner.itemAttrsByGid.get(tag);
            if (attrs != null && attrs.containsKey(attrId)) {
                total += ((Integer) attrs.get(attrId)).intValue();
            }
        }

        return total;
    }

    public VehicleStatsField(VehicleUiController controller) {
        this.owner = controller;
        // Each pair maps a grade attribute name to the numeric id used in its "vhad" key.
        statPairs = (new String[][] {
            new String[] {
                "resistDamage", "10"
            }, new String[] {
                "phyAttackPower", "13"
            }, new String[] {
                "spellAttackPower", "14"
            }, new String[] {
                "phyDefence", "15"
            }, new String[] {
                "spellDefence", "16"
            }, new String[] {
                "hp", "6"
            }, new String[] {
                "mp", "7"
            }
        });
        VehicleStats stats = VehicleStats.getInstance();
        // Without vehicle stats, no base properties are set, and resolution then totals only item
        // bonuses.
        if (stats == null)
            return;
        int grade = stats.getInt2("grade");
        try {
            GameEntity gradeStats = owner.buildVehicleAttrs(stats, GearManager.getInstance().getVehicleGrade(String.valueOf(grade)));
            for (int j = 0; j < statPairs.length; j++) {
                Object value = gradeStats.getRaw(statPairs[j][0]);
                setProperty((new StringBuilder()).append("vhad").append(statPairs[j][1]).toString(), value);
            }

        }
        catch (Exception exception) {
            // A failure part way through is logged, and any pairs not yet stored are left unset.
            exception.printStackTrace();
            AppLog.logException(this, exception);
        }
    }

    private final String statPairs[][];
    final VehicleUiController owner;
}
