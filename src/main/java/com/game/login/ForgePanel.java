package com.game.login;

import com.game.base.GameEntity;
import com.game.data.DataRegistry;
import com.game.data.VehicleData;
import com.cyvetra.util.Utils;

/**
 * The mount forge tab (vhforge): attributes before and after the next quality, the forge pill count and luck; shows the current mount in "vhfgani".
 */
final class ForgePanel extends GameEntity {
	final VehicleUiController owner;

	ForgePanel(final VehicleUiController controller) {
		super();
		this.owner = controller;
	}

	@Override
	public final Object resolveValue(final String key) {
		if ("vhfgani".equals(key)) {
			VehicleData vehicle = DataRegistry.getInstance().getOwnedVehicle();
			if (vehicle != null) {
				String appearance = vehicle.getText("tempAppearance");
				if (Utils.isNullOrEmpty(appearance)) {
					appearance = vehicle.getText("appearance");
				}
				if (!Utils.isNullOrEmpty(appearance)) {
					if (!appearance.endsWith(".anmt")) {
						appearance = appearance + ".anmt";
					}
					return "vehicle/" + appearance;
				}
			}
		}
		return super.resolveValue(key);
	}
}
