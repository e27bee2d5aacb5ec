package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.Npc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41, the double-experience team instance: the elder's 'We would train together.' (buttonOpen {button: doubleExp})
 * opens hdjy, all day open, its first instance entered and the second (level 30) locked; enter with no team makes one
 * (createTeam), then the instance is entered (createInstance) with its panel fbjs, whose fbtc leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamInstanceJobTest {
	@Test
	public void enterTheDoubleExpInstanceAndLeave() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("trainer33");
		LoginSteps.until(() -> MapScene.instance.npcs.size() == 1);
		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0));
		tap("diabox4", "answer3"); // I wish to marry.
		LoginSteps.tapRow(LoginSteps.rows("alert", "meli").get(1)); // its team dialog cancelled
		assertEquals("We would train together.", WorldSteps.text("diabox2", "answer2"));
		tap("diabox2", "answer2");

		Widget panel = await("hdjy");
		LoginSteps.until(() -> "All day".equals(LoginSteps.label("hdjy", "triggerTime")));
		LoginSteps.until(() -> "0/2".equals(LoginSteps.label("hdjy", "count")));
		assertTrue(panel.findByName("lock1").isVisible()); // Double Exp II: level 30
		assertFalse(panel.findByName("entbt1").isVisible());
		tap("hdjy", "entbt0");
		LoginSteps.until(() -> MarriageManager.inInstance && "000002".equals(RiskSceneController.getInstance().getSceneId()));
		assertEquals("Instance-071001", MarriageManager.instanceId);
		assertNotNull(TaskManager.getInstance().getTeam()); // the team made for it
		await("fbjs");

		tap("fbjs", "fbtc");
		LoginSteps.until(() -> !MarriageManager.inInstance && "000001".equals(RiskSceneController.getInstance().getSceneId()));
		LoginSteps.until(() -> ParkerGame.findScene("fbjs") == null);
	}
}
