package com.game.login;

import static com.game.login.MapSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.ActorManager;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, the teleporter: a tap on the map's teleport door walks the player there and operates it; the server's
 * teleportOpen lists its places in teleopen; the row of the valley takes him to map 000002 (teleporter).
 */
@RunWith(RobolectricTestRunner.class)
public class TeleporterJobTest {
	@Test
	public void doorTakesThePlayerToThePlaceChosen() throws Exception {
		MapSteps.enterWorld("door19");
		for (int i = 0; i < 50 && ActorManager.getInstance().findById("GameDoor-1") == null; i++)
			turn(100);
		MapScene town = MapScene.instance;

		tapCell(4, 12); // the door
		Widget row = ((FlowContainer) await("teleopen").findByName("teleList")).getFirstChild();
		assertEquals("Valley", row.getListener().getValue("name"));
		assertNotNull(row.next); // and the town
		tap(row); // btnteler
		for (int i = 0; i < 100 && MapScene.instance == town; i++)
			turn(100);
		assertEquals("000002", RiskSceneController.getInstance().getSceneId());
		assertEquals("10,12", PlayerUnit.mainPlayer.getNode().tileX + "," + PlayerUnit.mainPlayer.getNode().tileY);
		assertNull(com.cyvetra.engine.core.ParkerGame.findScene("teleopen"));
	}
}
