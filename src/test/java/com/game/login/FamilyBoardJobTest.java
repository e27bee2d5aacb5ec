package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.server.OtherPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 40, the family board: another player founds Clan33; the rankings' family tab (bdfam) lists it with its
 * activity; its row opens faminfo with the family's data, whose enter asks to join it (the leader sees the request).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyBoardJobTest {
	@Test
	@SuppressWarnings("unchecked")
	public void aFamilyOfTheBoardIsAskedToJoin() throws Exception {
		try (OtherPlayer leader = SocialSteps.twoPlayers("boarder33", "leader33")) {
			leader.send("newFamily", leader.avatarId, "{\"name\":\"Clan33\",\"announce\":\"Welcome\"}");
			String familyId = (String) ((Map<String, Object>) leader.data("newFamily").get("family")).get("gId");

			tap("risk", "bdbt");
			tap("bdui", "bdfam");
			Widget row = LoginSteps.firstRow("bdui", "falt");
			assertEquals("Clan33", ((TextLabel) row.findByName("name")).getText());
			assertEquals("1", ((TextLabel) row.findByName("rank")).getText());
			assertEquals("10", ((TextLabel) row.findByName("worth")).getText()); // one member
			LoginSteps.tapRow(row);
			LoginSteps.until(() -> "Clan33".equals(LoginSteps.label("faminfo", "name")));
			assertEquals("leader33", LoginSteps.label("faminfo", "leaderName"));

			tap("faminfo", "enter");
			for (List<Object> asks; ; ) {
				leader.send("getFamilyApplies", leader.avatarId, "{\"familyId\":\"" + familyId + "\"}");
				asks = (List<Object>) leader.data("getFamilyApplies").get("result");
				if (!asks.isEmpty()) {
					assertEquals("boarder33", ((Map<String, Object>) ((Map<String, Object>) asks.get(0)).get("member")).get("name"));
					break;
				}
			}
		}
	}
}
