package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.PaddedWidget;
import com.game.shuangxiu.GameLauncher;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26 checks of the auto-hunt settings (gjiui): a change closed without saving (gjgb: cgjui) is dropped, the panel
 * shows the saved settings again; the reset (but(1)) restores the defaults; only a save (but(0)) sends the changes
 * (robotSave).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoHuntSettingsCheckTest {
	@Test
	public void unsavedChangesAreDroppedAndTheResetRestoresTheDefaults() throws Exception {
		CombatSteps.enterAs("hero26b");
		openSettings();
		assertTrue(selected("cho6")); // auto-loot, as robotConfig has it
		tap("gjiui", "cho6");
		assertFalse(selected("cho6"));
		tap("gjiui", "gjgb");
		assertNull(ParkerGame.findScene("gjiui"));
		openSettings();
		assertTrue(selected("cho6"));

		tap("gjiui", "cho6");
		tap("gjiui", "cho4");
		assertFalse(selected("cho4"));
		tap("gjiui", "bt1");
		assertTrue(selected("cho6"));
		assertTrue(selected("cho4"));

		tap("gjiui", "cho6");
		tap("gjiui", "bt0");
		until(() -> {
			synchronized (GameLauncher.server) {
				Map<?, ?> saved = (Map<?, ?>) CombatSteps.field(standInPlayer(), "robot");
				return saved.containsKey("autoLoot");
			}
		});
		synchronized (GameLauncher.server) {
			Map<?, ?> saved = (Map<?, ?>) CombatSteps.field(standInPlayer(), "robot");
			assertEquals(0L, ((Number) saved.get("autoLoot")).longValue());
			assertEquals(1L, ((Number) saved.get("autoHPRecover")).longValue());
		}
	}

	static void openSettings() throws Exception {
		tap("risk", "sysmenu");
		tap("syszm", "gjbt");
		await("gjiui");
	}

	private static boolean selected(String name) throws Exception {
		return ((PaddedWidget) await("gjiui").findByName(name)).isSelected();
	}

	/** The stand-in's player in the world (the only one). */
	static Object standInPlayer() throws Exception {
		for (Object s : (Iterable<?>) CombatSteps.field(GameLauncher.server, "online"))
			return CombatSteps.field(s, "player");
		return null;
	}
}
