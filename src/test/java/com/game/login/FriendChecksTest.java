package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.login.SocialSteps.twoPlayers;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

/**
 * Job 33's check: a player put on the black list (from the players found: his row's menu) no longer gets through in
 * private chat; the menu closes with the choice, or with the window of the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendChecksTest {
	@Test
	public void blackListedPlayerIsNotHeard() throws Exception {
		OtherPlayer bob = twoPlayers("hero33b", "Bob33b");
		String hero = PlayerUnit.mainPlayer.getGId();
		tap("risk", "frndbt");
		tap("frnd", "queryfrd");
		tapRow(firstRow("findfrd", "flist"));
		tap("qrmu", "fblack"); // the row's menu closes with the choice
		until(() -> FriendManager.getInstance().isBlack(bob.avatarId));
		assertNull(ParkerGame.findScene("qrmu"));
		tapRow(firstRow("findfrd", "flist")); // opened again, it closes with findfrd; mail, under it, answers
		tap("findfrd", "fdclose");
		assertNull(ParkerGame.findScene("qrmu"));
		tap("frnd", "frclose");
		tap("risk", "mailbt");
		await("mail");

		bob.send("msg", bob.avatarId, "{\"type\":\"private\",\"msg\":\"hi again\",\"target\":\"" + hero + "\",\"targetName\":\"hero33b\",\"itemList\":[]}");
		bob.reply("msg"); // his own line back: the stand-in delivered it
		turn(1000);
		assertNull(ParkerGame.findScene("pinfo"));
	}
}
