package com.game.login;

import static com.game.login.LoginSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextItem;
import com.game.actor.PlayerUnit;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13: creating a role on ctrl. moveleft/moveright turn the carousel of the four roles (yaochi/jiuzhou, male/female)
 * and select its class and gender; rand gives a new name; etgame(name) sends avAdd and enters the game with that
 * name, class and gender.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateRoleJobTest {
	@Test
	public void chooseRoleAndName() throws Exception {
		startToServerList();
		tapRow(firstRow("svch", "svlt"));
		assertEquals("stid0", selected("stroleidlt"));
		assertEquals("it_yaochi", selected("stmplt"));

		tap("ctrl", "moveleft");
		assertEquals("stid3", selected("stroleidlt"));
		assertEquals("it_jiuzhou", selected("stmplt"));
		tap("ctrl", "moveright");
		assertEquals("stid0", selected("stroleidlt"));
		tap("ctrl", "moveright");
		assertEquals("stid1", selected("stroleidlt"));
		assertEquals("it_yaochi", selected("stmplt"));
		tap("ctrl", "moveright");
		tap("ctrl", "moveright");
		assertEquals("stid3", selected("stroleidlt"));

		String nick = nick();
		tap("ctrl", "rand");
		assertNotEquals(nick, nick());
		assertFalse(nick().isEmpty());

		createRole("hero13");
		assertEquals("jiuzhou", PlayerUnit.mainPlayer.getClassName());
		assertEquals("female", PlayerUnit.mainPlayer.getGender());
		assertEquals(Arrays.asList("hero13"), standInRoles());
	}

	private static String selected(String group) throws Exception {
		return ((SelectionGroup) await("ctrl").findByName(group)).getSelected().name;
	}

	private static String nick() throws Exception {
		return ((TextItem) await("ctrl").findByName("nick")).getText();
	}
}
