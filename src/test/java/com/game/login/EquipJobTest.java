package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.item.BagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28, equipment: in the bag window jsui, the sword's cell opens the gear tooltip itmsg, whose pdai puts it on
 * (equip: itemUpdate to the gear); the weapon slot then opens it again and disboard takes it off (unequip: back to a
 * bag slot).
 */
@RunWith(RobolectricTestRunner.class)
public class EquipJobTest {
	@Test
	public void swordPutOnAndTakenOff() throws Exception {
		BagSteps.enterWithItems("equip01");
		final BagItem sword = BagSteps.item("itemTemplate-1");
		assertEquals("bag", sword.getPositionType());

		tap("risk", "bagbt");
		BagSteps.tapCell(sword);
		tap("itmsg", "pdai");
		BagSteps.until(() -> "gear".equals(sword.getPositionType()));

		tap("risk", "bagbt"); // closes the window
		tap("risk", "bagbt"); // opens it again, the sword in its slot
		assertSame(sword, await("jsui").findByName("wuqi").getListener().getValue("equi"));
		tap("jsui", "wuqi");
		tap("itmsg", "disboard");
		BagSteps.until(() -> "bag".equals(sword.getPositionType()));
	}
}
