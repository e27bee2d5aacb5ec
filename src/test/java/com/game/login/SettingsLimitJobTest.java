package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.game.storage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 42, the settings' limit: xitsz's rebt opens the slider sdhd (its most, mxnum, 120); a finger on its gauge (gaug:
 * side) shows the new limit on rebt, the slider closes (cgaug) and the save (xtbc) keeps it (SettingsStore.setLimit).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsLimitJobTest {
	@Test
	public void theLimitSetWithTheSliderIsSaved() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("setter42l");
		tap("risk", "sysmenu");
		tap("syszm", "xssz");
		assertEquals("30", limit());
		tap("xitsz", "rebt");
		assertEquals("120", LoginSteps.label("sdhd", "mxnum"));
		tap("sdhd", "gaug");
		String limit = limit();
		assertNotEquals("30", limit);
		tap("sdhd", "cgaug");
		assertFalse(ParkerGame.findScene("sdhd").isVisible());
		tap("xitsz", "xtbc");
		assertEquals("Saved", LoginSteps.lastToast());
		assertEquals(limit, Integer.toString(SettingsStore.getInstance().getLimit()));
	}

	private static String limit() throws Exception {
		return ((TextLabel) await("xitsz").findByName("rebt").findByName("text")).getText();
	}
}
