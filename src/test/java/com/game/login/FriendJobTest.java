package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.login.SocialSteps.accelerometer;
import static com.game.login.SocialSteps.shake;
import static com.game.login.SocialSteps.twoPlayers;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

/**
 * Job 33: in the friends window a shake finds the other player (of the other gender), he is added as a friend and shows
 * in the friend list; a free flower reaches him and, given today, is not offered again; his row shows the feeling, his
 * menu's View his details (wjxx); the player's province saved.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobTest {
	@Test
	public void findsByShakingAddsAFriendAndGivesAFlower() throws Exception {
		OtherPlayer bob = befriend("hero33", "Bob33");
		tap("findfrd", "fdclose");

		Widget friend = firstRow("frnd", "frlt");
		assertEquals("Bob33", ((TextLabel) friend.findByName("name")).getText());
		assertTrue(friend.findByName("flower1").isVisible());
		tap(friend.findByName("flower1"));
		JSONObject flower = new JSONObject((String) bob.reply("freeBless").get(6));
		assertEquals("hero33", flower.getString("fromName"));
		assertEquals(1, flower.getInt("amount"));
		until(() -> !firstRow("frnd", "frlt").findByName("flower1").isVisible());
		turn(200);
		assertTrue(firstRow("frnd", "frlt").findByName("flower2").isVisible());
		assertFalse(await("frnd").findByName("flowernum") == null);
		until(() -> "1".equals(((TextLabel) firstRow("frnd", "frlt").findByName("feeling")).getText())); // his row's feeling
		tap(firstRow("frnd", "frlt")); // his row's menu fdif: View shows his details
		tap("fdif", "ibshow");
		assertEquals("[1 server]Bob33", ((TextLabel) await("wjxx").findByName("myname")).getText());
		assertEquals("Jade Pool", ((TextLabel) await("wjxx").findByName("myclass")).getText()); // his class, yaochi
		tap("wjxx", "close");

		tap("frnd", "setbtn");
		tap("myset", "province");
		tapRow(firstRow("setlist", "stlist"));
		until(() -> ParkerGame.findScene("setlist") == null); // the choice closes the list
		tap("myset", "svset");
		until(() -> "Beijing".equals(PlayerUnit.mainPlayer.getValue("province")));
	}

	/** Two players in the world; the first, on the friends window (HUD frndbt), shakes the phone, finds the other (of the
	 * other gender) and adds him (addfrd). */
	static OtherPlayer befriend(String name, String friendName) throws Exception {
		OtherPlayer friend = twoPlayers(name, friendName, "female");
		accelerometer();
		tap("risk", "frndbt");
		await("frnd");
		tap("frnd", "shakefrd");
		await("shakfrnd");
		shake();
		Widget found = firstRow("findfrd", "flist");
		assertEquals(friendName, ((TextLabel) found.findByName("name")).getText());
		tap(found.findByName("addfrd"));
		return friend;
	}
}
