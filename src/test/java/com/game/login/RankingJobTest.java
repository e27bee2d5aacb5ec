package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.server.OtherPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 40: the HUD's rankings button opens bdui on the total-worth board of the stand-in's roles, the player's rank
 * shown; he heads the boards, so his badges show over him; his row of the level board asks his info; a board with
 * nobody on it (families) says so. Opened again, the boards kept are shown unless the stand-in's boards changed
 * (another role entered); a search by his name lists his row alone, one by a rank typed on the pad that rank's row.
 * Once two roles married, the marriage board lists the couple. Opened, the board lists its first tab's board with no
 * tab tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingJobTest {
	@Test
	public void boardsListTheRolesAndTheHeadGetsBadges() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("ranker01");

		tap("risk", "bdbt"); // no tab tapped: the board opens on its first tab, the total-worth board asked for and listed
		Widget row = LoginSteps.firstRow("bdui", "ttlt");
		assertEquals("ranker01", ((TextLabel) row.findByName("name")).getText());
		assertEquals("1", ((TextLabel) row.findByName("rank")).getText());
		assertEquals("200", ((TextLabel) row.findByName("worth")).getText()); // level 1 * 100 + the starter mount's power 100
		assertEquals(Strings.get("STR_OTHER_NEW"), ((TextLabel) row.findByName("noch")).getText());
		assertEquals(Strings.get("STR_SDZS"), ((TextLabel) row.findByName("title")).getText()); // the head's title
		assertEquals("1", ((TextLabel) await("bdui").findByName("myrank")).getText());

		Field badges = PlayerUnit.class.getDeclaredField("buffs2");
		badges.setAccessible(true);
		assertEquals(Arrays.asList(1, 2, 3, 4), badges.get(PlayerUnit.mainPlayer)); // level, vehicle, gear, worth
		tap("bdui", "bdlevel");
		LoginSteps.tapRow(LoginSteps.firstRow("bdui", "lvlt")); // his row: his info asked
		assertEquals(PlayerUnit.mainPlayer.getGId(), FriendManager.getInstance().getAvatarId());

		tap("bdui", "bdfam");
		LoginSteps.until(() -> Strings.get("STR_ZSMYPH").equals(LoginSteps.lastToast()));

		// the boards unchanged: opened again, the board kept is shown, not asked for again (its change still "new")
		tap("bdui", "close");
		tap("risk", "bdbt");
		tap("bdui", "bdtotal");
		assertEquals(Strings.get("STR_OTHER_NEW"), ((TextLabel) LoginSteps.firstRow("bdui", "ttlt").findByName("noch")).getText());
		// another role enters: the boards changed, so they are asked for again and list him too
		OtherPlayer other = new OtherPlayer("second");
		other.reply("VehicleInt");
		tap("bdui", "close");
		tap("risk", "bdbt");
		tap("bdui", "bdtotal");
		LoginSteps.until(() -> LoginSteps.rows("bdui", "ttlt").size() == 2);
		assertEquals("-", ((TextLabel) LoginSteps.firstRow("bdui", "ttlt").findByName("noch")).getText()); // rank kept
		SocialSteps.enter("bdui", "text", "second"); // a search by name: his row alone
		tap("bdui", "search");
		LoginSteps.until(() -> LoginSteps.rows("bdui", "ttlt").size() == 1);
		assertEquals("second", ((TextLabel) LoginSteps.firstRow("bdui", "ttlt").findByName("name")).getText());
		tap("bdui", "srank"); // a search by rank, typed on the pad: the rank wins over the name
		tap("szsr", "n1");
		tap("szsr", "okbt");
		assertEquals("1", WorldSteps.text("bdui", "count"));
		tap("bdui", "search");
		LoginSteps.until(() -> "ranker01".equals(((TextLabel) LoginSteps.firstRow("bdui", "ttlt").findByName("name")).getText()));
		// he marries: the marriage board lists the couple, the husband's name and the wife's, which asks her info
		OtherPlayer bride = new OtherPlayer("bride40", "female");
		bride.send("propose", bride.avatarId, "{\"targetId\":\"" + other.avatarId + "\",\"tokenId\":\"itemTemplate-43039\"}");
		other.reply("propose");
		other.send("agreePropose", other.avatarId, "{\"targetId\":\"" + bride.avatarId + "\"}");
		other.data("agreePropose");
		tap("bdui", "close");
		tap("risk", "bdbt");
		tap("bdui", "bdmarry");
		Widget couple = LoginSteps.firstRow("bdui", "malt");
		assertEquals("second", ((TextLabel) couple.findByName("name")).getText());
		assertEquals("bride40", ((PaddedWidget) couple.findByName("name2")).getText());
		tap(couple.findByName("name2"));
		LoginSteps.until(() -> bride.avatarId.equals(FriendManager.getInstance().getAvatarId()));
		bride.close();
		other.close();
	}
}
