package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.game.item.EquipmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29, rune stone transfer: the starter gift box holds a Runed Helmet (rune stones of levels 2, 1, 0, 0); its tooltip opens the forge dzaui, its row
 * of dzlt is chosen, xwzy opens the transfer xwzyi, which lists his other helmet (dstlt); zybt asks first (his kit helmet is
 * not bound: STR_YNBD), its OK sends runestoneTransfer: the kit helmet now has the 3 levels and is bound, the new one none.
 */
@RunWith(RobolectricTestRunner.class)
public class RunestoneTransferJobTest {
	@Test
	public void runeStonesMoveToTheOtherHelmet() throws Exception {
		BagSteps.enterWithItems("rune01");
		EquipmentItem kitHelmet = (EquipmentItem) BagSteps.item("itemTemplate-3");
		TmpBoxJobTest.openGiftBox(); // the starter gift holds a Runed Helmet
		EquipmentItem runed = (EquipmentItem) BagSteps.item("itemTemplate-7");
		String gId = runed.getTag();
		assertEquals(3, runed.getRunestoneTotal());

		BagSteps.tapCell(runed);
		tap("itmsg", "dzao");
		FlowContainer list = (FlowContainer) await("dzaui").findByName("dzlt");
		BagSteps.until(() -> row(list, gId) != null);
		tap(row(list, gId));
		turn(100);
		tap("dzaui", "xwzy");
		FlowContainer targets = (FlowContainer) await("xwzyi").findByName("dstlt");
		assertSame(kitHelmet, targets.getFirstChild().getListener().getValue("itemGear"));
		tap(targets.getFirstChild());
		turn(100);
		tap("xwzyi", "zybt");
		assertEquals(com.game.core.Strings.get("STR_YNBD"), LoginSteps.label("alert", "mess"));
		RenameJobTest.confirm();

		BagSteps.until(() -> kitHelmet.getRunestoneTotal() == 3);
		assertEquals(2, kitHelmet.getRunestoneLevel(1));
		assertTrue(kitHelmet.isBound());
		BagSteps.until(() -> runed.getRunestoneTotal() == 0);
	}

	/** The row of the forge's gear list for that gear. */
	static TextItem row(FlowContainer list, String gId) {
		for (Widget w = list.getFirstChild(); w != null; w = w.next)
			if (w.getListener() != null && gId.equals(w.getListener().getString("itemGId")))
				return (TextItem) w;
		return null;
	}
}
