package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.server.OtherPlayer;

/** The auction jobs' steps: another player's lot, and the auction hall opened from the HUD with one item type shown. */
final class AuctionSteps {
	private AuctionSteps() {
	}

	/** The other player puts up the amount of his bag item of that template at the unit price. */
	static void putUp(OtherPlayer seller, String template, int amount, int price) throws Exception {
		seller.send("startAuction", seller.avatarId, "{\"amount\":" + amount + ",\"moneyType\":\"superMoney\",\"src\":\""
				+ seller.avatarId + "\",\"itemId\":\"" + seller.bagItem(template) + "\",\"price\":" + price + "}");
		seller.data("startAuction");
	}

	/** HUD auctbt → auct; chtype → auflt, the item type option of that index, reset, filter: the lots of that type. */
	static Widget openLotsOfType(int typeIndex) throws Exception {
		tap("risk", "auctbt");
		tap("auct", "chtype");
		Widget option = ((FlowContainer) await("auflt").findByName("flist")).getFirstChild();
		for (int i = 0; i < typeIndex; i++)
			option = option.next;
		LoginSteps.tapRow(option);
		tap("auflt", "reset");
		tap("auflt", "filter");
		return LoginSteps.firstRow("auct", "auclt");
	}
}
