package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.PlayerUnit;
import com.game.item.EquipmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29, refine: the helmet's tooltip opens the forge dzaui, its refine tab prsxl lists the gear he wears of rank 3 up, xlleft that of his bag (xllt; it asks the
 * refine stone's price, getOneGoods); the helmet's row needs 2 stones (he has none), bought with gold (ticked at first); jxxl and
 * the dialog's OK send refine with autobuy: the stand-in takes 2 x 5 gold and answers the new property, shown beside the old
 * with the keep/replace choice.
 */
@RunWith(RobolectricTestRunner.class)
public class RefineJobTest {
	@Test
	public void helmetRefinedWithBoughtStones() throws Exception {
		refineHelmet("refine01");
		assertTrue(await("dzaui").findByName("xlth").isVisible());
		assertTrue(await("dzaui").findByName("xlwc").isVisible());
	}

	/** Into the world, the helmet's tooltip, its dzao (the forge), the refine tab, the bag's gear, the helmet refined with gold. */
	static void refineHelmet(String role) throws Exception {
		BagSteps.enterWithItems(role);
		EquipmentItem helmet = (EquipmentItem) BagSteps.item("itemTemplate-3");
		tap("risk", "bagbt");
		BagSteps.tapCell(helmet);
		tap("itmsg", "dzao");
		await("dzaui");
		tap("dzaui", "prsxl"); // the gear he wears (none)
		tap("dzaui", "xlleft"); // the gear in his bag
		FlowContainer list = (FlowContainer) await("dzaui").findByName("xllt");
		BagSteps.until(() -> list.getFirstChild() != null);
		tap(list.getFirstChild());
		turn(100);
		assertEquals("0/2", ((TextLabel) await("dzaui").findByName("xlsl")).getText());
		assertTrue(await("dzaui").findByName("xlybsl").isVisible());
		tap("dzaui", "jxxl");
		RenameJobTest.confirm();

		BagSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 40);
		TextLabel newProps = (TextLabel) await("dzaui").findByName("newtx");
		BagSteps.until(() -> newProps.getText().contains("Defence +10"));
	}
}
