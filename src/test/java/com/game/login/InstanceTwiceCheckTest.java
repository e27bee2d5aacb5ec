package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.game.core.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41's check: inside an instance, taking an instance again is refused by the game (STR_YJZFBN) without asking the
 * server: he stays in the first one, entered once today.
 */
@RunWith(RobolectricTestRunner.class)
public class InstanceTwiceCheckTest {
	@Test
	public void noSecondInstanceFromInside() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("delver12");
		openEvilDoor();
		tap(LoginSteps.firstRow("cgmui", "xglt"));
		LoginSteps.until(() -> MarriageManager.inInstance);
		String instance = MarriageManager.instanceId;

		tap("hdui", "clshd");
		openEvilDoor();
		assertEquals("1/3", ((TextLabel) await("cgmui").findByName("times")).getText());
		tap(LoginSteps.firstRow("cgmui", "xglt"));
		assertEquals(Strings.get("STR_YJZFBN"), LoginSteps.lastToast());
		turn(1000);
		assertTrue(MarriageManager.inInstance);
		assertEquals(instance, MarriageManager.instanceId);
		assertEquals("000002", RiskSceneController.getInstance().getSceneId());
	}

	/** The activity panel's Evil Door and cyhd: its instances (cgmui). */
	private static void openEvilDoor() throws Exception {
		tap("risk", "hdbt");
		tap(LoginSteps.rows("hdui", "guidlt").get(0));
		tap("hdui", "cyhd");
		await("cgmui");
	}
}
