package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.PaddedWidget;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39, first charge: the HUD's first-charge button opens firstpay with what the player charged
 * (giftChargeConsumeInfo); nothing was paid (the billing answers unpaid), so the gift's claim button is off and the
 * stand-in refuses the claim (getGiftCharge).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstChargeJobTest {
	@Test
	public void firstChargeGiftNeedsACharge() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("payer01");

		tap("risk", "fpbt");
		await("firstpay");
		assertEquals(0, PlayerUnit.mainPlayer.getInt("superMoneyAccu"));
		assertFalse(((PaddedWidget) await("firstpay").findByName("paygift")).isActive());

		tap("firstpay", "paygift");
		LoginSteps.until(() -> "The request failed (error 1).".equals(LoginSteps.lastToast()));
	}
}
