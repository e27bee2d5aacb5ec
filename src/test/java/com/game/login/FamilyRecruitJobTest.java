package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextItem;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, recruiting: the leader opens the join conditions (joinlimit) from the management tab, turns auto-join on for
 * level 1 and up (setAutoRecruit) and the tab tells it; his family is then in another player's auto-join list
 * (listFamilyAutoJoin), who joins it at once when he applies, and the leader's family shows two members; the join level
 * is then set to 20 on the number pad. Of eleven requests to join, the second page (btnright) lists the eleventh alone.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyRecruitJobTest {
	@Test
	public void theLeaderOpensHisFamilyToAutoJoin() throws Exception {
		SocialSteps.foundFamily("recruiter15", "Open15");
		assertEquals("Open15", LoginSteps.label("family", "name"));
		tap("family", "fmmang");
		assertEquals("Auto join is off", LoginSteps.label("family", "autojnlmt"));

		tap("family", "setcdtn");
		assertEquals("1", ((TextItem) await("joinlimit").findByName("lvlmt")).getText());
		tap("joinlimit", "select");
		tap("joinlimit", "btnlmtok");
		LoginSteps.until(() -> "Players of level 1 and above join automatically".equals(LoginSteps.label("family", "autojnlmt")));

		try (OtherPlayer joiner = new OtherPlayer("joiner15")) {
			joiner.send("listFamilyAutoJoin", joiner.avatarId, "{\"page\":1,\"size\":10}");
			List<?> result = (List<?>) joiner.data("listFamilyAutoJoin").get("result");
			assertEquals(1, result.size());
			assertEquals("Open15", ((Map<?, ?>) result.get(0)).get("name"));
			joiner.send("applyFamily", joiner.avatarId, "{\"familyId\":\"" + PlayerUnit.mainPlayer.getText("familyId") + "\"}");
			assertEquals("Open15", ((Map<?, ?>) joiner.data("getFamilyInfo").get("family")).get("name"));
			LoginSteps.until(() -> "2".equals(LoginSteps.label("family", "members")));
		}
		tap("family", "setcdtn"); // the join level typed on the pad szsr
		tap("joinlimit", "lvlmt");
		tap("szsr", "clear");
		tap("szsr", "n2");
		tap("szsr", "n0");
		tap("szsr", "okbt");
		assertEquals("20", ((TextItem) await("joinlimit").findByName("lvlmt")).getText());
		tap("joinlimit", "btnlmtok");
		LoginSteps.until(() -> "Players of level 20 and above join automatically".equals(LoginSteps.label("family", "autojnlmt")));

		for (int i = 1; i <= 11; i++) // eleven requests (level 1): ten a page, the second lists the eleventh alone
			try (OtherPlayer asker = new OtherPlayer("asker15n" + i)) {
				asker.send("applyFamily", asker.avatarId, "{\"familyId\":\"" + PlayerUnit.mainPlayer.getText("familyId") + "\"}");
				asker.data("applyFamily");
			}
		LoginSteps.until(() -> "1/2".equals(LoginSteps.label("family", "page")) && LoginSteps.rows("family", "allqust").size() == 10);
		tap("family", "btnright");
		assertEquals("2/2", LoginSteps.label("family", "page"));
		assertEquals(1, LoginSteps.rows("family", "allqust").size());
		assertEquals("asker15n11", LoginSteps.firstRow("family", "allqust").getListener().getString("name"));
	}
}
