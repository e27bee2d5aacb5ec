package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gift chain (ActivityPanel): the HUD's giftChainPanel asks the chain shelf's goods (goodsInfo, giftChain.ddf
 * gift-1001) and opens its first step chain888; its buy, confirmed, buys the step's goods with gold (buyGoods with the
 * giftId); the stand-in's answer (the step) closes it and opens the next, chain3888, and the gift is in the bag. The
 * step reached comes again on entering (giftChain): after a relogin the HUD offers chain3888.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftChainJobTest {
	@Test
	public void firstStepBoughtOpensTheNext() throws Exception {
		System.setProperty("game.server.superMoney", "1000");
		try {
			LoginSteps.startToServerList();
			LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
			LoginSteps.createRole("chain01");
		} finally {
			System.clearProperty("game.server.superMoney");
		}
		tap("risk", "giftChainPanel");
		tap("chain888", "buyButton");
		LoginSteps.tapRow(LoginSteps.firstRow("alert", "meli")); // buy
		await("chain3888");
		assertNull(ParkerGame.findScene("chain888"));
		LoginSteps.until(() -> BagSteps.item("itemTemplate-40888") != null);
		assertEquals(1000 - 888, PlayerUnit.mainPlayer.getSuperMoney());

		tap("chain3888", "close");
		LoginSteps.switchAccount();
		LoginSteps.guestLogin();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		tap("slrl", "login");
		LoginSteps.awaitInGame("chain01");
		tap("risk", "giftChainPanel");
		assertEquals("Chain Gift 3888", ((TextLabel) await("chain3888").findByName("name")).getText());
		tap("chain3888", "buyButton"); // 3888 gold, of which he has 112
		LoginSteps.tapRow(LoginSteps.firstRow("alert", "meli"));
		LoginSteps.until(() -> "Not enough money.".equals(LoginSteps.lastToast()));
	}
}
