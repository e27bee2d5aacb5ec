package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.ReflowText;
import com.game.core.Strings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41, the ancient tomb's variants: a floor drawn as one of Instance-060006..060009 (treasure, purse, water) is
 * entered with its panel gmtyfb, which tells what the tomb holds; its fbtc leaves it, the panel with it; the tomb's
 * panel xqgm closes by its close.
 */
@RunWith(RobolectricTestRunner.class)
public class TombVariantJobTest {
	@Test
	public void enterATombVariant() throws Exception {
		ActionValueJobTest.enterAtLevel20("tomber33");
		ActionValueJobTest.openTomb();
		LoginSteps.until(() -> "0".equals(LoginSteps.label("xqgm", "value")));
		tap("xqgm", "add");
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // Buy
		LoginSteps.until(() -> "1".equals(LoginSteps.label("xqgm", "value")));

		String id = ActionValueJobTest.drawTomb(List.of("Instance-060006", "Instance-060007", "Instance-060008", "Instance-060009"));
		tap("gmsz", "enter");
		LoginSteps.until(() -> MarriageManager.inInstance && "000002".equals(RiskSceneController.getInstance().getSceneId()));
		String desc = "Instance-060009".equals(id) ? "STR_GUMU_WATER" : "Instance-060008".equals(id) ? "STR_GUMU_QIANDAI" : "STR_GUMU_BAOZANG";
		assertEquals(Strings.get(desc), ((ReflowText) await("gmtyfb").findByName("desc")).getText());

		tap("gmtyfb", "fbtc");
		LoginSteps.until(() -> !MarriageManager.inInstance && "000001".equals(RiskSceneController.getInstance().getSceneId()));
		tap("xqgm", "close");
		LoginSteps.until(() -> ParkerGame.findScene("xqgm") == null);
		tap("risk", "frndbt"); // the HUD answers: gmtyfb left with the instance
		await("frnd");
	}
}
