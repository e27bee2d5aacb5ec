package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.actor.PlayerUnit;
import com.game.item.BagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 31: money comes on entering (financeChange). The first locked bag cell asks the price of the bag's next cells
 * (getOneGoods, kept in ResultCache) in money, as the service has no bound goods (GameUtils.getMoneyLevel); the dialog's OK
 * (qrzf) buys them (addBagMax): 5 more cells, the money drops by the price and the bound money stays. The helmet sold from its tooltip (csou -> purchase) leaves the bag and its price is added.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {
	@Test
	public void bagCellsBoughtAndHelmetSold() throws Exception {
		BagSteps.enterWithItems("shopper01");
		BagSteps.until(() -> PlayerUnit.mainPlayer.getBoundMoney() == 200);
		assertEquals(1000, PlayerUnit.mainPlayer.getMoney());
		assertEquals(30, CooldownArc.getInstance().bagSize);

		tap("risk", "bagbt");
		BagSteps.tapCell(30);
		assertEquals("This costs 100 gold. Use it on Add bag slots?", LoginSteps.label("alert", "mess"));
		RenameJobTest.confirm();
		BagSteps.until(() -> CooldownArc.getInstance().bagSize == 35);
		BagSteps.until(() -> PlayerUnit.mainPlayer.getMoney() == 900);
		assertEquals(200, PlayerUnit.mainPlayer.getBoundMoney());

		BagItem helmet = BagSteps.item("itemTemplate-3");
		BagSteps.tapCell(helmet);
		tap("itmsg", "csou");
		BagSteps.until(() -> BagSteps.item("itemTemplate-3") == null);
		BagSteps.until(() -> PlayerUnit.mainPlayer.getMoney() == 980);
	}
}
