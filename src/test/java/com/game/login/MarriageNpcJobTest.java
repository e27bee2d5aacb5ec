package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextItem;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 36, the NPC's marriage and divorce options (the push buttonOpen {button}): a single player asking the elder to
 * marry is told to team up with his partner first (the propose dialog); once married (a woman proposed, he agreed),
 * asking the elder for a divorce opens the divorce panel divo.
 */
@RunWith(RobolectricTestRunner.class)
public class MarriageNpcJobTest {
	@Test
	public void theEldersOptionsOpenTheMarriageAndDivorcePanels() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("groom16");
		LoginSteps.until(() -> MapScene.instance != null && MapScene.instance.npcs.size() == 1);
		Npc elder = (Npc) MapScene.instance.npcs.get(0);

		WorldSteps.tapActor(elder);
		assertEquals("I wish to marry.", WorldSteps.text("diabox4", "answer3"));
		tap("diabox4", "answer3");
		assertEquals("Form a team of two to propose.", LoginSteps.label("alert", "mess"));
		assertEquals("Team up", ((TextItem) LoginSteps.firstRow("alert", "meli")).getText());
		LoginSteps.tapRow(LoginSteps.rows("alert", "meli").get(1)); // cancel

		MarriageManager marriage = MarriageManager.getInstance();
		try (OtherPlayer bride = new OtherPlayer("bride16", "female")) {
			bride.send("propose", bride.avatarId, "{\"targetId\":\"" + PlayerUnit.mainPlayer.getGId() + "\",\"tokenId\":\"itemTemplate-2\"}");
			bride.data("propose");
			tap("mrmg", "agree");
			LoginSteps.until(() -> bride.avatarId.equals(marriage.getSpouseId()));

			WorldSteps.tapActor(elder);
			tap("diabox4", "answer4");
			await("divo");
		}
	}
}
