/*
 * Single shared vehicle data record. It answers the vhzl key with the player's stored vehicle
 * worth, read from PlayerStats as an integer, and passes every other key to the parent.
 */
package com.game.actor;

import com.game.data.VehicleData;

public final class VehicleStats extends VehicleData {

	private static VehicleStats instance;

	private VehicleStats() {
	}

	public static VehicleStats getInstance() {
		if (instance == null) {
			instance = new VehicleStats();
		}
		return instance;
	}

	public final Object resolveValue(String key) {
		if ("vhzl".equals(key)) {
			return Integer.valueOf(PlayerStats.getInstance()
					.getIntOrDefault("vehicleWorth"));
		}
		return super.resolveValue(key);
	}

}
