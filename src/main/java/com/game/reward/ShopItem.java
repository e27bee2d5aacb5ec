/*
 * Holds one purchasable gear entry and decides whether it may be unlocked. canUnlock checks the
 * item's level and last-used time, then compares the cost table GearManager returns for configKey
 * against the main player's "mp" value.
 */
package com.game.reward;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;

public final class ShopItem
{
        private String configKey;
        private String name;
        private String icon;
        private int price;
        private long duration;
        private int kind;
        private int rank;
        private int slot;
        private int level;
        private long lastUsed;

        public ShopItem(String name, int kind, int rank, String configKey, String icon, int price,
                int valueAdded, long duration, int slot) {
                this.name = name;
                this.kind = kind;
                this.rank = rank;
                this.configKey = configKey;
                this.icon = icon;
                this.price = price;
                // The valueAdded argument initializes level, the value that canUnlock matches
                // against cost entries.
                this.level = valueAdded;
                this.duration = duration;
                this.slot = slot;
                this.lastUsed = 0;
        }

        public String getConfigKey() { return configKey; }

        public void setLevel(int l) {
                level = l;
        }

        public void setLastUsed(long t) {
                lastUsed = t;
        }

        public int getLevel() {
                return level;
        }

        /**
         * Returns false when level is 0 or below, or when lastUsed is not before nowDate.
         * Otherwise it finds the cost entry whose level equals this one and requires mp to exceed
         * its amount strictly: with amount 50, mp 50 gives false and mp 51 gives true. It returns
         * true when no entry matches or the list is absent, and false on a DataException.
         */
        public boolean canUnlock(long nowDate) {
                try {

                        if (level <= 0 || lastUsed >= nowDate)
                                return false;

                        DataObject costData = GearManager.getInstance().getGearCost(configKey);
                        JsonArray costList = costData.getArray("costAmountList");
                        if (costList != null) {
                                DataObject cost;
                                int costStar;
                                int haveCount;
                                for (int i = 0; i < costList.size(); i++) {
                                        cost = costList.getObject(i);
                                        if (cost.getInt("level") == level) {
                                                costStar = cost.getInt("amount");
                                                haveCount = PlayerUnit.mainPlayer.getInt2("mp");
                                                return haveCount > costStar;
                                        }
                                }
                        }
                        // no cost entry for this level
                        return true;

                } catch (DataException e) {
                        e.printStackTrace();
                }
                return false;
        }

    public String getName() {
        return this.name;
    }
}
