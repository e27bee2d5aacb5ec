package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;

import com.cyvetra.engine.core.ParkerGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bag closed by its own close: the HUD's bagbt opens jsui, its crole closes it. */
@RunWith(RobolectricTestRunner.class)
public class BagCloseJobTest {
	@Test
	public void bagClosedByItsClose() throws Exception {
		BagSteps.enterWithItems("bag32");
		tap("risk", "bagbt");
		await("jsui");
		tap("jsui", "crole");
		BagSteps.until(() -> ParkerGame.findScene("jsui") == null);
	}
}
