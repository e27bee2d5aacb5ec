package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.MapScene;
import com.game.actor.Npc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20: the elder stands on the map at his board point; a tap on him walks the player there and opens his dialogue
 * (conversation), an option leads to the next one; the shop option ends the talk.
 */
@RunWith(RobolectricTestRunner.class)
public class NpcDialogJobTest {
	@Test
	public void talkToTheElder() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("talker01");
		LoginSteps.until(() -> MapScene.instance != null && MapScene.instance.npcs.size() == 1);
		Npc elder = (Npc) MapScene.instance.npcs.get(0);
		assertEquals("Elder Wen", elder.getName());
		assertEquals(7, elder.getNode().tileX);

		WorldSteps.tapActor(elder);
		await("diabox4");
		assertEquals("Welcome to the village, traveller.", WorldSteps.text("diabox4", "dial"));
		assertEquals("Tell me about the road.", WorldSteps.text("diabox4", "answer1"));
		assertEquals("Elder Wen(Village elder)", WorldSteps.text("diabox4", "title"));

		tap("diabox4", "answer2");
		await("tkdl");
		assertEquals("Have a look at my wares.", WorldSteps.text("tkdl", "dial"));
		assertNull(ParkerGame.findScene("diabox4"));
		tap("tkdl", "leave"); // a dialogue without options ends the talk
		assertNull(ParkerGame.findScene("tkdl"));

		WorldSteps.tapActor(elder);
		tap("diabox4", "answer1");
		LoginSteps.until(() -> "The road east is watched by wolves. Keep to the path.".equals(WorldSteps.text("tkdl", "dial")));
	}
}
