package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.actor.Monster;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 27: on the spell panel (HUD jnbt) the new role learns Thunder Palm (learnSpell: 100 copper, spellCreated), which
 * SpellBar puts on the first free shortcut (delShortcut, addShortcut); he upgrades it (upgradeSpell: 200 copper,
 * spellChanged); with its shortcut selected he casts it on the Demon Ape: that slot's cooldown ring starts and the ape
 * is numbed (its effect, castedEffect). At level 5 (the stand-in's game.server.level) the same button takes it to its last
 * level, 3 (upgradeReq's second row: 400 copper).
 */
@RunWith(RobolectricTestRunner.class)
public class SpellJobTest {
	@Test
	public void learnUpgradeAndCastFromTheShortcutBar() throws Exception {
		System.setProperty("game.server.level", "5"); // upgradeReq's second row asks ownerLevel 5
		try {
			CombatSteps.enterAs("hero27");
		} finally {
			System.clearProperty("game.server.level");
		}
		SpellBar bar = SpellBar.getInstance();
		tap("risk", "jnbt");
		tap("jnui", Integer.toString(CombatSteps.spellSlot("SpellTemplate-1001")));
		tap("jnui", "xxbt");
		until(() -> bar.getItemName("SpellTemplate-1001") != null);
		until(() -> PlayerUnit.mainPlayer.getMoney() == 900);
		String palm = bar.getItemName("SpellTemplate-1001");
		until(() -> bar.getSpellKey(palm) != null && ((java.util.Vector<?>) CombatSteps.field(bar, "shortcutKeys")).contains(palm));

		tap("jnui", "xxbt");
		until(() -> bar.getLevel("SpellTemplate-1001") == 2);
		assertEquals(700, PlayerUnit.mainPlayer.getMoney());
		tap("jnui", "xxbt");
		until(() -> bar.getLevel("SpellTemplate-1001") == 3); // its last level
		assertEquals(300, PlayerUnit.mainPlayer.getMoney());
		tap("jnui", "gbbt"); // closed: it lay over the map where the ape stands

		tap("risk", "rkb1"); // the first free shortcut slot
		assertEquals(palm, bar.getSelectedShortcut());
		assertTrue(await("risk").findByName("1").findByName("bkio").isVisible()); // the slot's highlight
		Monster ape = CombatSteps.awaitMonster("Demon Ape");
		WorldSteps.tapActor(ape);
		until(() -> (Long) CombatSteps.field(CombatSteps.field(bar, "cooldownEnd"), 1) > System.currentTimeMillis() + 2000);
		assertTrue(await("risk").findByName("1").findByName("cdro").isVisible()); // its ring, for the 8 s of its cooldown
		assertFalse(bar.isSpellAvailable(palm));
		until(() -> ((java.util.Map<?, ?>) CombatSteps.field(ape, "effectNodes")).size() == 1); // numbed (castedEffect)
		assertEquals(30, (int) ape.getDouble("speed"));
	}
}
