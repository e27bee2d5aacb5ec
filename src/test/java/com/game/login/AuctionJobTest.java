package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 37: another player puts 5 Red Potions up at 6 superMoney each; in the auction hall (HUD auctbt), the props show
 * his lot, and buying it (the lot's popup auif, leftbt) costs 30 of the buyer's 50 superMoney; the seller's account
 * holds the 30 less the 5% tax, which he withdraws.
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
			LoginSteps.tapRow(lot);
			tap("auif", "leftbt");
			LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 20);
			assertEquals("Purchase successful.", LoginSteps.lastToast());
			assertEquals("20", LoginSteps.label("auct", "super"));
			LoginSteps.until(() -> await("auct").findByName("auclt").getFirstChild() == null); // the list asked again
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
