package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.Monster;
import com.game.actor.Npc;
import com.game.quest.Quest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21: on entering, the player's quests arrive (questAccepted, questAvailable); the elder's quest is accepted through
 * his dialogue (rctk) and kept as the player's; once accepted, the elder no longer offers it and it is no longer one to
 * accept: the quest panel tkui (HUD rwbt) lists it once; its give-up button (fqrw: questDiscard) stays disabled below level 10.
 * Its objective, the Wild Boar, killed by the player brings it to status 2 (questUpdate); one killed before the quest
 * was accepted does not count, and comes back a while after its death.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestJobTest {
	@Test
	public void acceptTheEldersQuest() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("quester01");
		TaskManager tasks = TaskManager.getInstance();
		LoginSteps.until(() -> tasks.getSecondaryQuests().size() == 2 && MapScene.instance.npcs.size() == 1);
		assertEquals("Quest-1", ((Quest) tasks.getSecondaryQuests().get(0)).getQuestId());
		assertEquals(10, ((Quest) tasks.getSecondaryQuests().get(0)).getStatus());
		assertTrue(tasks.getActiveQuests().isEmpty());
		Monster first = CombatSteps.awaitMonster("Wild Boar"); // killed before the quest is accepted
		WorldSteps.tapActor(first);
		LoginSteps.until(() -> !MapScene.instance.getMonsters().contains(first));

		Npc elder = (Npc) MapScene.instance.npcs.get(0);
		WorldSteps.tapActor(elder);
		tap("diabox4", "answer1");
		assertEquals("I will hunt the Wild Boar.", WorldSteps.text("tkdl", "answer"));
		assertTrue(await("tkdl").findByName("jsrw").isVisible());
		assertTrue(await("tkdl").findByName("rdbg").isVisible()); // its rewards
		assertTrue(WorldSteps.text("tkdl", "reward").startsWith("EXP +50"));
		tap("tkdl", "jsrw");
		LoginSteps.until(() -> "Thank you. Come back when it is done.".equals(WorldSteps.text("tkdl", "dial")));
		assertEquals(1, tasks.getActiveQuests().size());
		Quest quest = (Quest) tasks.getActiveQuests().get(0);
		assertEquals("Quest-1", quest.getQuestId());
		assertEquals(1, quest.getStatus());
		assertEquals("trunk", quest.getType());

		WorldSteps.tapActor(elder);
		tap("diabox4", "answer1");
		LoginSteps.until(() -> "The road east is watched by wolves. Keep to the path.".equals(WorldSteps.text("tkdl", "dial")));
		assertFalse(await("tkdl").findByName("jsrw").isVisible());
		assertFalse(await("tkdl").findByName("answer").isVisible());
		tap("tkdl", "leave");

		tap("risk", "rwbt");
		Widget list = await("tkui").findByName("tklt");
		assertNotNull(list.findByName("trunk"));
		assertEquals(1, LoginSteps.rows("tkui", "tklt").stream() // listed once, no longer also as one to accept
				.filter(row -> "Quest-1".equals(((Quest) row.getListener()).getQuestId())).count());
		assertTrue(WorldSteps.text("tkui", "title").endsWith("Hunt the Wild Boar"));
		assertEquals("Hunt the Wild Boar on the road east.", LoginSteps.label("tkui", "info"));
		TextItem giveUp = (TextItem) await("tkui").findByName("fqrw");
		assertTrue(giveUp.isVisible());
		assertFalse(giveUp.isActive()); // a newcomer (below level 10) cannot give up a quest

		tap("tkui", "branch"); // a finger on the second quest, the herb one still to accept
		assertEquals("Pick a herb in the field.", LoginSteps.label("tkui", "info"));
		tap("tkui", "trunk"); // and on the first, the boar
		assertEquals("Hunt the Wild Boar on the road east.", LoginSteps.label("tkui", "info"));
		tap("tkui", "close"); // the map shows again, where the boar stands

		Monster boar = CombatSteps.awaitMonster("Wild Boar"); // back after its death
		WorldSteps.tapActor(boar);
		LoginSteps.until(() -> quest.getStatus() == 2);
	}
}
