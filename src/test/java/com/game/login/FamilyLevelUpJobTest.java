package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, level-up and benefits: the leader raises his new family to level 2 for his 1000 money (the log tells it); a
 * second level (2000) is too dear. The day's benefit of a level-2 family (200 exp, 200 bound money) is shown, claimed
 * once (bound money 200 → 400), and refused the second time the same day.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyLevelUpJobTest {
	@Test
	public void theLeaderLevelsUpAndClaimsTheBenefit() throws Exception {
		SocialSteps.foundFamily("leader15", "Rising15");
		assertEquals("LV1", LoginSteps.label("family", "fmlevel"));

		tap("family", "fmlvup");
		LoginSteps.until(() -> "LV2".equals(LoginSteps.label("family", "fmlevel")));
		assertEquals(0, PlayerUnit.mainPlayer.getMoney());
		tap("family", "fmlvup");
		turn(1000);
		assertEquals("LV2", LoginSteps.label("family", "fmlevel"));

		tap("family", "benefitbt");
		assertTrue(LoginSteps.label("alert", "mess"), LoginSteps.label("alert", "mess").contains("Exp +200"));
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild());
		LoginSteps.until(() -> PlayerUnit.mainPlayer.getBoundMoney() == 400);
		tap("family", "benefitbt");
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild());
		turn(1000);
		assertEquals(400, PlayerUnit.mainPlayer.getBoundMoney());
	}
}
