package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

/**
 * Job 36, a feeling item: on a friend's row (frnd, his menu fdif) the player chooses give (btgive); the panel mggu
 * names the friend and shows each item's record (items.ddf: the first, Love Letter, adds 150); he picks the second item (1200 more feeling, 100 gold) and gives it: his gold is taken and the feeling between them (mggu shows it, its first item chosen again: 1200/1350),
 * in his friend list and in hers, is 1200.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFeelingJobTest {
	@Test
	@SuppressWarnings("unchecked")
	public void givesAFeelingItemToAFriend() throws Exception {
		OtherPlayer bob = FriendJobTest.befriend("hero36f", "Bob36f");
		bob.send("addFriend", bob.avatarId, "{\"friend\":\"" + PlayerUnit.mainPlayer.getGId() + "\"}");
		bob.data("addFriend");
		until(() -> PlayerUnit.mainPlayer.getMoney() == 1000);

		tap("findfrd", "fdclose");
		tapRow(firstRow("frnd", "frlt"));
		tap("fdif", "ibgive"); // its action btgive; the menu closes
		assertNull(ParkerGame.findScene("fdif"));
		assertEquals("Bob36f", ((TextLabel) await("mggu").findByName("targetName")).getText());
		assertEquals("Love Letter", ((TextLabel) await("mggu").findByName("item0").findByName("name")).getText());
		assertEquals("+150", ((TextLabel) await("mggu").findByName("item0").findByName("info")).getText());
		tap("mggu", "item1");
		assertEquals("Affection 0/1200", ((ReflowText) await("mggu").findByName("area0")).getText());
		assertEquals("Price: 100 gold", ((ReflowText) await("mggu").findByName("area1")).getText());
		tap("mggu", "givebt");
		until(() -> PlayerUnit.mainPlayer.getMoney() == 900);
		until(() -> FriendManager.getInstance().getFeeling(bob.avatarId) == 1200);
		until(() -> "Affection 1200/1350".equals(((ReflowText) await("mggu").findByName("area0")).getText())); // mggu follows the reply
		Map<String, Object> hero = (Map<String, Object>) ((List<Object>) bob.data("friends").get("friends")).get(0);
		assertEquals(1200L, hero.get("feeling"));
	}
}
