package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

/**
 * Job 37, a friend's lots: on a friend's row (frnd, his menu fdif) the player opens his lots (ibauct: frau, getAuctions
 * of his ownerId); one bought (auif leftbt) costs its price, and the list is asked again; frau closes (closefr).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendAuctionJobTest {
	@Test
	public void aFriendsLotIsBoughtFromHisLots() throws Exception {
		try (OtherPlayer bob = FriendJobTest.befriend("hero31f", "Bob31f")) {
			until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 50);
			AuctionSteps.putUp(bob, "itemTemplate-2", 3, 7);
			AuctionSteps.putUp(bob, "itemTemplate-1", 1, 20);
			tap("findfrd", "fdclose");
			tapRow(firstRow("frnd", "frlt"));
			tap("fdif", "ibauct");
			assertNull(ParkerGame.findScene("fdif"));
			Widget lot = firstRow("frau", "fritlt");
			ViewNode row = lot.getListener();
			assertEquals("Red Potion", row.getString("itemna"));
			assertEquals(21, row.getInt("price"));
			assertEquals("50", LoginSteps.label("frau", "super"));
			assertTrue(LoginSteps.label("frau", "name").contains("Bob31f"));
			tapRow(lot);
			tap("auif", "leftbt");
			until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 29);
			until(() -> firstRow("frau", "fritlt").getListener().getInt("price") == 20); // his lots asked again: one left
			assertEquals("29", LoginSteps.label("frau", "super"));
			tap("frau", "close");
			assertNull(ParkerGame.findScene("frau"));

			tapRow(firstRow("frnd", "frlt")); // again, the sword's tooltip (item)
			tap("fdif", "ibauct");
			tap(firstRow("frau", "fritlt").findByName("item"));
			assertTrue(((ReflowText) await("itmsg").findByName("name")).getText().contains("Iron Sword"));
			tap("itmsg", "close");
			tap("frau", "close");
			until(() -> ParkerGame.findScene("itmsg") == null && ParkerGame.findScene("frau") == null);
		}
	}
}
