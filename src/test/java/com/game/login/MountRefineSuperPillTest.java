package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38 check, the refine's mode: with the super pill chosen (zjzzd3, mode 3) the tab asks the price of VehicleRefine3 and
 * dopurify pays by VehicleRefine4 (refineItemIds[3]); both are the super pill's goods (20 gold), and its roll is higher.
 */
@RunWith(RobolectricTestRunner.class)
public class MountRefineSuperPillTest {
	@Test
	public void superPillBoughtAndRolled() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("rider39");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbxl");
		Widget purify = await("vhmain").findByName("vhpurify");
		tap("vhmain", "zjzzd3");
		LoginSteps.until(() -> ((GameEntity) purify.getListener()).getInt("needSuperMoney") == 20);

		tap("vhmain", "dopurify");
		LoginSteps.until(() -> purify.findByName("save").isVisible());
		assertEquals(30, PlayerUnit.mainPlayer.getSuperMoney());
		assertEquals("47", ((TextLabel) purify.findByName("newdamageitl")).getText());
	}
}
