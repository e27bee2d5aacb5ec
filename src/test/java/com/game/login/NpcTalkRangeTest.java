package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;
import com.game.util.GameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20, a check: the talk with a tapped NPC starts only once the walk has brought the player within 80 px of him. */
@RunWith(RobolectricTestRunner.class)
public class NpcTalkRangeTest {
	@Test
	public void talkWaitsForTheWalk() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("walker20");
		LoginSteps.until(() -> MapScene.instance != null && MapScene.instance.npcs.size() == 1);
		Npc elder = (Npc) MapScene.instance.npcs.get(0);
		PlayerUnit me = PlayerUnit.mainPlayer;
		assertTrue(distance(me, elder) > 80);

		WorldSteps.tapActor(elder);
		boolean walked = false;
		for (long end = System.currentTimeMillis() + 30000; ParkerGame.findScene("diabox4") == null; turn(20)) {
			assertTrue(System.currentTimeMillis() < end);
			walked |= distance(me, elder) > 80 && me.isMoving();
		}
		assertTrue(walked); // he was on his way while no dialogue showed
		assertTrue(distance(me, elder) <= 80);
	}

	private static int distance(PlayerUnit me, Npc npc) {
		return (int) GameUtils.distance(me.getPosX(), me.getPosY(), npc.getPosX(), npc.getPosY());
	}
}
