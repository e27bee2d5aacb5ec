package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.login.SocialSteps.enter;
import static com.game.login.SocialSteps.tipShown;
import static com.game.login.SocialSteps.twoPlayers;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.game.core.Strings;
import com.game.server.OtherPlayer;

/** Job 32's check: below level 10 a player may not speak on the world channel; the tip shows and nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatChecksTest {
	@Test
	public void worldChannelNeedsLevelTen() throws Exception {
		OtherPlayer bob = twoPlayers("hero32b", "Bob32b");
		tap("risk", "chatPanel");
		await("chatui");
		tap("chatui", "chwrd");
		enter("chatui", "ctext", "hello world");
		tap("chatui", "send");
		until(() -> tipShown(Strings.get("STR_SPEECH_LEVEL_TIPS")));
		turn(500);
		assertFalse(bob.received("msg"));
	}
}
