package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The VIP panel's gift tab: the HUD's vipbtn (Not VIP on entering) opens vip; on vp3 the spending gift (giftconsume gift-900002, 10 gold
 * spent) cannot be claimed before he spends; after the forge takes 15 gold its claim (getGiftConsume) puts the gift
 * box into his bag and the row shows it claimed. vp1 shows the next level's name and its gift's items; on vp2 a level's
 * button shows that level's name.
 */
@RunWith(RobolectricTestRunner.class)
public class VipGiftJobTest {
	@Test
	public void spendingGiftAfterGoldSpent() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("vipper01");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		assertEquals("Not VIP", ((PaddedWidget) await("risk").findByName("vipbtn")).getText()); // named on entering

		tap("risk", "vipbtn");
		assertEquals("VIP 1", LoginSteps.label("vip", "nextlv"));
		assertEquals("5", ((TextLabel) LoginSteps.firstRow("vip", "viprewd").findByName("cout")).getText());
		tap("vip", "vp2");
		tap("vip", "bvip3");
		LoginSteps.until(() -> "VIP 3".equals(LoginSteps.label("vip", "prname")));
		tap("vip", "vp3");
		Widget gift = LoginSteps.rows("vip", "rwdList").get(1);
		assertTrue(gift.findByName("cannot").isVisible());
		assertFalse(gift.findByName("getbtn").isVisible());
		tap("vip", "clsvip");

		tap("risk", "vhbt");
		tap("vhmain", "vhbdz");
		tap("vhmain", "mnforge");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle().getInt2("quality") == 3);
		tap("vhmain", "clsvh");

		tap("risk", "vipbtn");
		tap("vip", "vp3");
		LoginSteps.until(() -> LoginSteps.rows("vip", "rwdList").get(1).findByName("getbtn").isVisible());
		LoginSteps.tapRow(LoginSteps.rows("vip", "rwdList").get(1).findByName("getbtn"));
		LoginSteps.until(() -> BagSteps.item("itemTemplate-43223") != null);
		LoginSteps.until(() -> LoginSteps.rows("vip", "rwdList").get(1).findByName("attained").isVisible());
	}
}
