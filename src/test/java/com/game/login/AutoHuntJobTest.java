package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.AutoPlayer;
import com.game.actor.MapScene;
import com.game.actor.Monster;
import com.game.actor.PlayerUnit;
import com.game.shuangxiu.GameLauncher;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26: from the system menu the new role opens the auto-hunt settings (gjiui, filled from his robotConfig), restores
 * the defaults, saves them (robotSave); hurt by the boar below hpLimit, he walks off and the recovery cast heals him;
 * then he starts the hunt: the auto-player attacks the nearest monster, the Wild Boar,
 * kills it and picks up its loot.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoHuntJobTest {
	@Test
	public void settingsSavedAndTheHuntKillsTheNearestMonster() throws Exception {
		CombatSteps.enterAs("hero26");
		Monster boar = CombatSteps.awaitMonster("Wild Boar");
		tap("risk", "jnbt"); // Healing Dew learned: a heal spell
		tap("jnui", Integer.toString(CombatSteps.spellSlot("SpellTemplate-1002")));
		tap("jnui", "xxbt");
		until(() -> SpellBar.getInstance().getItemName("SpellTemplate-1002") != null);
		tap("jnui", "gbbt");
		tap("risk", "sysmenu");
		tap("syszm", "gjbt");
		await("gjiui");
		tap("gjiui", "bt1");
		tap("gjiui", "zdj12"); // the heal slot lists it; a long press puts it there
		Widget heal = LoginSteps.firstRow("xzjn", "jnlt");
		assertEquals("Healing Dew", heal.getListener().getString("name"));
		AutoHuntLimitsJobTest.longPress(heal);
		assertTrue(await("gjiui").findByName("zdj12").findByName("icon").isVisible());
		tap("gjiui", "bt0");
		until(() -> {
			synchronized (GameLauncher.server) {
				return ((Map<?, ?>) CombatSteps.field(standInPlayer(), "robot")).get("sceneTag") != null;
			}
		});
		tap("gjiui", "gjgb"); // closed; hurt by the boar, he walks off: below hpLimit the recovery cast (the Attack at himself) heals him
		WorldSteps.tapActor(boar);
		until(() -> PlayerUnit.mainPlayer.getHpPercent() < 90);
		MapSteps.tapCell(6, 10);
		MapSteps.awaitCell(PlayerUnit.mainPlayer, 6, 10);
		until(() -> PlayerUnit.mainPlayer.getHpPercent() >= 90);
		tap("risk", "sysmenu");
		tap("syszm", "gjbt");
		tap("gjiui", "bt2");
		assertNull(ParkerGame.findScene("gjiui"));
		assertEquals(1, AutoPlayer.getInstance().getMode());
		until(() -> !MapScene.instance.getMonsters().contains(boar));
		until(() -> CooldownArc.getInstance().countItem("itemTemplate-201") == 1);
		until(() -> { // hurt below the heal limit, he cast it at himself: its cooldown runs at the stand-in
			synchronized (GameLauncher.server) {
				for (Object spell : (Iterable<?>) CombatSteps.field(standInPlayer(), "spells"))
					if ("SpellTemplate-1002".equals(((Map<?, ?>) spell).get("spellId")))
						return ((Number) ((Map<?, ?>) spell).get("cdDate")).longValue() > 0;
			}
			return false;
		});
	}

	/** The stand-in's player in the world (the only one). */
	private static Object standInPlayer() throws Exception {
		for (Object s : (Iterable<?>) CombatSteps.field(GameLauncher.server, "online"))
			return CombatSteps.field(s, "player");
		return null;
	}
}
