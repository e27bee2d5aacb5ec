package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextItem;
import com.game.core.Strings;
import com.game.item.EquipmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29 check, rune stone transfer: a gear is not stripped of more rune stones than it gets. From his kit helmet (none) to
 * the Runed Helmet of the gift box (3 levels): after the bind prompt the transfer asks again (the target has rune stones,
 * checkCostAndApply), and its OK is refused on the spot (transferRunestone: the target has more), an alert with one button;
 * nothing is sent, both helmets keep their rune stones.
 */
@RunWith(RobolectricTestRunner.class)
public class RunestoneTransferCheckTest {
	@Test
	public void noTransferOntoMoreRuneStones() throws Exception {
		BagSteps.enterWithItems("rune02");
		EquipmentItem kitHelmet = (EquipmentItem) BagSteps.item("itemTemplate-3");
		TmpBoxJobTest.openGiftBox();
		EquipmentItem runed = (EquipmentItem) BagSteps.item("itemTemplate-7");

		BagSteps.tapCell(kitHelmet);
		tap("itmsg", "dzao");
		FlowContainer list = (FlowContainer) await("dzaui").findByName("dzlt");
		BagSteps.until(() -> RunestoneTransferJobTest.row(list, kitHelmet.getTag()) != null);
		tap(RunestoneTransferJobTest.row(list, kitHelmet.getTag()));
		turn(100);
		tap("dzaui", "xwzy");
		TextItem target = (TextItem) ((FlowContainer) await("xwzyi").findByName("dstlt")).getFirstChild();
		assertSame(runed, target.getListener().getValue("itemGear"));
		tap(target);
		turn(100);
		tap("xwzyi", "zybt");
		RenameJobTest.confirm(); // it will be bound
		assertEquals(Strings.get("STR_ZY"), ((TextItem) ((FlowContainer) await("alert").findByName("meli")).getFirstChild()).getText());
		RenameJobTest.confirm(); // transfer onto its rune stones
		FlowContainer buttons = (FlowContainer) await("alert").findByName("meli");
		BagSteps.until(() -> buttons.getFirstChild() != null && buttons.getFirstChild().next == null
				&& Strings.get("STR_OK").equals(((TextItem) buttons.getFirstChild()).getText()));

		turn(1000);
		assertEquals(3, runed.getRunestoneTotal());
		assertEquals(0, kitHelmet.getRunestoneTotal());
		assertFalse(kitHelmet.isBound());
	}
}
