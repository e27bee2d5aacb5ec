package com.game.login;

import static com.game.login.LoginSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.core.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The create-role screen's name check (etgame): an empty name (STR_QSRJS) or one wider than 12 units, a character
 * beyond Latin-1 counting 2 (STR_NCZFS), is refused with a toast and no avAdd: the server has no role.
 */
@RunWith(RobolectricTestRunner.class)
public class RoleNameCheckTest {
	@Test
	public void emptyOrTooWideNameIsRefused() throws Exception {
		startToServerList();
		tapRow(firstRow("svch", "svlt"));
		type("ctrl", "nick", "");
		tap("ctrl", "etgame");
		assertEquals(Strings.get("STR_QSRJS"), lastToast());

		type("ctrl", "nick", "\u5c71\u5c71\u5c71\u5c71\u5c71\u5c71a"); // 7 characters, 13 units
		tap("ctrl", "etgame");
		assertEquals(Strings.get("STR_NCZFS"), lastToast());
		turn(1000);
		assertTrue(standInRoles().isEmpty());
		await("ctrl");
	}
}
