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
 * Job 38, the refine: vhmain's purify tab (vhbxl) shows the mount's aptitudes; without an aptitude pill dopurify (autobuy
 * ticked) has the stand-in take its price in gold and roll new aptitudes, shown beside the old with save and cancel; save
 * makes them the mount's, and the tab shows them as its values.
 */
@RunWith(RobolectricTestRunner.class)
public class MountRefineJobTest {
	@Test
	public void refinedAndSaved() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("rider38");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbxl");
		Widget purify = await("vhmain").findByName("vhpurify");
		assertEquals("0", ((TextLabel) purify.findByName("damageitl")).getText());
		// the pill's price (getOneGoods) comes first
		LoginSteps.until(() -> ((GameEntity) purify.getListener()).getInt("needSuperMoney") == 5);

		tap("vhmain", "dopurify");
		LoginSteps.until(() -> purify.findByName("save").isVisible());
		assertEquals(45, PlayerUnit.mainPlayer.getSuperMoney());
		assertEquals("17", ((TextLabel) purify.findByName("newdamageitl")).getText());
		assertEquals("0", ((TextLabel) purify.findByName("damageitl")).getText());

		tap("vhmain", "save");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle().getInt("damageIntelligencePlus") == 17);
		assertEquals(10, DataRegistry.getInstance().getOwnedVehicle().getInt("attackIntelligencePlus"));
		LoginSteps.until(() -> "17".equals(((TextLabel) purify.findByName("damageitl")).getText()));
		assertTrue(purify.findByName("dopurify").isVisible());
	}
}
