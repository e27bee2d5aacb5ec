package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 37: another player puts 5 Red Potions up at 6 superMoney each; in the auction hall (HUD auctbt), the props show
 * his lot (its item shows icon and count), and buying it (the lot's popup auif, leftbt) costs 30 of the buyer's 50
 * superMoney; the lot waits in its auction mail in his auctions (myauct → myau, the tab buylots), whose getall takes it
 * into his bag; of a page of six lots the sixth is bought, and its mail taken on its own is marked (mask). The seller's account holds the 30 less the 5% tax, which he withdraws.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionJobTest {
	@Test
	public void aLotPutUpByOnePlayerIsBoughtByTheOther() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("buyer15");
		LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 50);
		try (OtherPlayer seller = new OtherPlayer("seller15")) {
			AuctionSteps.putUp(seller, "itemTemplate-2", 5, 6);

			Widget lot = AuctionSteps.openLotsOfType(5); // prop
			ViewNode row = lot.getListener();
			assertEquals("Red Potion", row.getString("itemna"));
			assertEquals(30, row.getInt("price"));
			assertEquals("5", ((TextLabel) lot.findByName("item").findByName("cout")).getText());
			assertEquals("item_2,icon/item.tdpk", lot.findByName("item").findByName("icon").getListener().getValue("icon"));
			LoginSteps.tapRow(lot);
			tap("auif", "leftbt");
			LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 20);
			assertEquals("Purchase successful.", LoginSteps.lastToast());
			assertEquals("20", LoginSteps.label("auct", "super"));
			LoginSteps.until(() -> await("auct").findByName("auclt").getFirstChild() == null); // the list asked again
			tap("auct", "myauct");
			tap("myau", "buylots");
			assertEquals("Red Potion", LoginSteps.firstRow("myau", "buylt").getListener().getString("itemna"));
			assertFalse(LoginSteps.firstRow("myau", "buylt").findByName("item").findByName("mask").isVisible()); // not taken yet
			tap(((Layer) await("myau")).getByKey("buypg").findByName("getall"));
			LoginSteps.until(() -> MailAttachJobTest.potions() == 10);
			LoginSteps.until(() -> await("myau").findByName("buylt").getFirstChild() == null);
			tap("myau", "return");
			try (OtherPlayer more = new OtherPlayer("seller15b")) { // a page of six lots: the sixth, his elixir, bought
				for (int i = 0; i < 5; i++)
					AuctionSteps.putUp(more, "itemTemplate-2", 1, 20);
				AuctionSteps.putUp(more, "itemTemplate-4", 1, 20);
				tap("auct", "close");
				AuctionSteps.openLotsOfType(5);
				Widget sixth = LoginSteps.rows("auct", "auclt").get(5);
				assertEquals("Elixir", sixth.getListener().getString("itemna"));
				LoginSteps.tapRow(sixth);
				tap("auif", "leftbt");
				LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 0);
			}
			tap("auct", "myauct"); // the elixir's mail taken on its own (seebt, auif's get): its row is marked
			tap("myau", "buylots");
			tap(LoginSteps.firstRow("myau", "buylt").findByName("seebt"));
			tap("auif", "leftbt");
			LoginSteps.until(() -> LoginSteps.firstRow("myau", "buylt").findByName("item").findByName("mask").isVisible());
			tap("myau", "return");
			tap("auct", "close"); // the hall closed, the HUD answers again
			tap("risk", "frndbt");
			await("frnd");

			seller.send("getAccountInfo", seller.avatarId, "{\"src\":\"" + seller.avatarId + "\"}");
			assertEquals(28L, seller.data("getAccountInfo").get("superMoney"));
			seller.send("withdraw", seller.avatarId, "{\"src\":\"" + seller.avatarId + "\"}");
			assertTrue(seller.data("financeChange").get("data").toString().contains("{type=superMoney, value=78}"));
		}
	}
}
