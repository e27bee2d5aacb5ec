package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35: another player founds the family Clan15; the player opens the families (HUD fmlybt), looks it up by name and
 * asks to join it (its row; the row's button turns to cancel; a second tap withdraws the request, a third makes it again), the leader confirms his request, and the player's family panel shows Clan15;
 * he leaves it, and joins again on the leader's invitation; its intro (fmlintro) shows in dsui; the log page lists the leader's incense.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobTest {
	@Test
	@SuppressWarnings("unchecked")
	public void thePlayerJoinsAFamilyWhoseLeaderConfirmsHim() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("member15");
		try (OtherPlayer leader = new OtherPlayer("leader15")) {
			leader.send("newFamily", leader.avatarId, "{\"name\":\"Clan15\",\"announce\":\"Welcome\"}");
			String familyId = (String) ((Map<String, Object>) leader.data("newFamily").get("family")).get("gId");

			tap("risk", "fmlybt");
			Widget row = LoginSteps.firstRow("allfamily", "fmlylist");
			assertEquals("Clan15", row.getListener().getString("name"));
			type("allfamily", "fmkey", "Clan"); // looked up by name
			tap("allfamily", "btnsearch");
			Widget found = LoginSteps.firstRow("seachfmly", "fmlylist");
			assertEquals("Clan15", found.getListener().getString("name"));
			LoginSteps.tapRow(found);
			LoginSteps.until(() -> "Cancel request".equals(((PaddedWidget) found.findByName("fmlbtn")).getText()));
			LoginSteps.tapRow(found); // the request withdrawn, and made again
			LoginSteps.until(() -> "Apply".equals(((PaddedWidget) found.findByName("fmlbtn")).getText()));
			LoginSteps.tapRow(found);
			LoginSteps.until(() -> "Cancel request".equals(((PaddedWidget) found.findByName("fmlbtn")).getText()));

			leader.send("getFamilyApplies", leader.avatarId, "{\"familyId\":\"" + familyId + "\"}");
			List<Object> asks = (List<Object>) leader.data("getFamilyApplies").get("result");
			Map<String, Object> asker = (Map<String, Object>) ((Map<String, Object>) asks.get(0)).get("member");
			assertEquals("member15", asker.get("name"));
			leader.send("confirmBatchApplyFamily", leader.avatarId, "{\"avatarIds\":[\"" + asker.get("gId") + "\"]}");
			leader.data("confirmBatchApplyFamily");

			assertEquals("Clan15", LoginSteps.label("family", "name"));
			assertNull(ParkerGame.findScene("allfamily"));
			assertNull(ParkerGame.findScene("seachfmly"));
			assertEquals(familyId, PlayerUnit.mainPlayer.getText("familyId"));
			assertEquals(1, PlayerUnit.mainPlayer.getInt2("roleFamily"));
			assertEquals("2", LoginSteps.label("family", "members"));

			tap("family", "exitbt"); // leaving, confirmed on the dialog
			assertEquals("Leave the family?", LoginSteps.label("alert", "mess"));
			LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild());
			LoginSteps.until(() -> ParkerGame.findScene("family") == null);
			assertEquals("", PlayerUnit.mainPlayer.getText("familyId"));
			for (Map<String, Object> left; (left = (Map<String, Object>) leader.data("getFamilyInfo").get("family")) != null;)
				if (((List<Object>) left.get("members")).size() == 1)
					break;

			leader.send("incense", leader.avatarId, "{\"incenseType\":1,\"godType\":\"sky\"}"); // a log of the family
			leader.data("incense");
			leader.send("inviteMember", leader.avatarId, "{\"avatarName\":\"member15\",\"avatarSvrId\":1}"); // invited back
			leader.data("inviteMember");
			assertEquals("[1 server]Clan15 invites you to join. Accept?", LoginSteps.label("alert", "mess"));
			assertTrue(RiskSceneController.getInstance().familyTip.isVisible());
			LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // agree
			assertEquals("Clan15", LoginSteps.label("family", "name"));
			assertFalse(RiskSceneController.getInstance().familyTip.isVisible());
			tap("family", "fmlintro"); // the family's intro (descTemplate fmlintro) in dsui
			LoginSteps.until(() -> WorldSteps.text("dsui", "desc").startsWith("A family gathers"));
			tap("dsui", "close");
			tap("family", "fmlog"); // the log page lists the incense
			assertTrue(((ReflowText) await("family").findByName("logtxt")).getText().contains("leader15"));
			tap("family", "close"); // the panel closed, the HUD's buttons under it answer again
			tap("risk", "auctbt");
			await("auct");
		}
	}
}
