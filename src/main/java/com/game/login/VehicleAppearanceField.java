/*
 * Resolves the "vhupani" key to an animation path for the owned vehicle. A non-empty
 * tempAppearance takes priority over appearance, ".anmt" is appended if it is missing, and
 * "vehicle/" is prefixed. For example "horse" becomes "vehicle/horse.anmt". Other keys fall back
 * to the parent.
 */
package com.game.login;

import com.game.base.GameEntity;
import com.game.data.DataRegistry;
import com.game.data.VehicleData;
import com.cyvetra.util.Utils;

/**
 * 当前坐骑外观，转义
 */
final class VehicleAppearanceField extends GameEntity {
    @Override
    public final Object resolveValue(String key) {
        if (key.equals("vhupani")) {
            VehicleData vehicledata = DataRegistry.getInstance().getOwnedVehicle();
            String appearance = vehicledata.getText("tempAppearance");
            if (Utils.isNullOrEmpty(appearance)) {
                appearance = vehicledata.getText("appearance");
            }
            // Only the suffix is checked, so a name that already ends in ".anmt" is kept
            // unchanged.
            if (!appearance.endsWith(".anmt")) {
                appearance = (new StringBuilder()).append(appearance).append(".anmt").toString();
            }
            return (new StringBuilder()).append("vehicle/").append(appearance).toString();
        } else {
            return super.resolveValue(key);
        }
    }

    VehicleAppearanceField(VehicleUiController controller) {
        super();
        owner = controller;
    }

    final VehicleUiController owner;
}
