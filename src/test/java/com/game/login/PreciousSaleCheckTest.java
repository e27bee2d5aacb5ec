package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.item.BagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28's check on selling: a precious item (quality above 4: the golden ring from the gift box) is not sold at the
 * first tap; csou asks first (STR_SALE_CONFIRM) and only the dialog's saleitem sells it (purchase: money + 300).
 */
@RunWith(RobolectricTestRunner.class)
public class PreciousSaleCheckTest {
	@Test
	public void preciousItemAsksBeforeItIsSold() throws Exception {
		BagSteps.enterWithItems("seller01");
		tap("risk", "bagbt");
		BagSteps.tapCell(BagSteps.item("itemTemplate-43223"));
		tap("itmsg2", "syon");
		await("obox");
		BagSteps.until(() -> CooldownArc.getInstance().getItems().size() == 7); // the box gone, its things in the temp box
		tap("obox", "qbtq");
		BagSteps.until(() -> BagSteps.item("itemTemplate-5") != null);
		BagItem ring = BagSteps.item("itemTemplate-5");
		assertTrue(ring.getQuality() > 4);

		BagSteps.tapCell(ring);
		tap("itmsg", "csou");
		assertEquals(Strings.get("STR_SALE_CONFIRM"), ((TextLabel) await("alert").findByName("mess")).getText());
		turn(500);
		assertSame(ring, BagSteps.item("itemTemplate-5"));
		assertEquals(1000, PlayerUnit.mainPlayer.getMoney());

		RenameJobTest.confirm();
		BagSteps.until(() -> BagSteps.item("itemTemplate-5") == null);
		BagSteps.until(() -> PlayerUnit.mainPlayer.getMoney() == 1300);
	}
}
