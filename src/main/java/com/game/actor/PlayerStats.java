/*
 * Single shared record of the player's attributes and equipped items. resolveValue maps short keys
 * to values: the six base stats return integers, tclas returns a short class name, totl returns
 * total worth, and atk and dfs return gear-manager scores computed from the whole attribute map.
 * Any other key goes to the parent. loadItems rebuilds the equipped-item table, keyed by slot
 * position, and findProvider reads from it.
 */
package com.game.actor;

import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.item.EquipmentItem;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import java.util.Hashtable;

public final class PlayerStats extends GameEntity {

	private static PlayerStats instance;
	private Hashtable items;

	private PlayerStats() {
	}

	public static PlayerStats getInstance() {
		// Created lazily on the first call, with no synchronisation.
		if (instance == null) {
			instance = new PlayerStats();
		}
		return instance;
	}

	public final Object resolveValue(String key) {
		if ("hp".equals(key)) {
			return Integer.valueOf(getIntOrDefault("hp"));
		} else if ("str".equals(key)) {
			return Integer.valueOf(getIntOrDefault("str"));
		} else if ("int".equals(key)) {
			return Integer.valueOf(getIntOrDefault("int"));
		} else if ("agi".equals(key)) {
			return Integer.valueOf(getIntOrDefault("agi"));
		} else if ("vit".equals(key)) {
			return Integer.valueOf(getIntOrDefault("vit"));
		} else if ("spi".equals(key)) {
			return Integer.valueOf(getIntOrDefault("spi"));
		} else if ("tclas".equals(key)) {
			String clas = getString("class");
			// With no class stored, control falls through to the parent lookup.
			if (clas != null) {
				return GameUtils.getClassShortName(clas, true);
			}
		} else if ("totl".equals(key)) {
			return getValue("totalWorth");
		} else
			try {
				if ("atk".equals(key)) {
					return GearManager.getInstance()
							.getPropertyScore(this.getMap());
				} else if ("dfs".equals(key)) {
					return GearManager.getInstance().getPropertyScoreDelta(
							this.getMap());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		return super.resolveValue(key);
	}

	public final void setProperty(String name, int value) {
		super.setProperty(name, value);

	}

	public final EquipmentItem findProvider(String collection) {
		if (items != null && collection != null) {
			return (EquipmentItem) items.get(collection);
		}
		return null;
	}

	public final void loadItems(JsonArray jsonArray) throws DataException {

		if (items == null) {
			items = new Hashtable();
		}
		// The table is cleared before refilling, so items from an earlier load never survive. A
		// null or empty array leaves the table empty.
		items.clear();
		if (jsonArray != null) {
			int iLen = jsonArray.size();
			if (iLen > 0) {
				for (int i = 0; i < iLen; i++) {
					DataObject entry = jsonArray
							.getObject(i);
					if (entry != null) {
						String collection = entry
								.getString("position");
						String gId = entry
								.getString("gId");
						EquipmentItem eItem = new EquipmentItem(
								entry, gId);
						// If two entries share a position, only the later one is kept.
						items.put(collection, eItem);
					}
				}
			}
		}
	}

}
