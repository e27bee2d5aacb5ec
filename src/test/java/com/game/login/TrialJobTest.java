package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.ReflowText;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 36, the couple's trial: a man of level 35 leading a team with a woman of level 35 asks the elder for the trial
 * (after 'I wish to marry.', 'We would face the couple's trial.': buttonOpen {button: trial}), the panel mtro's invite
 * sends trialApply; she is asked (trialApply {data}), agrees (trialConfirm), and both enter the trial's instance.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialJobTest {
	@Test
	public void theCoupleEntersTheTrial() throws Exception {
		try (OtherPlayer bride = couple("groom15t", 35, "bride15t")) {
			String me = PlayerUnit.mainPlayer.getGId();
			openTrialPanel();
			assertEquals(Strings.get("STR_XY_DESC"), ((ReflowText) await("mtro").findByName("desc")).getText());
			tap("mtro", "invite");
			assertEquals("{\"data\":{\"" + me + "\":1,\"" + bride.avatarId + "\":0}}",
					(String) bride.await("trialApply", me).get(6));
			bride.send("trialConfirm", bride.avatarId, "{\"confirm\":1}");
			assertEquals("Instance-050001", bride.data("createInstance").get("instance"));
			LoginSteps.until(() -> MarriageManager.inInstance && "000002".equals(RiskSceneController.getInstance().getSceneId()));
			LoginSteps.until(() -> MapScene.instance.players.size() == 2); // she is in the same instance
		}
	}

	/** A man (the main client, leader) of that level and a woman (raw) of level 35, new roles (the stand-in's
	 *  game.server.level), in a team of two (tmfm: he invites her, she applies). */
	static OtherPlayer couple(String groom, int level, String bride) throws Exception {
		OtherPlayer her;
		System.setProperty("game.server.level", String.valueOf(level));
		try {
			LoginSteps.startToServerList();
			LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
			LoginSteps.createRole(groom);
			System.setProperty("game.server.level", "35");
			her = new OtherPlayer(bride, "female");
		} finally {
			System.clearProperty("game.server.level");
		}
		String me = PlayerUnit.mainPlayer.getGId();
		LoginSteps.until(() -> MapScene.instance.players.size() == 2);
		tap("risk", "tmbt");
		tap("tmfm", "nplay");
		tap(((FlowContainer) await("tmfm").findByName("nplt")).getFirstChild()); // invite her
		assertNotNull(her.await("inviteTeam", me));
		her.send("applyTeam", her.avatarId, "{\"target\":\"" + me + "\"}");
		LoginSteps.until(() -> TaskManager.getInstance().getTeam() != null && TaskManager.getInstance().getTeam().getMemberCount() == 2);
		tap("tmfm", "close");
		return her;
	}

	/** The elder: 'I wish to marry.' (its team dialog cancelled), then 'We would face the couple's trial.': mtro. */
	static void openTrialPanel() throws Exception {
		LoginSteps.until(() -> MapScene.instance.npcs.size() == 1);
		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0));
		tap("diabox4", "answer3");
		LoginSteps.tapRow(LoginSteps.rows("alert", "meli").get(1)); // cancel
		assertEquals("We would face the couple's trial.", WorldSteps.text("diabox2", "answer1"));
		tap("diabox2", "answer1");
		await("mtro");
	}
}
