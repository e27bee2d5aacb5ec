package com.game.login;

import static com.game.login.LoginSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: picking a server. stsvitem connects and logs in, then avLst: a new user gets the create-role screen (ctrl),
 * a user with a role his role list (slrl); lastsvitem, a recent role of lglt, goes straight into the game (risk).
 */
@RunWith(RobolectricTestRunner.class)
public class PickServerJobTest {
	@Test
	public void pickServerOrRecentRole() throws Exception {
		startToServerList();
		tapRow(firstRow("svch", "svlt"));
		await("ctrl");
		createRole("hero11");
		switchAccount();

		guestLogin();
		tapRow(firstRow("svch", "svlt"));
		assertEquals("hero11", label("slrl", "rlname"));
		tap("slrl", "gotoserver");

		tapRow(firstRow("svch", "lglt"));
		awaitInGame("hero11");
		assertEquals("GameAvatar-1-1", PlayerUnit.mainPlayer.getGId());
		until(() -> standInOnline().contains("hero11"));
	}
}
