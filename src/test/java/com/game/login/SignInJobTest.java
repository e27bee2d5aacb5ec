package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.base.GameEntity;
import com.game.core.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39, sign-in: the HUD's sign button opens the sign window on this week; today's day signs in (the stand-in
 * keeps it), and it shows signed; the reward for 2 days cannot be claimed after one day.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
	@Test
	public void todaySignsInOnce() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("signer01");

		tap("risk", "signbn");
		Widget today = null;
		for (Widget row : LoginSteps.rows("sign", "daylist"))
			if (((GameEntity) row.getListener()).getInt2("signState") == 3) // the day that can be signed
				today = row;
		assertNotNull(today);
		assertEquals(Strings.get("STR_SIGN"), ((TextLabel) today.findByName("info")).getText());
		LoginSteps.tapRow(today);
		final Widget day = today;
		LoginSteps.until(() -> ((GameEntity) day.getListener()).getInt2("signState") == 1);
		assertTrue(day.findByName("signed").isVisible());
		String total = LoginSteps.label("sign", "allsign");
		assertTrue(total, total.startsWith("Signed in ") && total.contains(">1<")); // 1 in green

		tap("sign", "btn2day"); // one day signed: nothing is asked for
		turn(500);
		assertFalse(await("sign").findByName("recved2").isVisible());
		assertFalse(await("sign").findByName("remnd2").isVisible());
	}
}
