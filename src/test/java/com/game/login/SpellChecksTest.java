package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.PaddedWidget;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 27's check: Golden Bell costs 5000 copper, the new role has 1000: the panel says so and asks nothing. */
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
	}
}
