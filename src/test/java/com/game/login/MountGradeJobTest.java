package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.data.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38, the grade up: vhmain's upgrade tab shows the next grade (dicts.ddf Vehicle_Grade) and the 2 mount stones it
 * takes, of which he has none; with autobuy ticked, upgrd has the stand-in take 2 x 10 gold for them and raise the
 * mount to grade 2, which the tab then shows. The next try fails (grade 3 wants one failed try first): the luck it
 * built shows (luckyrate, luckynum). That try is an auto upgrade (autoupgrd) stopped (stopautogrd) before its answer came,
 * which then brings no further try.
 */
@RunWith(RobolectricTestRunner.class)
public class MountGradeJobTest {
	@Test
	public void gradeUpWithBoughtStones() throws Exception {
		System.setProperty("game.server.superMoney", "100");
		Widget up;
		try {
			up = openUpgradeTab("rider11");
		} finally {
			System.clearProperty("game.server.superMoney");
		}
		assertEquals("Grade 1", ((TextLabel) up.findByName("srcsign")).getText());
		assertEquals("Grade 2", ((TextLabel) up.findByName("descsign")).getText());
		assertTrue(((TextLabel) up.findByName("itemnum")).getText().contains("0/2"));

		assertTrue(((TextItem) up.findByName("autobuy")).isSelected()); // the missing stones bought with gold: ticked at first
		tap("vhmain", "upgrd");
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle().getInt2("grade") == 2);
		LoginSteps.until(() -> "Grade 2".equals(((TextLabel) up.findByName("srcsign")).getText()));
		assertEquals("Grade 3", ((TextLabel) up.findByName("descsign")).getText());
		assertEquals(80, PlayerUnit.mainPlayer.getSuperMoney());

		// grade 3 takes a failed try first (5 stones bought): the luck it built shows. It is the auto upgrade's, stopped
		// while the stand-in, busy, has yet to answer it: the answer brings no further try (one would be refused now)
		String toast = LoginSteps.lastToast();
		tap("vhmain", "autoupgrd");
		synchronized (server) {
			LoginSteps.tapRow(LoginSteps.firstRow("alert", "meli")); // OK: the try sent
			tap("vhmain", "stopautogrd");
		}
		LoginSteps.until(() -> "24/100".equals(((TextLabel) up.findByName("luckynum")).getText()));
		turn(500);
		assertEquals(toast, LoginSteps.lastToast());
		assertEquals("24", ((TextLabel) up.findByName("luckyrate")).getText());
		assertEquals("Grade 2", ((TextLabel) up.findByName("srcsign")).getText());
		assertEquals(30, PlayerUnit.mainPlayer.getSuperMoney());
	}

	/** Into the world with the starter mount, the HUD's vhbt and vhmain's upgrade tab: its panel. */
	static Widget openUpgradeTab(String role) throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole(role);
		LoginSteps.until(() -> DataRegistry.getInstance().getOwnedVehicle() != null);
		tap("risk", "vhbt");
		tap("vhmain", "vhbup");
		return await("vhmain").findByName("vhupgrade");
	}
}
