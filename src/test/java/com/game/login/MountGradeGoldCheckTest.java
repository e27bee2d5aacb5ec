package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38's check: after a first grade up (20 of his 50 gold), grade 3 takes 5 stones, 50 gold of his 30: the stand-in
 * refuses, the game says so and the mount stays at grade 2 with the upgrade button usable again.
 */
@RunWith(RobolectricTestRunner.class)
public class MountGradeGoldCheckTest {
	@Test
	public void tooLittleGoldForGrade3() throws Exception {
		Widget up = MountGradeJobTest.openUpgradeTab("rider12");
		tap("vhmain", "upgrd");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle().getInt2("grade") == 2);
		LoginSteps.until(() -> ((TextItem) up.findByName("upgrd")).isActive());
		tap("vhmain", "upgrd");
		LoginSteps.until(() -> "Not enough money.".equals(LoginSteps.lastToast()));
		turn(500);
		assertEquals(2, DataRegistry.getInstance().getOwnedVehicle().getInt2("grade"));
		assertEquals(30, PlayerUnit.mainPlayer.getSuperMoney());
		assertTrue(((TextItem) up.findByName("upgrd")).isActive());
	}
}
