package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.game.shuangxiu.GameLauncher;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26, the auto-hunt loot quality: in the settings (gjiui) pzbt opens the qualities (xzpzi); purple (color(3)) closes
 * them and shows on pzbt; the save (bt0) keeps it (robotSave), and robotConfig answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class LootQualityJobTest {
	@Test
	public void theLootQualityChosenIsSaved() throws Exception {
		CombatSteps.enterAs("hero26q");
		AutoHuntSettingsCheckTest.openSettings();
		assertEquals("All", ((TextLabel) await("gjiui").findByName("pzbt").findByName("text")).getText());
		tap("gjiui", "pzbt");
		tap("xzpzi", "pz3");
		assertFalse(ParkerGame.findScene("xzpzi").isVisible());
		assertEquals("Purple", ((TextLabel) await("gjiui").findByName("pzbt").findByName("text")).getText());
		tap("gjiui", "bt0");
		until(() -> {
			synchronized (GameLauncher.server) {
				Map<?, ?> saved = (Map<?, ?>) CombatSteps.field(AutoHuntSettingsCheckTest.standInPlayer(), "robot");
				return saved.get("lootGearQuality") instanceof Number && ((Number) saved.get("lootGearQuality")).intValue() == 5;
			}
		});
		tap("gjiui", "gjgb"); // the settings closed, the HUD answers again
		tap("risk", "frndbt");
		await("frnd");
	}
}
