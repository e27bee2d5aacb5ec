package com.game.login;

import static com.game.login.AccountSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;


import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9, change password: in the game, sysmenu → syszm → xgmmbt → xgmm; qdxg(old, new, new) changes it; after the
 * logout (syszm's qhzh) the old password fails on main and the new one logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {
	@Test
	public void passwordChangedInTheGameIsTheOneThatLogsIn() throws Exception {
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		register("changer01", "oldpass1");
		serverRows();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("hero09");

		tap("risk", "sysmenu");
		tap("syszm", "xgmmbt");
		enter("xgmm", "cpwd", "oldpass1");
		enter("xgmm", "npwd1", "newpass1");
		enter("xgmm", "npwd2", "newpass1");
		tap("xgmm", "qdxg");
		awaitToast("password changed"); // the account service's message
		awaitGone("xgmm");

		tap("syszm", "qhzh"); // syszm stays open under xgmm

		await("main");
		login("changer01", "oldpass1");
		awaitToast("wrong password");
		login("changer01", "newpass1");
		assertEquals(Arrays.asList("Qingyun", "Kunlun"), serverRows());
	}
}
