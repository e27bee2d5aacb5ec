package com.game.login;

import static com.game.login.LoginSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.Widget;
import com.game.base.GameEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12: the role list (slrl). It lists the user's roles and a row to add one; strole shows the selected role's
 * name in rlname; delrole deletes the selected role at the server; gotoserver returns to the server list; login
 * enters the game with the selected role.
 */
@RunWith(RobolectricTestRunner.class)
public class RolesJobTest {
	@Test
	public void listSelectDeleteAndLogin() throws Exception {
		startToServerList();
		tapRow(firstRow("svch", "svlt"));
		createRole("hero12a");
		switchAccount();
		guestLogin();
		tapRow(firstRow("svch", "svlt"));
		List<Widget> rows = rows("slrl", "rlst");
		assertEquals(2, rows.size()); // the role and the add row
		tapRow(rows.get(1));
		createRole("hero12b");
		switchAccount();

		guestLogin();
		tapRow(firstRow("svch", "svlt"));
		assertEquals(Arrays.asList("hero12a", "hero12b", null), roleNames());
		assertEquals("hero12a", label("slrl", "rlname"));
		tapRow(rows("slrl", "rlst").get(1));
		assertEquals("hero12b", label("slrl", "rlname"));

		tap("slrl", "delrole");
		until(() -> standInRoles().equals(Arrays.asList("hero12a")));
		tap("slrl", "gotoserver");
		tapRow(firstRow("svch", "svlt"));
		until(() -> roleNames().equals(Arrays.asList("hero12a", null)));
		tapRow(rows("slrl", "rlst").get(0));
		tap("slrl", "login");
		awaitInGame("hero12a");
	}

	/** The names of slrl's rows (null: the add row). */
	private static List<String> roleNames() throws Exception {
		List<String> names = new ArrayList<>();
		for (Widget row : rows("slrl", "rlst"))
			names.add(row.getListener() instanceof GameEntity ? ((GameEntity) row.getListener()).getName() : null);
		return names;
	}
}
