package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import java.util.Enumeration;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.item.BagItem;
import com.game.shuangxiu.GameLauncher;

/** Steps of the bag jobs: enter with a new role, find its items, tap bag cells. */
class BagSteps {
	/** From the program's start into the world with a new role, its 8 items (the stand-in's kit) arrived (ItemInt). */
	static void enterWithItems(String role) throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole(role);
		until(() -> CooldownArc.getInstance().getItems().size() == 8);
	}

	/** The player's item of that template (itemTemplate-n), or null. */
	static BagItem item(String template) {
		for (Enumeration e = CooldownArc.getInstance().getItems().elements(); e.hasMoreElements();) {
			BagItem item = (BagItem) e.nextElement();
			if (template.equals(item.getItemId()))
				return item;
		}
		return null;
	}

	/** A tap on the bag cell that holds the item (jsui's grid bagl, the cell at its slot). */
	static void tapCell(BagItem item) throws Exception {
		tapCell(item.getSlotIndex() - 1);
	}

	/** A tap on the bag cell of that index (from 0). */
	static void tapCell(int index) throws Exception {
		Widget cell = ((FlowContainer) await("jsui").findByName("bagl")).getFirstChild();
		for (int i = 0; i < index; i++)
			cell = cell.next;
		GameLauncher.tap(cell);
	}

	/** Turns the looper until the condition holds (at most 10 s). */
	static void until(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			turn(100);
		assertTrue(condition.getAsBoolean());
	}
}
