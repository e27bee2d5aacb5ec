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

/** Job 33's check: a player put on the black list (from the players found) no longer gets through in private chat. */
@RunWith(RobolectricTestRunner.class)
public class FriendChecksTest {
	@Test
	public void blackListedPlayerIsNotHeard() throws Exception {
		OtherPlayer bob = twoPlayers("hero33b", "Bob33b");
		String hero = PlayerUnit.mainPlayer.getGId();
		tap("risk", "frndbt");
		tap("frnd", "queryfrd");
		tapRow(firstRow("findfrd", "flist"));
		tap("qrmu", "fblack");
		until(() -> FriendManager.getInstance().isBlack(bob.avatarId));

		bob.send("msg", bob.avatarId, "{\"type\":\"private\",\"msg\":\"hi again\",\"target\":\"" + hero + "\",\"targetName\":\"hero33b\",\"itemList\":[]}");
		bob.reply("msg"); // his own line back: the stand-in delivered it
		turn(1000);
		assertNull(ParkerGame.findScene("pinfo"));
	}
}
