package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The proposal's feeling rule (MarriageManager.propose): a man in a team with a woman whose feeling is below 100000
 * is not shown the propose panel mgmg; the elder's 'I wish to marry.' offers to raise it (propose(4)), which opens
 * the feeling panel mggu for her.
 */
@RunWith(RobolectricTestRunner.class)
public class ProposeFeelingCheckTest {
	@Test
	public void tooLittleFeelingLeadsToTheFeelingPanel() throws Exception {
		try (OtherPlayer bride = TrialJobTest.couple("groom33f", 1, "bride33f")) {
			WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0));
			tap("diabox4", "answer3");
			assertTrue(LoginSteps.label("alert", "mess").contains("bride33f"));
			LoginSteps.tapRow(LoginSteps.firstRow("alert", "meli"));
			assertEquals(bride.avatarId, await("mggu").getListener().getString("targetId"));
			assertNull(ParkerGame.findScene("mgmg"));
		}
	}
}
