package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.Widget;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mount book: vhmain's book tab vhbtj asks his books (getVehicleBook); the book of vehicleBook.ddf that he has not
 * activated is listed with its activate button.
 */
@RunWith(RobolectricTestRunner.class)
public class MountBookJobTest {
	@Test
	public void bookTabListsTheBooks() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("booker01");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbtj");
		LoginSteps.until(() -> !LoginSteps.firstRow("vhmain", "vhpic").findByName("useit").isVisible());
		assertTrue(DataRegistry.getInstance().getBooks().containsKey("vehicleBook-00001"));
		Widget book = LoginSteps.firstRow("vhmain", "vhpic");
		assertEquals(1, LoginSteps.rows("vhmain", "vhpic").size());
		assertTrue(book.findByName("activeit").isVisible());
	}
}
