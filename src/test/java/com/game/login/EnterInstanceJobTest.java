package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.core.Strings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41, entering an instance: in the activity panel hdui the Evil Door (an all-day instance group) and cyhd open its
 * instances (cgmui, with the day's entries 0/3); the instance taken (createInstance) puts the player on the instance's
 * map (000002's board) with its panel xgjs, and the activity panel then counts the entry (1/3); xgjs's fbtc
 * (exitInstance) takes him back to town. The HUD's jsbt hides the instance's panel (its label then says Show) and
 * shows it again.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterInstanceJobTest {
	@Test
	public void enterTheEvilDoorAndLeave() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("delver11");

		tap("risk", "hdbt");
		tap(LoginSteps.rows("hdui", "guidlt").get(0)); // the Evil Door
		tap("hdui", "cyhd");
		assertEquals("0/3", ((TextLabel) await("cgmui").findByName("times")).getText());
		tap(LoginSteps.firstRow("cgmui", "xglt"));

		LoginSteps.until(() -> MarriageManager.inInstance && "000002".equals(RiskSceneController.getInstance().getSceneId()));
		assertEquals("Evil Door I", ((TextLabel) await("xgjs").findByName("name")).getText());
		assertTrue(await("risk").findByName("jsbt").isVisible());
		assertEquals(Strings.get("STR_INSTANCE_NO_JS"), LoginSteps.label("risk", "btna")); // jsbt says what a press does
		tap("xgjs", "gjbt"); // the auto-hunt, on since he came in, stops
		LoginSteps.until(() -> Strings.get("STR_KSGJ").equals(LoginSteps.label("xgjs", "btna")));

		tap("hdui", "clshd");
		tap("risk", "hdbt");
		LoginSteps.until(() -> (Strings.get("STR_WCD") + "1/3").equals(process(LoginSteps.rows("hdui", "guidlt"))));
		tap("hdui", "clshd");
		tap("risk", "jsbt"); // Hide
		LoginSteps.until(() -> !ParkerGame.findScene("xgjs").isVisible());
		assertEquals(Strings.get("STR_INSTANCE_SHOW_JS"), LoginSteps.label("risk", "btna"));
		tap("risk", "jsbt"); // Show
		LoginSteps.until(() -> ParkerGame.findScene("xgjs").isVisible());

		tap("xgjs", "fbtc");
		LoginSteps.until(() -> !MarriageManager.inInstance && "000001".equals(RiskSceneController.getInstance().getSceneId()));
		LoginSteps.until(() -> ParkerGame.findScene("xgjs") == null);
		assertFalse(await("risk").findByName("jsbt").isVisible());

		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0)); // the elder's 'We would train together.', then into Double Exp I
		tap("diabox4", "answer3");
		LoginSteps.tapRow(LoginSteps.rows("alert", "meli").get(1));
		tap("diabox2", "answer2");
		tap("hdjy", "entbt0");
		LoginSteps.until(() -> MarriageManager.inInstance);
		assertNull(ParkerGame.findScene("tkdl")); // his dialogue closed as he went
	}

	private static String process(List<Widget> rows) {
		return rows.isEmpty() ? null : ((TextLabel) rows.get(0).findByName("process")).getText();
	}
}
