package com.game.login;

import static com.game.login.LoginSteps.label;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.login.SocialSteps.enter;
import static com.game.login.SocialSteps.twoPlayers;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.game.actor.PlayerUnit;
import com.game.message.ResultCache;
import com.game.server.OtherPlayer;

/**
 * Job 32, the horn: from the chat window's horn tab the player writes a horn line; he has no horn, so the game offers one
 * for its price in gold (the alert); taken, the line goes out with the horn bought and reaches the other player, and the
 * gold is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class HornJobTest {
	@Test
	public void hornLineBoughtReachesTheOther() throws Exception {
		OtherPlayer bob = twoPlayers("hero32h", "Bob32h");
		tap("risk", "chatPanel");
		await("chatui");
		tap("chatui", "chbug");
		await("chuan");
		until(() -> ResultCache.hasResult("goodsTemplate-4531")); // the horn's price asked on opening
		enter("chuan", "citext", "hear me all");
		tap("chuan", "cbsend");
		assertTrue(label("alert", "mess").contains("10 Ingots"));
		tapRow(await("alert").findByName("meli").getFirstChild()); // buy and send
		List<Object> line = bob.reply("msg");
		assertEquals("bugle", OtherPlayer.data(line).get("type"));
		assertEquals("hear me all", OtherPlayer.data(line).get("msg"));
		assertEquals("hero32h", OtherPlayer.data(line).get("name"));
		until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 40); // the horn's 10 gold of his 50
	}
}
