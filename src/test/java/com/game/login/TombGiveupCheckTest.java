package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41's check, the ancient tomb's run given up: once the floor's instance is drawn (gmsz), the tomb's panel opened
 * again enters it straight away (level0's state 1); giveup and its alert (giveupAncientTomInstance) drop it: the panel
 * reloads with the floor to draw again (state 2).
 */
@RunWith(RobolectricTestRunner.class)
public class TombGiveupCheckTest {
	@Test
	public void givingUpDropsTheDrawnInstance() throws Exception {
		ActionValueJobTest.enterAtLevel20("tomber03");
		ActionValueJobTest.openTomb();
		LoginSteps.until(() -> "0".equals(LoginSteps.label("xqgm", "value")));
		tap("xqgm", "add");
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // Buy
		LoginSteps.until(() -> "1".equals(LoginSteps.label("xqgm", "value")));
		tap("xqgm", "level0");
		LoginSteps.until(() -> await("gmsz").findByName("enter").isVisible()); // drawn

		tap("hdui", "cyhd"); // the tomb's panel closed
		tap("hdui", "cyhd"); // and opened again
		LoginSteps.until(() -> state() == 1);
		tap("xqgm", "giveup");
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // Give up
		LoginSteps.until(() -> state() == 2);
		assertEquals("1", LoginSteps.label("xqgm", "value"));
	}

	/** The state of the first floor's button (level0): 1 its instance drawn, 2 to draw; 0 before the panel knows. */
	static int state() throws Exception {
		Object state = await("xqgm").findByName("level0").getListener() == null ? null
				: await("xqgm").findByName("level0").getListener().getValue("state");
		return state == null ? 0 : ((Number) state).intValue();
	}
}
