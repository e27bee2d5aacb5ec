package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.shuangxiu.GameLauncher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The steps the login jobs' tests share: a user's taps from the start, and what the game and the stand-in show. */
final class LoginSteps {
	private LoginSteps() {
	}

	/** The game started for a returning guest, who taps the guest button: the server list (svch). */
	static Widget startToServerList() throws Exception {
		returningPlayer("player01", "secret01");
		startStandIns();
		startGame();
		return guestLogin();
	}

	/** On the main screen, the guest button: the server list. */
	static Widget guestLogin() throws Exception {
		await("main");
		tap("main", "ykbt");
		return await("svch");
	}

	/** A finger on a row of a list. */
	static void tapRow(Widget row) throws Exception {
		GameLauncher.tap(row);
	}

	/** The first row of the list named on the screen named, waiting for the list to fill. */
	static Widget firstRow(String screen, String list) throws Exception {
		for (int i = 0; i < 300; i++) {
			Widget w = await(screen).findByName(list);
			if (w != null && w.getFirstChild() != null)
				return w.getFirstChild();
			turn(100);
		}
		fail("no rows in " + screen + "/" + list);
		return null;
	}

	static List<Widget> rows(String screen, String list) throws Exception {
		List<Widget> rows = new ArrayList<>();
		for (Widget row = firstRow(screen, list); row != null; row = row.next)
			rows.add(row);
		return rows;
	}

	/** On ctrl, the name typed and etgame: in the game (risk) with the main player on his map. */
	static void createRole(String name) throws Exception {
		type("ctrl", "nick", name);
		tap("ctrl", "etgame");
		awaitInGame(name);
	}

	/** Waits for the HUD and the main player named. */
	static void awaitInGame(String name) throws Exception {
		await("risk");
		until(() -> PlayerUnit.mainPlayer != null);
		assertEquals(name, PlayerUnit.mainPlayer.getName());
	}

	/**
	 * In the game, the system menu and its switch-account item: back to the main screen, the role gone (the item's
	 * handler, GameUtils.logout, runs on TaskWorker's thread and drops him after it has shown that screen).
	 */
	static void switchAccount() throws Exception {
		tap("risk", "sysmenu");
		tap("syszm", "qhzh");
		until(() -> "main".equals(UiLoader.getCurrentScreen().name) && PlayerUnit.mainPlayer == null);
	}

	/** Turns the looper until the condition holds (at most 60 s). */
	static void until(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; turn(50))
			if (condition.call())
				return;
		fail("timed out; the screen is " + UiLoader.getCurrentScreen().name);
	}

	/** The text of a label on a screen or popup. */
	static String label(String screen, String name) throws Exception {
		return ((TextLabel) await(screen).findByName(name)).getText();
	}

	/** The text of the toast shown last (Strings.showToast), null when none was shown. */
	static String lastToast() throws Exception {
		Widget toast = (Widget) field(Strings.class, null, "toast");
		return toast == null ? null : ((TextLabel) toast.getFirstChild()).getText();
	}

	/** The names of all roles the game server stand-in keeps. */
	@SuppressWarnings("unchecked")
	static List<String> standInRoles() throws Exception {
		List<String> names = new ArrayList<>();
		synchronized (GameLauncher.server) {
			Map<String, List<Object>> roles = (Map<String, List<Object>>) field(GameLauncher.server, "rolesByUser");
			for (List<Object> list : roles.values())
				for (Object p : list)
					names.add((String) field(p, "name"));
		}
		return names;
	}

	/** The names of the players in the stand-in's world. */
	static List<String> standInOnline() throws Exception {
		return players("online");
	}

	/** The names of the players in the stand-in's queue. */
	static List<String> standInQueue() throws Exception {
		return players("queue");
	}

	@SuppressWarnings("unchecked")
	private static List<String> players(String set) throws Exception {
		List<String> names = new ArrayList<>();
		synchronized (GameLauncher.server) {
			for (Object s : (Collection<Object>) field(GameLauncher.server, set)) {
				Object p = field(s, "player");
				names.add(p == null ? null : (String) field(p, "name"));
			}
		}
		return names;
	}

	private static Object field(Object o, String name) throws Exception {
		return field(o.getClass(), o, name);
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
