package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextItem;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 36: a woman proposes to the player, who agrees on the proposal panel mrmg: they are married; later she asks for
 * a divorce, which he agrees to on the dialog doed: they are divorced.
 */
@RunWith(RobolectricTestRunner.class)
public class MarriageJobTest {
	@Test
	@SuppressWarnings("unchecked")
	public void thePlayerMarriesTheOneWhoProposesAndDivorcesHerWhenSheAsks() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("groom15");
		// The bride is made female below, so this check makes sure the pair is a man and a woman.
		assertEquals("male", PlayerUnit.mainPlayer.getGender());
		MarriageManager marriage = MarriageManager.getInstance();
		try (OtherPlayer bride = new OtherPlayer("bride15", "female")) {
			bride.send("propose", bride.avatarId, "{\"targetId\":\"" + PlayerUnit.mainPlayer.getGId() + "\",\"tokenId\":\"itemTemplate-2\"}");
			bride.data("propose");
			assertEquals("bride15", LoginSteps.label("mrmg", "targetName"));
			tap("mrmg", "agree");
			// The spouse id changes only once the server's answer arrives, so the test polls
			// instead of asserting at once.
			LoginSteps.until(() -> bride.avatarId.equals(marriage.getSpouseId()));
			assertNull(ParkerGame.findScene("mrmg"));
			assertEquals("groom15", ((Map<String, Object>) bride.data("agreePropose")).get("husbandName"));

			bride.send("divorce", bride.avatarId, "{}");
			bride.data("divorce");
			// The first row of doed's list meli is the agree option; its text is checked before it
			// is tapped.
			TextItem agree = (TextItem) await("doed").findByName("meli").getFirstChild();
			assertEquals("Agree", agree.getText());
			LoginSteps.tapRow(agree);
			LoginSteps.until(() -> marriage.getSpouseId() == null);
			assertEquals("You are divorced.", LoginSteps.lastToast());
			assertEquals("groom15", bride.data("agreeDivorce").get("targetName"));
		}
	}
}
