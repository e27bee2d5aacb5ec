package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.data.DataRegistry;
import com.game.data.VehicleData;
import com.game.message.ResultCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38, a mount book used: once the book is activated (its stone bought, as in MountBookActivateJobTest), the row's
 * useit sends useVehicleBook; the stand-in gives the mount the book's shape (changeVehicleShape), which the client turns
 * on (changeVehicleShapeStatus); the mount then has the book's name and its shape on, and the book tab lists the shape
 * in use with its time left and its bonus. When the shape ends (VehicleInt, destroyVehicleShape) the mount is as before.
 */
@RunWith(RobolectricTestRunner.class)
public class MountBookUseJobTest {
	@Test
	public void bookShapeTurnedOn() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("booker38");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbtj");
		LoginSteps.until(() -> LoginSteps.firstRow("vhmain", "vhpic").findByName("activeit").isVisible());
		LoginSteps.tapRow(LoginSteps.firstRow("vhmain", "vhpic").findByName("activeit"));
		LoginSteps.until(() -> ResultCache.hasResult("goodsTemplate-12")); // the stone's price come (getOneGoods)
		tap("activejh", "btnactvit");
		assertTrue(LoginSteps.label("alert", "mess").endsWith("Pay 10 Ingots?")); // the stone's price, which the stand-in takes
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild());
		LoginSteps.until(() -> CooldownArc.getInstance().countItem("itemTemplate-43086") == 1);
		tap("activejh", "btnactvit");
		LoginSteps.until(() -> LoginSteps.firstRow("vhmain", "vhpic").findByName("useit").isVisible());

		System.setProperty("game.server.shapeSeconds", "8"); // a shape of 8 s, whose end comes below
		try {
			LoginSteps.tapRow(LoginSteps.firstRow("vhmain", "vhpic").findByName("useit"));
			LoginSteps.until(() -> "on".equals(DataRegistry.getInstance().getOwnedVehicle().getText("shapeStatus")));
		} finally {
			System.clearProperty("game.server.shapeSeconds");
		}
		VehicleData mount = DataRegistry.getInstance().getOwnedVehicle();
		assertEquals("Black Steed", mount.resolveValue("vhname"));
		assertEquals("zq001", mount.getText("tempAppearance"));
		tap("vhmain", "vhbtj"); // the book tab off and on again: the shape in use listed, its time left
		tap("vhmain", "vhbtj");
		LoginSteps.until(() -> lastRow() != null && "00:08".equals(((TextLabel) lastRow().findByName("usetime")).getText()));
		Widget inUse = lastRow();
		assertEquals("Black Steed", ((TextLabel) inUse.findByName("vhname")).getText());
		assertTrue(inUse.findByName("useit").isVisible());
		assertEquals("Attack+10", ((TextLabel) inUse.findByName("atradd")).getText()); // its bonus named (dicts.ddf Property)

		LoginSteps.until(() -> "Dapple".equals(DataRegistry.getInstance().getOwnedVehicle().resolveValue("vhname"))); // the shape over
		assertNull(DataRegistry.getInstance().getOwnedVehicle().getRaw("shapeStatus"));
		assertEquals(0, DataRegistry.getInstance().getOwnedVehicle().getInt2("tempPowerPlus"));
		tap("vhmain", "vhbtj");
		tap("vhmain", "vhbtj");
		LoginSteps.until(() -> LoginSteps.rows("vhmain", "vhpic").size() == 1); // the book, no shape in use
	}

	/** The book list's last row: the shape in use comes after the books. */
	private static Widget lastRow() throws Exception {
		return await("vhmain").findByName("vhpic").getLastChild();
	}
}
