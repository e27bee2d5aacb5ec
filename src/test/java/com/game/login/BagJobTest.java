package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.connection.ConnectionManager;
import com.game.actor.PlayerUnit;
import com.game.item.BagItem;
import com.game.message.ShopRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28: the HUD's bag button opens jsui with the items that came on entering (ItemInt), five cells to a row; a cell
 * opens its item's tooltip itmsg2 (the gift box's in the 7th cell: discard throws it away); the potion's syon uses it
 * (useItem: the stack drops by one, itemUpdate) and its discard throws it away (dropItem: itemDestroy, it leaves the bag).
 * Sorting (zhengli -> trimItems) then closes the gap it left: the elixir moves up into its cell. Once the money changes
 * (5 more cells bought), the bag shows his ingots (yb). With two cells or fewer free the HUD shows full, gone once one
 * more is free (the gift box thrown away).
 */
@RunWith(RobolectricTestRunner.class)
public class BagJobTest {
	@Test
	public void potionUsedThrownAwayAndBagSorted() throws Exception {
		System.setProperty("game.server.superMoney", "150");
		try {
			BagSteps.enterWithItems("bagger01");
		} finally {
			System.clearProperty("game.server.superMoney");
		}
		for (int i = 0; i < 20; i++) // 20 stones bought (100 gold): 28 of the 30 cells taken, full shows
			ConnectionManager.getInstance().sendPacket(ShopRequest.requestBuyGoods(1, "goodsTemplate-11", PlayerUnit.mainPlayer.getGId(), "", "", null));
		Widget full = await("risk").findByName("full");
		BagSteps.until(() -> full.isVisible());
		final BagItem potion = BagSteps.item("itemTemplate-2");
		assertEquals(5, potion.getStack());
		assertEquals("bag", BagSteps.item("itemTemplate-1").getPositionType());

		tap("risk", "bagbt");
		assertEquals("50", ((TextItem) await("jsui").findByName("yb")).getText()); // his ingots on opening
		BagSteps.tapCell(BagSteps.item("itemTemplate-43223")); // the 7th cell, the second row of five
		assertTrue(WorldSteps.text("itmsg2", "name").contains("Gift box"));
		tap("itmsg2", "discard");
		BagSteps.until(() -> BagSteps.item("itemTemplate-43223") == null);
		BagSteps.until(() -> !full.isVisible()); // 3 cells free
		BagSteps.tapCell(potion);
		assertTrue(WorldSteps.text("itmsg2", "name").contains("Red Potion"));
		tap("itmsg2", "syon");
		BagSteps.until(() -> potion.getStack() == 4);

		BagSteps.tapCell(potion);
		tap("itmsg2", "discard");
		BagSteps.until(() -> BagSteps.item("itemTemplate-2") == null);

		final BagItem elixir = BagSteps.item("itemTemplate-4");
		assertEquals(4, elixir.getSlotIndex());
		tap("jsui", "zhengli");
		BagSteps.until(() -> elixir.getSlotIndex() == 3);
		Widget cell = ((FlowContainer) await("jsui").findByName("bagl")).getFirstChild().next.next;
		assertEquals("item_4,icon/item.tdpk", cell.getListener().getValue("icon"));

		BagSteps.tapCell(30); // more cells bought: the money changes (financeChange), the ingots show
		RenameJobTest.confirm();
		LoginSteps.until(() -> "50".equals(((TextItem) await("jsui").findByName("yb")).getText()));
	}
}
