/*
 * Registers a new account end to end: each field of the register screen gets a refused value, then
 * an accepted one, and its tip label must switch from the game's error text to OK; submitting must
 * show the success toast and then the server list.
 */
package com.game.login;

import static com.game.login.AccountSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.game.core.Strings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7, register: regbt → regt; the live checks ckacc/ckpsd write attip/pstip as the fields are typed; ctacct → svch. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
	@Test
	public void newAccountIsCheckedRegisteredAndLoggedIn() throws Exception {
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		tap("main", "regbt");
		enter("regt", "dacct", "1abcdef");
		assertEquals(Strings.get("STR_MAIN_REGIST_ERORR_INFO_9"), tip("attip"));
		enter("regt", "dacct", "newbie01");
		assertEquals("OK", tip("attip"));
		enter("regt", "dpswd", "abc");
		assertEquals(Strings.get("STR_MAIN_REGIST_ERORR_INFO_3"), tip("pstip"));
		enter("regt", "dpswd", "pass0001");
		assertEquals("OK", tip("pstip"));
		// A confirm password that differs is reported in pstip, the same label as the password
		// check, so pstip leaves OK again.
		enter("regt", "dpswdf", "pass0002");
		assertEquals(Strings.get("STR_MAIN_REGIST_ERORR_INFO_5"), tip("pstip")); // the code's text for two passwords that differ
		enter("regt", "dpswdf", "pass0001");
		assertEquals("OK", tip("pstip"));

		tap("regt", "ctacct");
		awaitToast(Strings.get("STR_ZCCG"));
		// The server list's two rows, in order, show that registering also logged the new account
		// in.
		assertEquals(Arrays.asList("Qingyun", "Kunlun"), serverRows());
	}

	/**
	 * Looks up regt's label afresh on each call, so each check sees its text after the latest
	 * entry.
	 */
	private static String tip(String label) throws Exception {
		return ((TextLabel) await("regt").findByName(label)).getText();
	}
}
