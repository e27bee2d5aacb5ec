package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 33's check: the free flowers of a day (bless-1001's dailyFreeTimesDict) cover a role above level 10 too. */
@RunWith(RobolectricTestRunner.class)
public class FreeFlowerLevelTest {
	@Test
	public void levelTwentyRoleHasAFreeFlower() throws Exception {
		System.setProperty("game.server.level", "20");
		try {
			FriendJobTest.befriend("hero33f", "Bob33f");
			assertTrue(firstRow("frnd", "frlt").findByName("flower1").isVisible());
		} finally {
			System.clearProperty("game.server.level");
		}
	}
}
