package com.game.login;

import static com.game.login.LoginSteps.until;
import static org.junit.Assert.assertFalse;

import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28, the push gotItem: the gift box's Golden Ring is precious; the player's own is not announced to him, another
 * player's is (STR_GETITEM_REMIND on the HUD).
 */
@RunWith(RobolectricTestRunner.class)
public class GotItemJobTest {
	@Test
	public void anotherPlayersPreciousItemIsAnnounced() throws Exception {
		OtherPlayer bob = SocialSteps.twoPlayers("hero28g", "Bob28g");
		TmpBoxJobTest.openGiftBox(); // his own ring: not announced to himself
		assertFalse(SocialSteps.tipShown("hero28g"));
		bob.send("useItem", bob.avatarId, "{\"itemId\":\"" + bob.bagItem("itemTemplate-43223") + "\",\"target\":\"\",\"amount\":1}");
		until(() -> SocialSteps.tipShown("Bob28g") && SocialSteps.tipShown("Golden Ring"));
		bob.close();
	}
}
