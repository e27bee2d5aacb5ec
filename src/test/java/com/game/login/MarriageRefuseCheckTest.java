package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 36's check: refusing a proposal (mrmg reject) asks first; confirmed (okreject), the proposer learns the refusal
 * and the player stays unmarried.
 */
@RunWith(RobolectricTestRunner.class)
public class MarriageRefuseCheckTest {
	@Test
	public void refusingAProposalIsConfirmedFirst() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("single15");
		try (OtherPlayer suitor = new OtherPlayer("suitor15", "female")) {
			suitor.send("propose", suitor.avatarId, "{\"targetId\":\"" + PlayerUnit.mainPlayer.getGId() + "\",\"tokenId\":\"itemTemplate-2\"}");
			suitor.data("propose");
			await("mrmg");
			tap("mrmg", "reject");
			assertEquals("Refuse suitor15?", LoginSteps.label("alert", "mess"));
			assertNotNull(ParkerGame.findScene("mrmg")); // nothing sent yet

			LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // OK: okreject
			assertEquals("single15", suitor.data("refusePropose").get("targetName"));
			assertNull(ParkerGame.findScene("mrmg"));
			assertNull(MarriageManager.getInstance().getSpouseId());
		}
	}
}
