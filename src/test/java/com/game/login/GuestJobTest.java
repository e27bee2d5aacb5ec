/*
 * Checks guest sign-up from a game already holding a returning account: the guest button shows the
 * success toast and the two servers, USER_INFO then holds the guest's record after the returning
 * one, and back on main the account field shows the guest label.
 */
package com.game.login;

import static com.game.login.AccountSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.core.Strings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6, guest (auto-register): ykbt on main → svch; the saved account is the guest (youke), main then shows Guest. */
@RunWith(RobolectricTestRunner.class)
public class GuestJobTest {
	@Test
	public void guestIsRegisteredSavedAndShown() throws Exception {
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		tap("main", "ykbt");
		awaitToast(Strings.get("STR_KSZCCG"));
		assertEquals(Arrays.asList("Qingyun", "Kunlun"), serverRows());

		DataInputStream in = new DataInputStream(new FileInputStream(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "USER_INFO")));
		// The first three strings are the returning player's record, read past so the next one is
		// the guest's.
		in.readUTF();
		in.readUTF();
		in.readUTF();
		String guest = in.readUTF();
		assertTrue(guest, guest.startsWith("guest"));
		// The guest's record ends with an empty field and the type youke.
		assertEquals("", in.readUTF());
		assertEquals("youke", in.readUTF());
		in.close();

		backToMain();
		assertEquals(Strings.get("STR_YOUKE"), mainField("acct"));
	}
}
