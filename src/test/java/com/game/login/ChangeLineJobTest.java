/*
 * Creates a role on the first server, opens the change-line panel from the HUD and taps its second
 * row, then waits for a new map scene. It checks that the player's gameId went from 1 to 2 and
 * that the actor manager still finds the same player object by its id.
 */
package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: in the game, the change-line panel gamechg lists the server's lines; btnchgsvr moves the player to one. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLineJobTest {
	@Test
	public void playerMovesToTheLineChosen() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("liner01");
		assertEquals(1, PlayerUnit.mainPlayer.getInt("gameId"));
		MapScene first = MapScene.instance;

		tap("risk", "linebt");
		Widget row = ((FlowContainer) await("gamechg").findByName("gmlst")).getFirstChild();
		assertNotNull(row.next.next); // lines 1, 2 and 3
		tap(row.next); // line 2
		// A replaced MapScene.instance marks the arrival on the new line; at most 100 turns of 100
		// are waited.
		for (int i = 0; i < 100 && MapScene.instance == first; i++)
			turn(100);
		assertEquals(2, PlayerUnit.mainPlayer.getInt("gameId"));
		// The main player survives the move as the same object rather than a copy.
		assertSame(PlayerUnit.mainPlayer, com.game.actor.ActorManager.getInstance().findById(PlayerUnit.mainPlayer.getGId()));
	}
}
