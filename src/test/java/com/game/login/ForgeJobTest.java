package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.item.EquipmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29, the forge: the sword's tooltip opens the forge dzaui (its gear list dzlt asks the stone's price, getOneGoods);
 * the sword's row, the multiple x1 (3 stones, he has none), autobuy with gold (ticked at first), jxqh and the dialog's OK send reinforce with
 * autobuy: the stand-in takes 3 x 5 gold and the sword comes back at +1, shown in its row. The forge's close and the
 * tooltip's close give the touch back to the HUD.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgeJobTest {
	@Test
	public void swordReinforcedWithBoughtStones() throws Exception {
		TextItem row = openForgeOnSword("forge01");
		EquipmentItem sword = (EquipmentItem) BagSteps.item("itemTemplate-1");
		tap("dzaui", "qhb0");
		assertEquals("0/3", ((TextLabel) await("dzaui").findByName("qhsl")).getText());
		assertTrue(await("dzaui").findByName("qhybsl").isVisible());
		assertTrue(((TextItem) await("dzaui").findByName("qhybbt")).isSelected()); // autobuy with gold: ticked at first
		tap("dzaui", "jxqh");
		RenameJobTest.confirm();

		BagSteps.until(() -> sword.getStrengthLevel() == 1);
		BagSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 35);
		BagSteps.until(() -> "+1".equals(row.getListener().getString("level")));

		tap("dzaui", "close"); // the forge closes, then the sword's tooltip, and the HUD answers
		assertNull(ParkerGame.findScene("dzaui"));
		BagSteps.tapCell(sword);
		tap("itmsg", "close");
		tap("risk", "bagbt"); // the bag closes
		BagSteps.until(() -> ParkerGame.findScene("jsui") == null);
	}

	/** Into the world, the bag, the sword's tooltip and its dzao: the forge, whose row of the sword is tapped. */
	static TextItem openForgeOnSword(String role) throws Exception {
		BagSteps.enterWithItems(role);
		EquipmentItem sword = (EquipmentItem) BagSteps.item("itemTemplate-1");
		tap("risk", "bagbt");
		BagSteps.tapCell(sword);
		tap("itmsg", "dzao");
		FlowContainer list = (FlowContainer) await("dzaui").findByName("dzlt");
		BagSteps.until(() -> row(list, sword.getTag()) != null);
		TextItem row = row(list, sword.getTag());
		tap(row);
		turn(100);
		return row;
	}

	private static TextItem row(FlowContainer list, String gId) {
		for (Widget w = list.getFirstChild(); w != null; w = w.next)
			if (w.getListener() != null && gId.equals(w.getListener().getString("itemGId")))
				return (TextItem) w;
		return null;
	}
}
