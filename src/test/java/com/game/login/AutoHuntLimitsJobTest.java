package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.AutoHuntSettings;
import com.game.shuangxiu.GameLauncher;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26, the auto-hunt settings' limits and spells (gjiui), for a role that learned Thunder Palm: the HP limit (pct2)
 * opens the slider sdhd, a finger on its gauge (gaug: side) sets the limit, the heal limit (pct0) likewise; the first
 * spell slot (zdj0) opens xzjn, the spells of his that fight, and a long press on one (rbst) puts it in the slot; the
 * save (bt0: robotSave) keeps them, which robotConfig, asked again, answers: the panel opened again shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoHuntLimitsJobTest {
	@Test
	public void aLimitSetWithTheSliderAndASpellChosenAreSaved() throws Exception {
		CombatSteps.enterAs("hero26l");
		tap("risk", "jnbt"); // Thunder Palm learned: a spell that fights
		tap("jnui", Integer.toString(CombatSteps.spellSlot("SpellTemplate-1001")));
		tap("jnui", "xxbt");
		until(() -> SpellBar.getInstance().getItemName("SpellTemplate-1001") != null);
		tap("jnui", "gbbt");
		openSettings();
		String before = text("pct2");
		tap("gjiui", "pct2");
		tap("sdhd", "gaug");
		String limit = text("pct2");
		assertNotEquals(before, limit);
		tap("sdhd", "cgaug");
		assertFalse(ParkerGame.findScene("sdhd").isVisible());
		String heal = text("pct0"); // the heal limit's slider opens by its button too
		tap("gjiui", "pct0");
		tap("sdhd", "gaug");
		String healLimit = text("pct0");
		assertNotEquals(heal, healLimit);
		tap("sdhd", "cgaug");

		tap("gjiui", "zdj0");
		Widget spell = LoginSteps.firstRow("xzjn", "jnlt");
		assertEquals("Thunder Palm", spell.getListener().getString("name"));
		longPress(spell);
		assertFalse(ParkerGame.findScene("xzjn").isVisible());
		assertTrue(await("gjiui").findByName("zdj0").findByName("icon").isVisible());

		tap("gjiui", "bt0");
		until(() -> {
			synchronized (GameLauncher.server) {
				return ((Map<?, ?>) CombatSteps.field(standInPlayer(), "robot")).containsKey("hpLimit");
			}
		});
		synchronized (GameLauncher.server) {
			Map<?, ?> saved = (Map<?, ?>) CombatSteps.field(standInPlayer(), "robot");
			assertEquals(limit, saved.get("hpLimit").toString());
			assertEquals(healLimit, saved.get("healHpLimit").toString());
			assertEquals(SpellBar.getInstance().getItemName("SpellTemplate-1001"), ((List<?>) saved.get("fightSpells")).get(0)); // his palm
		}
		until(() -> AutoHuntSettings.getInstance().configHpLimit() == Integer.parseInt(limit)); // robotConfig asked again
		tap("gjiui", "gjgb"); // closed, the HUD answers a finger again (the long press gave the focus back): both shown again
		openSettings();
		assertEquals(limit, text("pct2"));
		assertTrue(await("gjiui").findByName("zdj0").findByName("icon").isVisible());
	}

	private static void openSettings() throws Exception {
		tap("risk", "sysmenu");
		tap("syszm", "gjbt");
		await("gjiui");
	}

	private static String text(String pct) throws Exception {
		return ((TextLabel) await("gjiui").findByName(pct).findByName("text")).getText();
	}

	/** A finger held on the widget (a spell row runs its enter script on a long press). */
	static void longPress(Widget w) throws Exception {
		int x = w.getAbsoluteX() + w.getWidth() / 2, y = w.getAbsoluteY() + w.getHeight() / 2;
		ParkerGame.getInstance().touchDown(x, y, 0, 0);
		turn(50);
		ParkerGame.getInstance().longPress(x, y);
		turn(100);
	}

	/** The stand-in's player in the world (the only one). */
	private static Object standInPlayer() throws Exception {
		for (Object s : (Iterable<?>) CombatSteps.field(GameLauncher.server, "online"))
			return CombatSteps.field(s, "player");
		return null;
	}
}
