package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.game.item.EquipmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29, the re-roll's choice: after a refine of the helmet, xlth (replace) sends chooseQualityProp choose 0; the stand-in
 * puts the new property in the helmet (itemUpdate), which the forge then shows as its own, the choice gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseQualityJobTest {
	@Test
	public void newPropertyReplacesTheOld() throws Exception {
		RefineJobTest.refineHelmet("reroll01");
		tap("dzaui", "xlth");

		BagSteps.until(() -> {
			EquipmentItem helmet = (EquipmentItem) BagSteps.item("itemTemplate-3");
			return helmet.getQualityProps() != null && helmet.getQualityProps().length == 1
					&& helmet.getQualityProps()[0].getId() == 2 && helmet.getQualityProps()[0].getValue() == 10;
		});
		TextLabel oldProps = (TextLabel) await("dzaui").findByName("oldtx");
		BagSteps.until(() -> oldProps.getText().contains("Defence +10"));
		assertEquals("", ((TextLabel) await("dzaui").findByName("newtx")).getText());
		assertFalse(await("dzaui").findByName("xlth").isVisible());
	}
}
