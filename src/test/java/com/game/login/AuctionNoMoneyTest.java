/*
 * Checks that tapping an auction lot priced above the buyer's 50 superMoney opens the top-up alert
 * instead of the buy popup, and leaves his money as it was.
 */
package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 37's check: a lot dearer than the buyer's superMoney (60 of 50) opens the no-money dialog, not the buy popup. */
@RunWith(RobolectricTestRunner.class)
public class AuctionNoMoneyTest {
	@Test
	public void aLotDearerThanHisMoneyIsNotOfferedToBuy() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("poor15");
		LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 50);
		try (OtherPlayer seller = new OtherPlayer("seller15")) {
			// Five potions at 12 each give the lot a price of 5 × 12 = 60, ten more than the new
			// role's 50.
			AuctionSteps.putUp(seller, "itemTemplate-2", 5, 12);

			Widget lot = AuctionSteps.openLotsOfType(5);
			assertEquals(60, lot.getListener().getInt("price"));
			LoginSteps.tapRow(lot);
			assertEquals("Not enough Ingots. Top up now?", LoginSteps.label("alert", "mess"));
			// The buy popup never opened, and the balance below stays at 50.
			assertNull(ParkerGame.findScene("auif"));
			assertEquals(50, PlayerUnit.mainPlayer.getSuperMoney());
		}
	}
}
