/*
 * Types a recipient without the "[1 server]" prefix into a new mail and sends it, then checks that
 * the client shows a refusal toast and that the other player never receives a newMail.
 */
package com.game.login;

import static com.game.login.LoginSteps.lastToast;
import static com.game.login.LoginSteps.until;
import static com.game.login.SocialSteps.enter;
import static com.game.login.SocialSteps.twoPlayers;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.game.core.Strings;
import com.game.server.OtherPlayer;

/** Job 34's check: a recipient written without his server ("[1 server]name") is refused before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class MailChecksTest {
	@Test
	public void recipientNeedsHisServer() throws Exception {
		OtherPlayer bob = twoPlayers("hero34b", "Bob34b");
		tap("risk", "mailbt");
		await("mail");
		tap("mail", "xxbt");
		enter("mail", "totxt", "Bob34b");
		enter("mail", "cont", "hello");
		tap("mail", "sdmail");
		// The toast shows only after the looper turns, so the test polls for it; startsWith lets
		// text follow the STR_MYSRDF message.
		until(() -> lastToast() != null);
		assertTrue(lastToast().startsWith(Strings.get("STR_MYSRDF")));
		// Turning 500 ms gives any mail that had gone out time to reach bob before received is
		// checked.
		turn(500);
		assertFalse(bob.received("newMail"));
	}
}
