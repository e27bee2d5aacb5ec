package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, incense: in his new family's panel, the temple tab fmpray shows the god of the lowest level (the forefather,
 * LV1, 0 of the 100 exp of the level, nothing offered today); plain incense (yujin) costs 100 money and gives the god
 * 10 exp, offered today, and the temple's log tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyIncenseJobTest {
	@Test
	public void aMemberOffersIncenseToTheForefather() throws Exception {
		SocialSteps.foundFamily("pious15", "Temple15");
		assertEquals("Temple15", LoginSteps.label("family", "name"));

		tap("family", "fmpray");
		assertTrue(await("forefather").isVisible());
		assertEquals("LV1", LoginSteps.label("family", "level"));
		assertEquals("0/100", LoginSteps.label("family", "expgu"));
		assertEquals("Offered today: 0", LoginSteps.label("family", "incenseTimes"));

		tap("family", "yujin");
		LoginSteps.until(() -> "10/100".equals(LoginSteps.label("family", "expgu")));
		assertEquals("Offered today: 1", LoginSteps.label("family", "incenseTimes"));
		assertEquals(900, PlayerUnit.mainPlayer.getMoney());
		assertTrue(LoginSteps.label("family", "logs"), LoginSteps.label("family", "logs").contains("offered Ancestor Plain incense"));
	}
}
