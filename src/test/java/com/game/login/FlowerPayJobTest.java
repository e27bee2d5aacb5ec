package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.label;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.PlayerUnit;
import com.game.message.ResultCache;
import com.game.server.OtherPlayer;

/**
 * Job 33, paid flowers: to a friend the player, after today's free flower, sends a rose; he has none in his bag, so the
 * game asks to pay it in gold (the alert); agreed, the flower reaches the friend and the gold is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowerPayJobTest {
	@Test
	public void paysARoseInGold() throws Exception {
		OtherPlayer bob = FriendJobTest.befriend("hero33p", "Bob33p");
		until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 50);

		tap("findfrd", "fdclose");
		tap(firstRow("frnd", "frlt").findByName("flower1")); // today's free flower: then flower2 shows
		until(() -> firstRow("frnd", "frlt").findByName("flower2").isVisible());
		tap(firstRow("frnd", "frlt").findByName("flower2"));
		await("payflower");
		until(() -> ResultCache.hasResult("1duomeigui")); // the rose's price asked on opening
		tap("payflower", "paybt");
		assertEquals("This costs 5 gold. Continue?", label("alert", "mess"));
		tapRow(await("alert").findByName("meli").getFirstChild()); // OK
		Map<String, Object> rose = bob.data("payBless");
		assertEquals("hero33p", rose.get("fromName"));
		assertEquals(1L, rose.get("amount"));
		until(() -> PlayerUnit.mainPlayer.getSuperMoney() == 45);
		assertNull(ParkerGame.findScene("payflower"));
	}
}
