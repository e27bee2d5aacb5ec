package com.game.login;

import static com.game.login.LoginSteps.until;

import com.game.actor.MapScene;
import com.game.actor.Monster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25: the Wild Boar that the new role kills drops a bag (posAppear of a GameBag -> dropLoot, an ItemRollTask on the
 * map) next to him, and the task takes everything in it (getAll): the Boar Hide is in his bag (itemCreated), the bag is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class LootJobTest {
	@Test
	public void theKilledMonstersBagGoesIntoHisBag() throws Exception {
		CombatSteps.enterAs("hero25");
		Monster boar = CombatSteps.awaitMonster("Wild Boar");
		WorldSteps.tapActor(boar);
		until(() -> CooldownArc.getInstance().countItem("itemTemplate-201") == 1);
		until(() -> MapScene.instance.boardTriggers.isEmpty());
	}
}
