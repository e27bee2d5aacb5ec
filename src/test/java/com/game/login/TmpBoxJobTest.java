package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.item.BagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28, the temp box: the gift box's tooltip syon opens it (useItem): its things wait in the temp box (itemCreated
 * with positionType tmp, openBoxFinished), shown in obox with their counts; qbtq takes them all (getFromTMPAll: itemUpdate into free bag
 * slots) and the window closes.
 */
@RunWith(RobolectricTestRunner.class)
public class TmpBoxJobTest {
	@Test
	public void boxOpenedAndTakenIntoTheBag() throws Exception {
		BagSteps.enterWithItems("boxer01");
		openGiftBox();
		BagItem hide = BagSteps.item("itemTemplate-201");
		assertEquals("bag", hide.getPositionType());
		assertEquals(2, hide.getStack());
		assertEquals(11, CooldownArc.getInstance().getItems().size());
	}

	/** The starter gift box used from the bag (itmsg2 syon): its items wait in the temp box obox; qbtq takes them into the bag. */
	static void openGiftBox() throws Exception {
		BagSteps.until(() -> BagSteps.item("itemTemplate-43223") != null);
		BagItem box = BagSteps.item("itemTemplate-43223");
		tap("risk", "bagbt");
		BagSteps.tapCell(box);
		tap("itmsg2", "syon");

		FlowContainer list = (FlowContainer) await("obox").findByName("tqlt");
		BagSteps.until(() -> list.getFirstChild() != null && list.getFirstChild().next != null && list.getFirstChild().next.next != null
				&& list.getFirstChild().next.next.next != null);
		assertNull(BagSteps.item("itemTemplate-43223"));
		assertNull(BagSteps.item("itemTemplate-201"));
		Widget hide = list.getFirstChild();
		while (!"itemTemplate-201".equals(hide.getListener().getString("itemId")))
			hide = hide.next;
		assertEquals("2", ((TextLabel) hide.findByName("cout")).getText()); // its count
		tap("obox", "qbtq");

		BagSteps.until(() -> BagSteps.item("itemTemplate-201") != null);
		BagSteps.until(() -> ParkerGame.findScene("obox") == null);
	}
}
