package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38: the player's starter mount (VehicleInt) shows in the mount window vhmain; he mounts and gets off it (the
 * stand-in's onVehicle/offVehicle, the ride speed) and renames it; an empty name is refused before any request. The
 * show tab shows its speed (vhspeed), the attributes tab (vhbatb) its stats.
 */
@RunWith(RobolectricTestRunner.class)
public class MountJobTest {
	@Test
	public void rideGetOffAndRename() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("rider01");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);

		tap("risk", "vhbt");
		Widget show = await("vhmain").findByName("vhshow");
		assertEquals("Dapple", ((TextLabel) show.findByName("name")).getText());
		assertEquals("+50%", ((TextLabel) show.findByName("vhspeed")).getText()); // its ride speed over walking
		assertTrue(((TextLabel) show.findByName("quality")).getText().contains("White")); // quality 2, the first named
		assertTrue(show.findByName("onvh").isVisible());
		assertFalse(show.findByName("offvh").isVisible());

		tap("vhmain", "vhsbw"); // the show tab
		tap("vhmain", "onvh");
		LoginSteps.until(() -> show.findByName("offvh").isVisible());
		assertTrue(PlayerUnit.mainPlayer.isRiding());
		assertEquals(180f, PlayerUnit.mainPlayer.getSpeed(), 0f);
		assertFalse(show.findByName("onvh").isVisible());
		tap("vhmain", "offvh");
		LoginSteps.until(() -> show.findByName("onvh").isVisible());
		assertFalse(PlayerUnit.mainPlayer.isRiding());
		assertEquals(120f, PlayerUnit.mainPlayer.getSpeed(), 0f);

		tap("vhmain", "vhrnbt");
		tap("vhcmm", "butnok"); // no name typed
		assertEquals(Strings.get("STR_INPUT_VEHICLE_NAME"), LoginSteps.lastToast());
		type("vhcmm", "vname", "Swift");
		tap("vhcmm", "butnok");
		LoginSteps.until(() -> "Swift".equals(((TextLabel) show.findByName("name")).getText()));
		assertNull(ParkerGame.findScene("vhcmm"));
		tap("vhmain", "vhbatb"); // the attributes: its hp
		assertEquals("6", LoginSteps.label("vhmain", "vhad6"));
	}
}
