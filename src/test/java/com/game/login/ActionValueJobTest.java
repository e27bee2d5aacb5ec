package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41, the action value: in the activity panel hdui the Ancient Tomb (from level 20) and cyhd open the tomb's panel
 * xqgm, which asks for its floor's instance (getAncientTomInstance) and the action value (getActionValue): a new role
 * has none, so its add shows; add asks the price (getBuyActionValue), the alert's Buy buys one with gold
 * (buyActionValueGoods).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionValueJobTest {
	@Test
	public void actionValueBoughtWithGold() throws Exception {
		enterAtLevel20("tomber01");
		openTomb();
		LoginSteps.until(() -> "0".equals(LoginSteps.label("xqgm", "value")));
		assertTrue(await("xqgm").findByName("add").isVisible());

		tap("xqgm", "add");
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // Buy
		LoginSteps.until(() -> "1".equals(LoginSteps.label("xqgm", "value")));
		LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 40); // 50 less the goods' 10
		assertEquals(String.format(Strings.get("STR_GUMU_BUY4"), 1), LoginSteps.lastToast());
	}

	/** A new role on the first server, made at level 20 by the stand-in (its setting game.server.level). */
	static void enterAtLevel20(String name) throws Exception {
		System.setProperty("game.server.level", "20");
		try {
			LoginSteps.startToServerList();
			LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
			LoginSteps.createRole(name);
		} finally {
			System.clearProperty("game.server.level");
		}
		assertEquals(20, PlayerUnit.mainPlayer.getLevel());
	}

	/** The first floor's instance drawn (xqgm level0: gmsz's randomInstanceId) till it is one of those named: another is
	 *  given up (xqgm giveup, after the panel is opened again) and drawn anew. */
	static String drawTomb(List<String> wanted) throws Exception {
		Field drawn = MarriageManager.class.getDeclaredField("selectedInstanceId");
		drawn.setAccessible(true);
		while (true) {
			tap("xqgm", "level0");
			LoginSteps.until(() -> drawn.get(MarriageManager.getInstance()) != null && await("gmsz").findByName("enter").isVisible());
			String id = (String) drawn.get(MarriageManager.getInstance());
			if (wanted.contains(id))
				return id;
			tap("hdui", "cyhd"); // the tomb's panel closed
			tap("hdui", "cyhd"); // and opened again
			LoginSteps.until(() -> TombGiveupCheckTest.state() == 1);
			tap("xqgm", "giveup");
			LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // Give up
			LoginSteps.until(() -> TombGiveupCheckTest.state() == 2);
			if (ParkerGame.findScene("gmsz") != null)
				tap("xqgm", "level0"); // the draw's panel still open: level0 closes it first
		}
	}

	/** The activity panel's Ancient Tomb and cyhd: the tomb's panel xqgm. */
	static void openTomb() throws Exception {
		tap("risk", "hdbt");
		tap(LoginSteps.rows("hdui", "guidlt").get(1)); // the Ancient Tomb
		tap("hdui", "cyhd");
		await("xqgm");
	}
}
