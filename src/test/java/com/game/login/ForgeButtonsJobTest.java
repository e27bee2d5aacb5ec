package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.item.EquipmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The forge's other buttons: right and left turn the gear list (the gear he wears, none, and back to his bag's); ybqh
 * reinforces the sword paying the stones in gold; qhjs; prsxl, then xlright and the bag's gear; ybxl refines the helmet
 * in gold, wcxz keeps its old property, a second ybxl and qrxl take the new one (the stand-in's second roll); xljs; prsqh back to reinforcing.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgeButtonsJobTest {
	@Test
	public void forgeButtonsRun() throws Exception {
		ForgeJobTest.openForgeOnSword("forge32");
		EquipmentItem sword = (EquipmentItem) BagSteps.item("itemTemplate-1");
		FlowContainer list = (FlowContainer) await("dzaui").findByName("dzlt");
		tap("dzaui", "right");
		BagSteps.until(() -> list.getFirstChild() == null);
		tap("dzaui", "left");
		BagSteps.until(() -> list.getFirstChild() != null);
		tap(list.getFirstChild());
		turn(100);
		tap("dzaui", "ybqh");
		BagSteps.until(() -> sword.getStrengthLevel() == 1);
		BagSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 35);
		tap("dzaui", "qhjs"); // the rules: descTemplate's qhjs in dsui
		LoginSteps.until(() -> WorldSteps.text("dsui", "desc").startsWith("Reinforcing raises"));
		tap("dsui", "close");

		tap("dzaui", "prsxl");
		tap("dzaui", "xlright");
		tap("dzaui", "xlright"); // the gear of his bag
		FlowContainer xllt = (FlowContainer) await("dzaui").findByName("xllt");
		BagSteps.until(() -> xllt.getFirstChild() != null);
		tap(xllt.getFirstChild());
		turn(100);
		EquipmentItem helmet = (EquipmentItem) BagSteps.item("itemTemplate-3");
		TextLabel newProps = (TextLabel) await("dzaui").findByName("newtx");
		tap("dzaui", "ybxl");
		BagSteps.until(() -> newProps.getText().contains("Defence +10"));
		assertEquals(25, PlayerUnit.mainPlayer.getSuperMoney());
		tap("dzaui", "wcxz"); // keeps the old
		BagSteps.until(() -> "".equals(newProps.getText()));
		assertFalse(((TextLabel) await("dzaui").findByName("oldtx")).getText().contains("Defence +10"));
		tap("dzaui", "ybxl");
		BagSteps.until(() -> !"".equals(newProps.getText()));
		tap("dzaui", "qrxl"); // takes the new
		BagSteps.until(() -> helmet.getQualityProps() != null && helmet.getQualityProps().length == 1
				&& helmet.getQualityProps()[0].getId() == 3);
		BagSteps.until(() -> "".equals(newProps.getText()));
		tap("dzaui", "xljs");
		tap("dsui", "close");
		tap("dzaui", "prsqh");
		assertEquals("0/3", ((TextLabel) await("dzaui").findByName("qhsl")).getText());
	}
}
