package com.game.login;

import static com.game.login.LoginSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10: the server list and the recent roles. svch lists the servers of the web (stubs/web/servers.txt) in svlt;
 * once a role has been in the game and the player switched account (qhzh: logout and saveServer), the next login
 * shows that role in lglt; bktmain returns to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListJobTest {
	@Test
	public void serversAndRecentRole() throws Exception {
		startToServerList();
		List<String> servers = new ArrayList<>();
		for (Widget row : rows("svch", "svlt"))
			servers.add(row.getListener().getString("svna"));
		assertEquals(Arrays.asList("Qingyun", "Kunlun"), servers);
		assertNull(await("svch").findByName("lglt").getFirstChild());

		tapRow(firstRow("svch", "svlt"));
		createRole("hero10");
		switchAccount();

		guestLogin();
		Widget recent = firstRow("svch", "lglt");
		assertEquals("hero10", recent.getListener().getString("usna"));
		assertNull(recent.next);

		tap("svch", "bktmain");
		until(() -> "main".equals(UiLoader.getCurrentScreen().name));
	}
}
