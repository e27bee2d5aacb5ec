package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38, the forge: vhmain's forge tab shows the 3 forge stones that the next quality (dicts.ddf Quality_Info) takes,
 * of which he has none; mnforge (autobuy ticked) has the stand-in take 3 x 5 gold for them and raise the mount's
 * quality, after which the tab shows the 6 stones of the quality after.
 */
@RunWith(RobolectricTestRunner.class)
public class MountForgeJobTest {
	@Test
	public void forgedWithBoughtStones() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("rider13");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbdz");
		Widget forge = await("vhmain").findByName("vhforge");
		assertTrue(((TextLabel) forge.findByName("itemdzdnum")).getText().contains("0/3"));

		tap("vhmain", "mnforge");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle().getInt2("quality") == 3);
		LoginSteps.until(() -> ((TextLabel) forge.findByName("itemdzdnum")).getText().contains("0/6"));
		assertEquals(35, PlayerUnit.mainPlayer.getSuperMoney());
	}
}
