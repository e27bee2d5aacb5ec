package com.game.login;

import static com.game.login.LoginSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 24: the new role attacks the Demon Ape, which kills him with its blows back (die): the death window names the
 * killer and his free revives (getFreeReviveLeft); "revive here" (revive) stands him up with full hp where he fell,
 * counted among his revives (reviveTime, which the next death's text shows from level 11).
 */
@RunWith(RobolectricTestRunner.class)
public class DeathJobTest {
	@Test
	public void killedByAMonsterAndRevivedWhereHeFell() throws Exception {
		CombatSteps.enterAs("hero24");
		WorldSteps.tapActor(CombatSteps.awaitMonster("Demon Ape"));
		await("Revive");
		// the reply sets freeReviveLeft, then the window's text (on the packet listener's thread)
		until(() -> PlayerUnit.mainPlayer.getInt2("freeReviveLeft") == 1 && label("Revive", "fhtx") != null);
		String text = label("Revive", "fhtx");
		assertTrue(text, text.contains("You were killed by Demon Ape") && text.endsWith("You can revive for free."));
		assertEquals(0, PlayerUnit.mainPlayer.getHp());
		int tileX = PlayerUnit.mainPlayer.getNode().tileX, tileY = PlayerUnit.mainPlayer.getNode().tileY;

		tap("Revive", "fhyd");
		until(() -> ParkerGame.findScene("Revive") == null);
		assertEquals(100, PlayerUnit.mainPlayer.getHp());
		assertEquals(tileX, PlayerUnit.mainPlayer.getNode().tileX);
		assertEquals(tileY, PlayerUnit.mainPlayer.getNode().tileY);
		assertEquals(1, PlayerUnit.mainPlayer.getIntOrDefault("reviveTime")); // his revives so far, that a death text counts
	}
}
