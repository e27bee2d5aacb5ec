package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataObject;
import com.game.actor.PlayerUnit;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38, a mount book activated: the book row's activeit opens activejh; without the book's mount stone its btnactvit
 * asks (the alert) to buy it with gold, which buys the stone; btnactvit again sends activeVehicleBook, the stand-in takes
 * the stone and the row shows the book active (useit instead of activeit).
 */
@RunWith(RobolectricTestRunner.class)
public class MountBookActivateJobTest {
	@Test
	public void bookActivatedWithABoughtStone() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("booker02");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbtj");
		LoginSteps.until(() -> !LoginSteps.firstRow("vhmain", "vhpic").findByName("useit").isVisible());

		LoginSteps.tapRow(LoginSteps.firstRow("vhmain", "vhpic").findByName("activeit"));
		tap("activejh", "btnactvit"); // no stone: the alert offers to buy it
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // OK
		LoginSteps.until(() -> CooldownArc.getInstance().countItem("itemTemplate-43086") == 1);
		assertEquals(40, PlayerUnit.mainPlayer.getSuperMoney());

		tap("activejh", "btnactvit");
		LoginSteps.until(() -> LoginSteps.firstRow("vhmain", "vhpic").findByName("useit").isVisible());
		Widget book = LoginSteps.firstRow("vhmain", "vhpic");
		assertFalse(book.findByName("activeit").isVisible());
		assertEquals(4, ((DataObject) DataRegistry.getInstance().getBooks().get("vehicleBook-00001")).getInt("status"));
		LoginSteps.until(() -> CooldownArc.getInstance().countItem("itemTemplate-43086") == 0);
	}
}
