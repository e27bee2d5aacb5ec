package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.game.item.BagItem;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 37, selling: in the auction hall (HUD auctbt), sellbt opens the sell panel toau with his bag; his 5 Red Potions
 * picked (a row of ault, then the item popup's auct), the unit price 6 typed on the number pad (price, szsr), sell puts
 * them up: they leave his bag, another player finds the lot, and it shows in his lots (tomy → myau, its tab mylots); its
 * down takes it off the auction: it comes back in an auction mail (the tab downlots), whose getall takes it into his bag.
 * Its return leads back to the hall, and the hall's close to the HUD, which answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionSellJobTest {
	@Test
	public void aPlayerPutsUpAnItemOfHisBagAndTakesItBack() throws Exception {
		BagSteps.enterWithItems("seller15");
		tap("risk", "auctbt");
		tap("auct", "sellbt");
		Widget row = LoginSteps.firstRow("toau", "ault");
		while (!"itemTemplate-2".equals(((BagItem) row.getListener().getValue("item")).getItemId()))
			row = row.next;
		LoginSteps.tapRow(row);
		tap("itmsg2", "auct"); // the item popup's auction button
		assertEquals("5", ((TextItem) await("toau").findByName("count")).getText());
		tap("toau", "price");
		tap("szsr", "n6");
		tap("szsr", "okbt");
		assertEquals("30", LoginSteps.label("toau", "total"));
		assertEquals("2", LoginSteps.label("toau", "tax"));
		tap("toau", "sell");
		LoginSteps.until(() -> BagSteps.item("itemTemplate-2") == null);
		assertEquals("Item put up for auction.", LoginSteps.lastToast());

		try (OtherPlayer other = new OtherPlayer("other15")) {
			other.send("getAuctions", "", "{\"ownerId\":\"" + RiskSceneController.getInstance().getPlayerId() + "\",\"perPage\":24,\"currentPage\":1}");
			List<?> list = (List<?>) other.data("getAuctions").get("list");
			assertEquals(1, list.size());
			assertEquals("itemTemplate-2", ((Map<?, ?>) list.get(0)).get("itemId"));
		}

		tap("toau", "tomy");
		tap("myau", "mylots");
		Widget lot = LoginSteps.firstRow("myau", "myault");
		ViewNode model = lot.getListener();
		assertEquals("Red Potion", model.getString("itemna"));
		assertEquals(30, model.getInt("price"));
		tap(lot.findByName("down"));
		LoginSteps.until(() -> await("myau").findByName("myault").getFirstChild() == null);
		tap("myau", "downlots");
		LoginSteps.firstRow("myau", "downlt");
		tap(((Layer) await("myau")).getByKey("downpg").findByName("getall"));
		LoginSteps.until(() -> BagSteps.item("itemTemplate-2") != null && BagSteps.item("itemTemplate-2").getStack() == 5);
		LoginSteps.until(() -> await("myau").findByName("downlt").getFirstChild() == null);
		tap("myau", "return"); // back in the hall, whose close gives the touch back to the HUD
		tap("auct", "close");
		tap("risk", "frndbt");
		await("frnd");
	}
}
