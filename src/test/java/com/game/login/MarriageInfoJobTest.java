package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The marriage panel of a married role: married to the woman who proposed (the stand-in's marriageWorth: 100 and their
 * feeling), his bag's marry button shows no mask and opens xxxy with his wife's name and the marriage's worth.
 */
@RunWith(RobolectricTestRunner.class)
public class MarriageInfoJobTest {
	@Test
	public void marriedRoleSeesHisMarriage() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("groom32");
		assertEquals(0, PlayerUnit.mainPlayer.getInt("marriageWorth"));
		try (OtherPlayer bride = new OtherPlayer("bride32", "female")) {
			bride.send("propose", bride.avatarId, "{\"targetId\":\"" + PlayerUnit.mainPlayer.getGId() + "\",\"tokenId\":\"itemTemplate-2\"}");
			bride.data("propose");
			tap("mrmg", "agree");
			LoginSteps.until(() -> PlayerUnit.mainPlayer.getInt("marriageWorth") == 100);

			tap("risk", "bagbt");
			assertFalse(await("jsui").findByName("marry").findByName("mask").isVisible());
			tap("jsui", "marry");
			assertEquals("bride32", LoginSteps.label("xxxy", "name"));
			assertEquals("100", LoginSteps.label("xxxy", "worth"));
			tap("xxxy", "clsxy");
		}
	}
}
