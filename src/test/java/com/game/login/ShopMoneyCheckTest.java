package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 31's check: with too little money for the bag's next cells (a role of 200 money, the stand-in's game.server.money:
 * the second expansion costs 150, 100 are left after the first), the game says so (the no-money dialog) and buys nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopMoneyCheckTest {
	@Test
	public void tooLittleMoneyBuysNothing() throws Exception {
		System.setProperty("game.server.money", "200");
		try {
			BagSteps.enterWithItems("poorman01");
		} finally {
			System.clearProperty("game.server.money");
		}
		tap("risk", "bagbt");
		BagSteps.tapCell(30);
		RenameJobTest.confirm();
		BagSteps.until(() -> CooldownArc.getInstance().bagSize == 35);
		BagSteps.until(() -> PlayerUnit.mainPlayer.getMoney() == 100);

		BagSteps.tapCell(79); // the last cell, below the pane: a finger drags the bag up to it
		BagSteps.until(() -> com.cyvetra.engine.core.ParkerGame.findScene("alert") != null);
		assertEquals(Strings.get("STR_NO_ENOUGH_MONEY"), ((TextLabel) await("alert").findByName("mess")).getText());
		turn(1000);
		assertEquals(35, CooldownArc.getInstance().bagSize);
		assertEquals(100, PlayerUnit.mainPlayer.getMoney());
	}
}
