package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.item.BagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28: the HUD's bag button opens jsui with the items that came on entering (ItemInt); a potion's cell opens its
 * tooltip itmsg2, whose syon uses it (useItem: the stack drops by one, itemUpdate) and whose discard throws it away
 * (dropItem: itemDestroy, it leaves the bag).
 */
@RunWith(RobolectricTestRunner.class)
public class BagJobTest {
	@Test
	public void potionUsedThenThrownAway() throws Exception {
		BagSteps.enterWithItems("bagger01");
		final BagItem potion = BagSteps.item("itemTemplate-2");
		assertEquals(5, potion.getStack());
		assertEquals("bag", BagSteps.item("itemTemplate-1").getPositionType());

		tap("risk", "bagbt");
		BagSteps.tapCell(potion);
		tap("itmsg2", "syon");
		BagSteps.until(() -> potion.getStack() == 4);

		BagSteps.tapCell(potion);
		tap("itmsg2", "discard");
		BagSteps.until(() -> BagSteps.item("itemTemplate-2") == null);
	}
}
