package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.game.actor.MapScene;
import com.game.actor.Monster;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25 in a team: the player and the one he invited (tmfm) are a team; the Wild Boar he kills drops a bag for both,
 * and his loot task asks for its items one by one (rollItem): the Boar Hide is his, the bag is gone, the other has none.
 */
@RunWith(RobolectricTestRunner.class)
public class LootTeamTest {
	@Test
	public void aTeamsBagIsRolledFor() throws Exception {
		CombatSteps.enterAs("hero25c");
		String me = PlayerUnit.mainPlayer.getGId();
		Monster boar = CombatSteps.awaitMonster("Wild Boar");
		try (OtherPlayer bob = new OtherPlayer("Bob25c")) {
			until(() -> MapScene.instance.players.size() == 2);
			tap("risk", "tmbt");
			tap("tmfm", "nplay");
			tap(((FlowContainer) await("tmfm").findByName("nplt")).getFirstChild()); // invite him
			assertNotNull(bob.await("inviteTeam", me));
			bob.send("applyTeam", bob.avatarId, "{\"target\":\"" + me + "\"}");
			until(() -> TaskManager.getInstance().getTeam() != null && TaskManager.getInstance().getTeam().getMemberCount() == 2);
			await("tmfm").removeFromParent();

			WorldSteps.tapActor(boar);
			until(() -> CooldownArc.getInstance().countItem("itemTemplate-201") == 1);
			until(() -> MapScene.instance.boardTriggers.isEmpty());
			assertNull(bob.bagItem("itemTemplate-201"));
		}
	}
}
