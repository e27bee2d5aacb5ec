package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, the teleport to a place (TaskManager.startTeleport): the world map row's teleport button asks the server
 * for the free teleports left (getFreeTeleLeft), the confirmation trnasalert shows them, its first button sends tele
 * and the player lands by the gate with no notice left open (the elder answers a tap); the next confirmation shows
 * one teleport less.
 */
@RunWith(RobolectricTestRunner.class)
public class TeleportJobTest {
	/** The world map's place of the gate, its teleport button: the confirmation, once it shows left free teleports. */
	static String teleportToGate(int left) throws Exception {
		return teleportTo("Valley", " + " + left + "(");
	}

	/** The same for the row whose name starts with place, once the confirmation shows the text. */
	static String teleportTo(String place, String shown) throws Exception {
		tap("risk", "dtbt");
		Widget row = ((FlowContainer) await("sjdt").findByName("npcst")).getFirstChild();
		while (!String.valueOf(row.getListener().getValue("name")).startsWith(place))
			row = row.next;
		tap(row.findByName("chuan"));
		TextLabel text = (TextLabel) await("trnasalert").findByName("mess");
		for (int i = 0; i < 50 && !text.getText().contains(shown); i++)
			turn(100);
		return text.getText();
	}

	/** The confirmation's first button (freeTeleok, superMnTeleok): he lands on the cell col,row; the world map closes. */
	static void teleport(int col, int row) throws Exception {
		MapScene before = MapScene.instance;
		tap(((FlowContainer) await("trnasalert").findByName("meli")).getFirstChild());
		for (int i = 0; i < 100 && MapScene.instance == before; i++)
			turn(100);
		assertEquals(col + "," + row, PlayerUnit.mainPlayer.getNode().tileX + "," + PlayerUnit.mainPlayer.getNode().tileY);
		tap("sjdt", "dtclose");
	}

	@Test
	public void teleportsToTheGate() throws Exception {
		MapSteps.enterWorld("porter19");
		MapScene before = MapScene.instance;

		assertTrue(teleportToGate(3).contains(" + 3(")); // 3 free teleports
		Widget ok = ((FlowContainer) await("trnasalert").findByName("meli")).getFirstChild();
		tap(ok); // freeTeleok
		for (int i = 0; i < 100 && MapScene.instance == before; i++)
			turn(100);
		assertNotSame(before, MapScene.instance);
		assertEquals("000001", RiskSceneController.getInstance().getSceneId());
		assertEquals("15,7", PlayerUnit.mainPlayer.getNode().tileX + "," + PlayerUnit.mainPlayer.getNode().tileY);
		CombatSteps.awaitMonster("Bone King"); // the town's monsters are there again

		assertNull(ParkerGame.findScene("alert")); // no notice is left behind the confirmation
		tap("sjdt", "dtclose"); // closes the world map of the map left
		LoginSteps.until(() -> MapScene.instance.npcs.size() == 1);
		MapSteps.touchCell(10, 5); // west, till the elder (7,3) shows on the screen that follows him
		MapSteps.awaitCell(PlayerUnit.mainPlayer, 10, 5);
		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0));
		await("diabox4"); // the elder's dialogue
		assertTrue(teleportToGate(2).contains(" + 2("));
		teleport(15, 7);
		assertTrue(teleportTo("Elder", " + 1(").contains(" + 1(")); // the elder's row (dtcs): by him
		teleport(10, 3);
		String paid = teleportTo("Valley", "5 Ingots");
		assertTrue(paid, paid.contains("Teleport for <sp ct=\"yellow\">5 Ingots")); // none free: paid
		teleport(15, 7);
		LoginSteps.until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 45);
	}
}
