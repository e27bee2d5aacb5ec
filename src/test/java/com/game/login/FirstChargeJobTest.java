package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import android.net.Uri;

import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.PlayerUnit;
import com.talsaren.android.TalsaRenTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 39, first charge: the HUD's first-charge button opens firstpay with what the player charged
 * (giftChargeConsumeInfo); nothing was paid (the billing answers unpaid), so the gift's claim button is off and the
 * stand-in refuses the claim (getGiftCharge); the panel shows the gift's items (item0 and othergift). btnpay opens the
 * SDK's pay page, which answers unpaid and closes.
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
		assertEquals("10", ((TextLabel) await("firstpay").findByName("item0").findByName("cout")).getText());
		assertEquals(2, LoginSteps.rows("firstpay", "othergift").size());

		tap("firstpay", "gopay"); // btnpay: the pay page for his server and role (no input dialog); it answers unpaid and closes
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Uri page = Uri.parse(TalsaRenTest.runPayPage());
		assertEquals(Arrays.asList("1", "payer01"), Arrays.asList(page.getQueryParameter("sid"), page.getQueryParameter("itemname")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, PlayerUnit.mainPlayer.getInt("superMoneyAccu"));

		tap("firstpay", "paygift"); // still disabled: a finger on it asks for nothing
		turn(500);
		assertNotEquals("The request failed (error 1).", LoginSteps.lastToast());
	}
}
