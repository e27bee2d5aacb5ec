package com.game.login;

import static com.game.login.AccountSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 5, login: an account registered on regt logs in on main → svch lists the servers; the account is saved
 * (USER_INFO) and chagacct cycles main's acct field through the saved accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
	@Test
	public void registeredAccountLogsInAndIsSaved() throws Exception {
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		register("loginer01", "pass0001");
		await("svch");
		backToMain();

		login("loginer01", "pass0001");
		assertEquals(Arrays.asList("Qingyun", "Kunlun"), serverRows());

		DataInputStream in = new DataInputStream(new FileInputStream(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "USER_INFO")));
		assertEquals(Arrays.asList("player01", "secret01", "", "loginer01", "pass0001", "regist"),
				Arrays.asList(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
		in.close();

		backToMain();
		assertEquals("loginer01", mainField("acct"));
		tap("main", "chgbt");
		assertEquals("player01", mainField("acct"));
		assertEquals("secret01", mainField("pswd"));
		tap("main", "chgbt");
		assertEquals("loginer01", mainField("acct"));
	}
}
