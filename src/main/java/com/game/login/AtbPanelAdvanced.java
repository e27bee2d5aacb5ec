package com.game.login;

import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.data.DataRegistry;
import com.game.data.VehicleData;
import com.game.item.BagItem;
import com.cyvetra.util.AppLog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The attribute tab (vhatb) of the player's own mount: "vhadN" is attribute N of the mount's
 * grade and aptitude plus its equipment; other keys are read from the mount. VehicleStatsField
 * does the same for a mount being looked at.
 */
final class AtbPanelAdvanced extends GameEntity {
	/** Attribute of buildVehicleAttrs and its property id. */
	private static final String[][] STAT_IDS = {
		{ "resistDamage", "10" }, { "phyAttackPower", "13" }, { "spellAttackPower", "14" },
		{ "phyDefence", "15" }, { "spellDefence", "16" }, { "hp", "6" }, { "mp", "7" }
	};

	final VehicleUiController owner;
	private final VehicleData vehicle;

	AtbPanelAdvanced(final VehicleUiController controller) {
		super();
		this.owner = controller;
		this.vehicle = DataRegistry.getInstance().getOwnedVehicle();
		if (vehicle == null) {
			return;
		}
		try {
			GameEntity stats = owner.buildVehicleAttrs(vehicle,
					GearManager.getInstance().getVehicleGrade(String.valueOf(vehicle.getInt2("grade"))));
			for (int i = 0; i < STAT_IDS.length; i++) {
				setProperty("vhad" + STAT_IDS[i][1], stats.getRaw(STAT_IDS[i][0]));
			}
		} catch (Exception e) {
			AppLog.logException(this, e);
		}
	}

	@Override
	public final Object resolveValue(final String key) {
		if (key.startsWith("vhad")) {
			int attrId = Integer.parseInt(key.substring(4));
			int total = getRaw(key) != null ? getInt2(key) : 0;
			// the equipment worn by the mount: template properties and quality properties
			for (Enumeration items = owner.itemTemplates.elements(); items.hasMoreElements();) {
				String tag = ((BagItem) items.nextElement()).getTag();
				Hashtable properties = (Hashtable) owner.itemProperties.get(tag);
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
		if (vehicle != null) {
			return vehicle.getValue(key);
		}
		return super.resolveValue(key);
	}
}
