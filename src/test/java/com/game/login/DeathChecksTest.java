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
 * Job 24's checks: killed a second time, the role has no free revive left: "revive here" is refused with the server's
 * reason; "revive in town" (teleRevive) stands him up on the map's spawn cell with full hp.
 */
@RunWith(RobolectricTestRunner.class)
public class DeathChecksTest {
	@Test
	public void noFreeReviveLeftThenRevivedInTown() throws Exception {
		CombatSteps.enterAs("hero24b");
		for (int death = 1; death <= 2; death++) {
			WorldSteps.tapActor(CombatSteps.awaitMonster("Demon Ape"));
			await("Revive");
			final int left = 2 - death;
			until(() -> PlayerUnit.mainPlayer.getInt2("freeReviveLeft") == left);
			tap("Revive", "fhyd");
			if (death == 1)
				until(() -> ParkerGame.findScene("Revive") == null);
		}
		until(() -> "No free revive left.".equals(lastToast()));
		assertNotNull(ParkerGame.findScene("Revive"));
		assertEquals(0, PlayerUnit.mainPlayer.getHp());

		tap("Revive", "fhhc");
		until(() -> ParkerGame.findScene("Revive") == null && PlayerUnit.mainPlayer.getHp() == 100);
		until(() -> PlayerUnit.mainPlayer.getNode().tileX == 4 && PlayerUnit.mainPlayer.getNode().tileY == 7);
	}
}
