package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 37, the filter: another player puts up his Golden Ring (a ring of quality 5, from his gift box) and his Bronze
 * Helmet; in the auction hall the gear's filter (chtype: auflt) takes the slot Ring (slot: cheq, equip(5)) and the
 * quality Purple (qual: chpz, color(5)), each panel closing with its choice: filter shows the ring alone; the slot
 * Helmet of any quality (color(0)) then shows the helmet alone; the filter's close closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionFilterJobTest {
	@Test
	public void theGearFilteredBySlotAndQuality() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("buyer37f");
		LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 50);
		try (OtherPlayer seller = new OtherPlayer("seller37f")) {
			String box = seller.bagItem("itemTemplate-43223");
			seller.send("useItem", seller.avatarId, "{\"itemId\":\"" + box + "\",\"target\":\"\",\"amount\":1}");
			seller.data("openBoxFinished");
			seller.send("getFromTMPAll", seller.avatarId, "{\"boxId\":\"" + box + "\"}");
			seller.data("getFromTMPAll");
			AuctionSteps.putUp(seller, "itemTemplate-5", 1, 40);
			AuctionSteps.putUp(seller, "itemTemplate-3", 1, 20);

			tap("risk", "auctbt");
			tap("auct", "chtype");
			tap("auflt", "slot");
			tap("cheq", "equip5");
			assertNull(ParkerGame.findScene("cheq"));
			assertEquals("Ring", ((TextItem) await("auflt").findByName("slot")).getText());
			tap("auflt", "qual");
			tap("chpz", "color5");
			assertNull(ParkerGame.findScene("chpz"));
			assertEquals("Purple", ((TextItem) await("auflt").findByName("qual")).getText());
			tap("auflt", "filter");
			assertNull(ParkerGame.findScene("auflt"));
			assertEquals(List.of("Golden Ring"), lots());

			tap("auct", "chtype"); // the helmets of any quality: the ring's slot no longer matches
			tap("auflt", "qual");
			tap("chpz", "color0");
			tap("auflt", "slot");
			tap("cheq", "equip3");
			tap("auflt", "filter");
			LoginSteps.until(() -> lots().equals(List.of("Bronze Helmet")));
			tap("auct", "chtype");
			tap("auflt", "close");
			assertNull(ParkerGame.findScene("auflt"));
		}
	}

	/** The names of the lots the hall lists. */
	private static List<String> lots() throws Exception {
		List<String> names = new ArrayList<>();
		for (Widget lot : LoginSteps.rows("auct", "auclt"))
			names.add(lot.getListener().getString("itemna"));
		return names;
	}
}
