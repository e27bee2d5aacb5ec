package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.game.core.Strings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41, the ancient tomb: in its panel xqgm the first floor (level0, its title) with no action value offers to buy one (the
 * alert's Buy); then level0 opens gmsz, which draws the floor's instance (randomInstanceId: a hall or crypt, else given
 * up and drawn again) and shows its enter; enter
 * (enterAncientTomInstance) takes him into it for the action value: the tomb's map (000002's board) with its panel jdfb.
 * Back out (jdfb's fbtc), the panel shows the action value spent.
 */
@RunWith(RobolectricTestRunner.class)
public class AncientTombJobTest {
	@Test
	public void enterTheAncientTomb() throws Exception {
		ActionValueJobTest.enterAtLevel20("tomber02");
		ActionValueJobTest.openTomb();
		LoginSteps.until(() -> "0".equals(LoginSteps.label("xqgm", "value")));
		assertEquals(String.format(Strings.get("STR_FLOOR"), 1),
				((TextLabel) await("xqgm").findByName("level0").findByName("title")).getText()); // the floor he is on
		tap("xqgm", "level0"); // none left: buy one
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // Buy
		LoginSteps.until(() -> "1".equals(LoginSteps.label("xqgm", "value")));

		ActionValueJobTest.drawTomb(List.of("Instance-060002", "Instance-060003")); // the floor's instance drawn
		tap("gmsz", "enter");
		LoginSteps.until(() -> MarriageManager.inInstance && "000002".equals(RiskSceneController.getInstance().getSceneId()));
		String name = "Instance-060002".equals(MarriageManager.instanceId) ? "Tomb Hall" : "Tomb Crypt";
		assertEquals(name, ((TextLabel) await("jdfb").findByName("name")).getText());

		tap("jdfb", "fbtc");
		LoginSteps.until(() -> !MarriageManager.inInstance && "000001".equals(RiskSceneController.getInstance().getSceneId()));
		tap("hdui", "cyhd"); // closes the tomb's panel
		tap("hdui", "cyhd"); // and opens it again
		LoginSteps.until(() -> "0".equals(LoginSteps.label("xqgm", "value")));
	}
}
