package com.game.login;

import static com.game.login.LoginSteps.until;
import static org.junit.Assert.*;

import com.game.actor.Monster;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 23's check: the Demon Ape stands three cells away, beyond the attack spell's range (rangeMax 2): a tap on it
 * first walks the role up to it, and only then does his first blow land.
 */
@RunWith(RobolectricTestRunner.class)
public class AttackChecksTest {
	@Test
	public void aMonsterOutOfRangeIsWalkedUpToFirst() throws Exception {
		CombatSteps.enterAs("hero23b");
		Monster ape = CombatSteps.awaitMonster("Demon Ape");
		PlayerUnit player = PlayerUnit.mainPlayer;
		assertEquals(3, player.getNode().tileY - ape.getNode().tileY);
		WorldSteps.tapActor(ape);
		until(() -> ape.getHp() < 5000);
		assertTrue(player.getNode().tileY - ape.getNode().tileY < 3);
	}
}
