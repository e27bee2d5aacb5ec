package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A refine left unsaved: vhmain's close clsvh (^clsvhview) asks whether to save the mount's new aptitudes; Save
 * (mClsVhSave) sends confirmRefineVehicle and the mount keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class MountCloseSaveJobTest {
	@Test
	public void closingAsksToSaveTheRefine() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("rider32s");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbxl");
		Widget purify = await("vhmain").findByName("vhpurify");
		tap("vhmain", "dopurify");
		LoginSteps.until(() -> purify.findByName("save").isVisible());

		tap("vhmain", "clsvh");
		assertNull(ParkerGame.findScene("vhmain"));
		assertEquals("The refine result is not saved. Save it?", LoginSteps.label("alert", "mess"));
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // Save
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle().getInt("damageIntelligencePlus") == 17);
	}
}
