package com.game.login;

import static com.game.login.AccountSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.core.Strings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8, bind the guest account: as a guest, back to main, bdzhbt → bdzh; bound → main with STR_BOUND_OK; the name logs in. */
@RunWith(RobolectricTestRunner.class)
public class BindJobTest {
	@Test
	public void guestBindsANameThatThenLogsIn() throws Exception {
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		tap("main", "ykbt");
		serverRows();
		backToMain();

		tap("main", "bdzhbt");
		enter("bdzh", "acct", "bound001");
		enter("bdzh", "pswd", "bpass001");
		enter("bdzh", "pswd2", "bpass001");
		tap("bdzh", "bound");
		awaitToast(Strings.get("STR_BOUND_OK"));
		awaitGone("bdzh");
		assertEquals("bound001", mainField("acct"));

		login("bound001", "bpass001");
		assertEquals(Arrays.asList("Qingyun", "Kunlun"), serverRows());
	}
}
