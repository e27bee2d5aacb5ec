/*
 * Adds computed display keys on top of the stored vehicle fields. resolveValue answers each known
 * key from other fields or from the grade table in GearManager, and hands every other key to the
 * base class. setProperty keeps the cmbexp and cmbexpt entries refreshed when exp or levelExp is
 * set as an int.
 */
package com.game.data;

import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.util.GameUtils;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

/**
 * {@link GameEntity}载具实现类
 */
public class VehicleData extends GameEntity
{
	@Override
	public Object resolveValue(String key)
	{
        if (key.equals("vhani")) {
            String app = getText("tempAppearance");
            if (Utils.isNullOrEmpty(app)) {
                app = getText("appearance");
            }
            // Example: appearance horse gives vehicle/horse.anmt; a name already ending in .anmt
            // is not suffixed again.
            if (!app.endsWith(".anmt")) app += ".anmt";
            return "vehicle/" + app;
        }
        else if (key.equals("vhzl")) {
            return getIntOrDefault("vehicleWorth");
        }
        else if (key.equals("vhname")) {
            String name = getText("tempName");
            if (Utils.isNullOrEmpty(name)) {
                name = getText("name");
            }
            return name;
        }
        else if (key.equals("level")) {
            return "LV" + getInt2("level"); // its data's level (getInt asked this resolveValue again)
        }
        else if (key.equals("vhspeed")) {
            String offapp = getText("offAppearance");
            int grade = getInt2("grade");
            try {
                double basic = GearManager.getInstance().getVehicleGrade(String.valueOf(grade)).getDouble("speedAdd");
                double percent;
                if (!Utils.isNullOrEmpty(offapp)) {
                    // speedPlus counts only when offAppearance is set; for example, speedAdd 0.2
                    // and speed 0.1 give 30 and "+30%".
                    percent = basic * 100 + getDouble("speed") * 100 + getDouble("speedPlus") * 100;
                } else {
                    percent = basic * 100 + getDouble("speed") * 100;
                }
                return "+" + ((int)Math.floor(percent)) + "%";
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logException(this, e);
            }
            // A failed grade lookup is logged and yields +0%.
            return "+0%";
        }
        else if (key.equals("grade")) {
            try {
                // Maps the stored grade number to its name in the grade table, or to empty text on
                // failure.
                int grade = getInt2("grade");
                return GearManager.getInstance().getVehicleGrade(String.valueOf(grade)).getString("name");
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logException(this, e);
            }
            return "";
        }
        else if (key.equals("quality")) {
            return GameUtils.getLevelName(getInt2("quality")); // its data (getInt asked this resolveValue again)
        }
        else if (key.equals("oldname")) {
            String name = getText("tempName");
            if (Utils.isNullOrEmpty(name)) {
                name = getText("name");
            }
            return name;
        }
		else if ("cmbexp".equals(key))
		{
			return combine("exp", "levelExp");
		}
		else if ("cmbexpt".equals(key))
		{
			// Integer percent with truncation: exp 350 of levelExp 1000 gives 35%.
			int lexp = (int) (getLong("exp") * 100L / getLong("levelExp"));
			return lexp + "%";
		}
		return super.resolveValue(key);
	}

	@Override
	public final void setProperty(String key, int value)
	{
		super.setProperty(key, value);

		// Each int write of exp or levelExp stores fresh combine results under cmbexp and cmbexpt.
		if ("exp".equals(key) || "levelExp".equals(key))
		{
			setProperty("cmbexp", combine("exp", "levelExp"));
			setProperty("cmbexpt", combine("exp", "levelExp"));
		}
	}
}
