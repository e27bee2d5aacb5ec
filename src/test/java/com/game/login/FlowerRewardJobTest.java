package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;

/**
 * The flower rewards: after his free flower of the day, frnd's btnBlessRwd opens hyzfjl, where the day's sent reward
 * (one flower) is claimed (getBlessReward: the stand-in records it, the panel marks it taken); the day's received one,
 * not yet earned, is refused; entered again, the day's sent reward shows taken.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowerRewardJobTest {
	@Test
	public void sentRewardClaimedReceivedOneRefused() throws Exception {
		FriendJobTest.befriend("hero32f", "Bob32f");
		tap("findfrd", "fdclose");
		tap(firstRow("frnd", "frlt").findByName("flower1"));
		until(() -> PlayerUnit.mainPlayer.getInt("dailySendNum") == 1);

		tap("frnd", "btnBlessRwd");
		Widget rewards = await("hyzfjl");
		assertTrue(rewards.findByName("ds2").isVisible());
		assertTrue(rewards.findByName("dr1").isVisible());
		tap("hyzfjl", "dr1");
		assertEquals("Not enough blessings.", LoginSteps.lastToast());
		tap("hyzfjl", "ds2");
		until(() -> rewards.findByName("ds3").isVisible());
		assertFalse(rewards.findByName("ds2").isVisible());
		tap("hyzfjl", "clsjl");

		tap("frnd", "frclose");
		LoginSteps.switchAccount(); // entered again, the reward stays taken
		LoginSteps.guestLogin();
		LoginSteps.tapRow(firstRow("svch", "svlt"));
		tap("slrl", "login");
		LoginSteps.awaitInGame("hero32f");
		tap("risk", "frndbt");
		tap("frnd", "btnBlessRwd");
		Widget again = await("hyzfjl");
		until(() -> again.findByName("ds3").isVisible());
		assertFalse(again.findByName("ds2").isVisible());
	}
}
