package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.PaddedWidget;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 27's check: Golden Bell costs 5000 copper, the new role has 1000: the panel says so and asks nothing; the button,
 * disabled for it, learns Thunder Palm when the palm is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class SpellChecksTest {
	@Test
	public void tooLittleMoneyToLearn() throws Exception {
		CombatSteps.enterAs("hero27b");
		tap("risk", "jnbt");
		tap("jnui", Integer.toString(CombatSteps.spellSlot("SpellTemplate-1014")));
		assertFalse(((PaddedWidget) await("jnui").findByName("xxbt")).isFocusable());
		tap("jnui", "xxbt"); // a finger on the disabled button learns nothing
		turn(500);
		assertNull(SpellBar.getInstance().getItemName("SpellTemplate-1014"));
		assertEquals(1000, PlayerUnit.mainPlayer.getMoney());
		tap("jnui", Integer.toString(CombatSteps.spellSlot("SpellTemplate-1001"))); // Thunder Palm: the button takes a finger again
		assertTrue(((PaddedWidget) await("jnui").findByName("xxbt")).isFocusable());
		tap("jnui", "xxbt");
		LoginSteps.until(() -> SpellBar.getInstance().getItemName("SpellTemplate-1001") != null);
	}
}
