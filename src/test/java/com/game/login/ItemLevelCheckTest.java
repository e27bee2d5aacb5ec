package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.core.Strings;
import com.game.item.BagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28's check: an item above the player's level (the elixir, level 10) is not used; the game says the level is too low. */
@RunWith(RobolectricTestRunner.class)
public class ItemLevelCheckTest {
	@Test
	public void itemAboveTheLevelIsNotUsed() throws Exception {
		BagSteps.enterWithItems("lowlvl01");
		BagItem elixir = BagSteps.item("itemTemplate-4");

		tap("risk", "bagbt");
		BagSteps.tapCell(elixir);
		tap("itmsg2", "syon");
		assertEquals(Strings.get("STR_JBBGW"), LoginSteps.lastToast());
		turn(1000);
		assertSame(elixir, BagSteps.item("itemTemplate-4"));
		assertEquals(1, elixir.getStack());
	}
}
