package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextWidget;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A mount previewed: on vhmain's book page, a book row's btnprevw opens vhtjyl, the book's mount facing front;
 * btnleft and btnright turn it, its close closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MountPreviewJobTest {
	@Test
	public void bookMountTurnedInPreview() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("booker32");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbtj");
		tap(LoginSteps.firstRow("vhmain", "vhpic").findByName("btnprevw"));
		TextWidget ani = (TextWidget) await("vhtjyl").findByName("previewAni");
		assertEquals(2, ani.getData().getActionIndex());
		tap("vhtjyl", "btnleft");
		assertEquals(0, ani.getData().getActionIndex());
		tap("vhtjyl", "btnright");
		assertEquals(2, ani.getData().getActionIndex());
		tap("vhtjyl", "clsyl");
		LoginSteps.until(() -> ParkerGame.findScene("vhtjyl") == null);
	}
}
