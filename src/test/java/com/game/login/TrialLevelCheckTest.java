package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 36's rule: below level 35 the trial panel's invite only says so (STR_XY_LEVEL_ALTERT); no trialApply is sent,
 * his partner (level 35, in his team) is not asked.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialLevelCheckTest {
	@Test
	public void belowLevel35NoTrialIsAsked() throws Exception {
		try (OtherPlayer bride = TrialJobTest.couple("groom15u", 34, "bride15u")) {
			assertEquals(34, PlayerUnit.mainPlayer.getLevel());
			TrialJobTest.openTrialPanel();
			tap("mtro", "invite");
			LoginSteps.until(() -> Strings.get("STR_XY_LEVEL_ALTERT").equals(LoginSteps.lastToast()));
			turn(1000);
			assertFalse(bride.received("trialApply"));
			tap("mtro", "cancel"); // the panel closes and the HUD answers again
			tap("risk", "tmbt");
			await("tmfm");
			assertNull(ParkerGame.findScene("mtro"));
		}
	}
}
