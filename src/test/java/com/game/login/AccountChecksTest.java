package com.game.login;

import static com.game.login.AccountSteps.*;
import static com.game.shuangxiu.GameLauncher.*;

import com.game.core.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account checks of jobs 5, 7 and 9: a short account on main (STR_INFO9), a short password and two passwords that
 * differ on regt (STR_MMZNS, STR_LCMMB), a wrong old password on xgmm (the account service's refusal).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest {
	@Test
	public void refusalsShowAsToasts() throws Exception {
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		login("abc", "secret01");
		awaitToast(Strings.get("STR_INFO9"));

		tap("main", "regbt");
		enter("regt", "dacct", "checker1");
		enter("regt", "dpswd", "pass1");
		tap("regt", "ctacct");
		awaitToast("The password must be 6 to 30 letters and digits.");
		enter("regt", "dpswd", "pass0001");
		enter("regt", "dpswdf", "pass0002");
		tap("regt", "ctacct");
		awaitToast(Strings.get("STR_LCMMB"));
		enter("regt", "dpswdf", "pass0001");
		tap("regt", "ctacct");
		serverRows();

		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("hero10");
		tap("risk", "sysmenu");
		tap("syszm", "xgmmbt");
		enter("xgmm", "cpwd", "wrong001");
		enter("xgmm", "npwd1", "newpass1");
		enter("xgmm", "npwd2", "newpass1");
		tap("xgmm", "qdxg");
		awaitToast("wrong old password");
		await("xgmm"); // stays open
	}
}
