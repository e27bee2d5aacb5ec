package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.ProgressBar;
import com.game.actor.AutoPlayer;
import com.game.actor.CollectEffect;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;
import com.game.quest.Quest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26, gathering: the map's herb stands at its board point (mapTemplate collects, collections record); the elder's
 * herb quest (a gather objective on it) is accepted through his dialogue after the boar's; a tap on the herb walks the player there, who
 * gathers it (gatherStart): the HUD's gatherBar runs (operateStart) until operateStop, the Herb is in the bag and the
 * quest's objective is done (questUpdate), which ends the gathering. The elder then offers to hand it in: his tjrw
 * ends it, it leaves the player's quests and its exp and money are paid; before, the quest panel's tjrw for the done quest
 * walks him to the elder.
 */
@RunWith(RobolectricTestRunner.class)
public class GatherJobTest {
	@Test
	public void gatherTheElderHerb() throws Exception {
		CombatSteps.enterAs("gatherer01");
		LoginSteps.until(() -> MapScene.instance.npcs.size() == 1 && MapScene.instance.getCollections().size() == 1);
		CollectEffect herb = (CollectEffect) MapScene.instance.getCollections().get(0);
		assertEquals("collect01", herb.getCollectId());
		assertEquals(2, herb.getNode().tileX);
		assertEquals(5, herb.getNode().tileY);

		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0));
		tap("diabox4", "answer1");
		tap("tkdl", "jsrw"); // the boar first
		LoginSteps.until(() -> "Do you need anything else?".equals(WorldSteps.text("tkdl", "answer")));
		tap("tkdl", "answer");
		LoginSteps.until(() -> "I will pick a herb.".equals(WorldSteps.text("tkdl", "answer")));
		tap("tkdl", "jsrw");
		TaskManager tasks = TaskManager.getInstance();
		LoginSteps.until(() -> tasks.getActiveQuests().size() == 2);
		Quest quest = (Quest) tasks.getActiveQuests().get(1);
		assertEquals("Quest-2", quest.getQuestId());
		assertEquals(1, quest.getStatus());

		WorldSteps.tapActor(herb);
		ProgressBar bar = RiskSceneController.getInstance().gatherBar;
		LoginSteps.until(() -> bar.isVisible());
		assertEquals("collect01", AutoPlayer.getInstance().getGatherKey());
		// questUpdate sets the status before it ends the gathering, on the reader's thread: wait for both
		LoginSteps.until(() -> BagSteps.item("itemTemplate-202") != null && quest.getStatus() == 2
				&& AutoPlayer.getInstance().getGatherKey() == null);
		tap("risk", "bagbt"); // a finger on the herb in the bag shows its detail
		BagSteps.tapCell(BagSteps.item("itemTemplate-202"));
		assertTrue(WorldSteps.text("itmsg2", "name").contains("Herb"));
		tap("itmsg2", "close");
		tap("jsui", "crole");
		assertFalse(bar.isVisible());

		Npc elder = (Npc) MapScene.instance.npcs.get(0); // the quest panel's tjrw for the done quest: he walks to the elder (objectPath)
		tap("risk", "rwbt");
		tap("tkui", "branch");
		tap("tkui", "tjrw");
		LoginSteps.until(() -> AutoPlayer.getInstance().getMode() == -1 && Math.abs(PlayerUnit.mainPlayer.getNode().tileX - elder.getNode().tileX) <= 1
				&& Math.abs(PlayerUnit.mainPlayer.getNode().tileY - elder.getNode().tileY) <= 1);
		tap("tkui", "close");

		long exp = PlayerUnit.mainPlayer.getLong("exp"), money = PlayerUnit.mainPlayer.getMoney();
		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0));
		tap("tkdl", "tjrw"); // hand the herb in
		LoginSteps.until(() -> !tasks.getActiveQuests().contains(quest) && PlayerUnit.mainPlayer.getMoney() == money + 50);
		assertEquals(exp + 30, PlayerUnit.mainPlayer.getLong("exp"));
	}
}
