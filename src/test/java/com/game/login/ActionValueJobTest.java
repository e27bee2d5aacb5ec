package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextItem;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;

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

	/** The activity panel's Ancient Tomb and cyhd: the tomb's panel xqgm. */
	static void openTomb() throws Exception {
		tap("risk", "hdbt");
		((TextItem) LoginSteps.rows("hdui", "guidlt").get(1)).isScrollable(); // the Ancient Tomb
		tap("hdui", "cyhd");
		await("xqgm");
	}
}
