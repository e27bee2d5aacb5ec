package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The marriage panel of a married role: married to the woman who proposed, a friend of his who gave him a feeling item
 * (1200: level 2 of Config_Feeling; the stand-in's marriageWorth: 100 and their feeling), his bag's marry button shows no
 * mask and opens xxxy with his wife's name, their feeling's level, the marriage's worth and her token's attributes at
 * that level (effectProp).
 */
@RunWith(RobolectricTestRunner.class)
public class MarriageInfoJobTest {
	@Test
	public void marriedRoleSeesHisMarriage() throws Exception {
		try (OtherPlayer bride = FriendJobTest.befriend("groom32", "bride32")) {
			String me = PlayerUnit.mainPlayer.getGId();
			tap("findfrd", "fdclose");
			tap("frnd", "frclose");
			assertEquals(0, PlayerUnit.mainPlayer.getInt("marriageWorth"));
			bride.send("addFriend", bride.avatarId, "{\"friend\":\"" + me + "\"}");
			bride.send("sendFeelingItem", bride.avatarId, "{\"targetId\":\"" + me + "\",\"autoBuy\":true,\"itemId\":\"itemTemplate-43018\"}");
			LoginSteps.until(() -> FriendManager.getInstance().getFeeling(bride.avatarId) == 1200);
			bride.send("propose", bride.avatarId, "{\"targetId\":\"" + me + "\",\"tokenId\":\"itemTemplate-43039\"}");
			bride.data("propose");
			tap("mrmg", "agree");
			LoginSteps.until(() -> PlayerUnit.mainPlayer.getInt("marriageWorth") == 1300);

			tap("risk", "bagbt");
			assertFalse(await("jsui").findByName("marry").findByName("mask").isVisible());
			tap("jsui", "marry");
			assertEquals("bride32", LoginSteps.label("xxxy", "name"));
			assertEquals("2", LoginSteps.label("xxxy", "level"));
			assertEquals("1300", LoginSteps.label("xxxy", "worth"));
			assertEquals("Attack +: +20", LoginSteps.label("xxxy", "area"));
			tap("xxxy", "clsxy");
		}
	}
}
