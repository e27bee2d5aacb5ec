package com.game.login;

import static com.game.login.LoginSteps.until;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.MapScene;
import com.game.actor.Monster;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 23: a tap on a monster that the stand-in placed next to the new role: he attacks it with his attack spell
 * (castSpell), its hp drops with each blow the stand-in works out, it dies and his experience takes him to level 2.
 */
@RunWith(RobolectricTestRunner.class)
public class AttackJobTest {
	@Test
	public void tapOnAMonsterFightsItToDeath() throws Exception {
		CombatSteps.enterAs("hero23");
		Monster boar = CombatSteps.awaitMonster("Wild Boar");
		assertEquals(100, boar.getHp());
		WorldSteps.tapActor(boar);
		until(() -> boar.getHp() < 100);
		assertEquals(72, boar.getHp()); // 20 (the spell) + 10 (level 1's attack) - 2 (its defense)
		RiskSceneController hud = RiskSceneController.getInstance(); // the boar's panels: its hp
		until(() -> hud.targetPanel.isVisible() && hud.targetPanel.getListener() == boar && hud.targetInfoPanel.isVisible());
		assertEquals("72", ((TextLabel) hud.targetInfoPanel.findByName("hp")).getText());
		until(() -> !MapScene.instance.getMonsters().contains(boar));
		until(() -> PlayerUnit.mainPlayer.getLevel() == 2);
		assertEquals(130, PlayerUnit.mainPlayer.getHpMax());
	}
}
