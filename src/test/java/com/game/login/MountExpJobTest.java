package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mount's experience: vhmain's show page, showexpwd opens vhexptp with the starter mount's name, level and
 * experience (its VehicleData); showexpwd again closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MountExpJobTest {
	@Test
	public void experienceShownAndClosed() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("rider32");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhsbw");
		tap("vhmain", "showexpwd");
		assertEquals("Dapple", LoginSteps.label("vhexptp", "vhname"));
		assertEquals("LV1", LoginSteps.label("vhexptp", "level"));
		assertEquals("0%", LoginSteps.label("vhexptp", "cmbexpt"));
		tap("vhmain", "showexpwd");
		LoginSteps.until(() -> ParkerGame.findScene("vhexptp") == null);
	}
}
