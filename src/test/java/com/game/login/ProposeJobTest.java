package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 36, the proposer's side: a man rich in gold (the stand-in's game.server.superMoney) befriends a woman, leads a
 * team of the two (asked alone, the elder's 'I wish to marry.' gives an alert whose Team up opens tmfm on its friends'
 * tab, refreshPanelSlot(3); he invites her there, she applies), and she gives him the top feeling item. The
 * elder's 'I wish to marry.' opens the propose panel mgmg with the shelf's tokens (goodsInfo). He buys the golden token
 * (buy(1), buyGoods), proposes with it (propose(1)); she agrees: they are married.
 */
@RunWith(RobolectricTestRunner.class)
public class ProposeJobTest {
	@Test
	public void theManProposesThroughThePanelAndSheAgrees() throws Exception {
		System.setProperty("game.server.superMoney", "40000");
		OtherPlayer bride;
		try {
			bride = FriendJobTest.befriend("groom33", "bride33");
		} finally {
			System.clearProperty("game.server.superMoney");
		}
		String me = PlayerUnit.mainPlayer.getGId();
		tap("findfrd", "fdclose");
		tap("frnd", "frclose");
		LoginSteps.until(() -> MapScene.instance.players.size() == 2);
		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0)); // 'I wish to marry.' before the team exists
		tap("diabox4", "answer3");
		LoginSteps.tapRow(LoginSteps.firstRow("alert", "meli")); // Team up: refreshPanelSlot(3)
		assertTrue(((ContainerCell) await("tmfm").findByName("mfriend")).isSelected());
		tap(LoginSteps.firstRow("tmfm", "frdlt").findByName("ibinvtteam")); // invite her, his friend
		assertNotNull(bride.await("inviteTeam", me));
		bride.send("applyTeam", bride.avatarId, "{\"target\":\"" + me + "\"}");
		LoginSteps.until(() -> TaskManager.getInstance().getTeam() != null && TaskManager.getInstance().getTeam().getMemberCount() == 2);
		tap("tmfm", "close");

		bride.send("addFriend", bride.avatarId, "{\"friend\":\"" + me + "\"}");
		bride.send("sendFeelingItem", bride.avatarId, "{\"targetId\":\"" + me + "\",\"autoBuy\":true,\"itemId\":\"itemTemplate-43022\"}");
		LoginSteps.until(() -> FriendManager.getInstance().getFeeling(bride.avatarId) == 100000);

		WorldSteps.tapActor((Npc) MapScene.instance.npcs.get(0));
		tap("diabox4", "answer3");
		assertEquals("Golden Token", ((TextLabel) await("mgmg").findByName("item1").findByName("name")).getText());
		tap("mgmg", "but1"); // buy(1): its confirmation's buy
		LoginSteps.tapRow(LoginSteps.firstRow("alert", "meli"));
		LoginSteps.until(() -> BagSteps.item("itemTemplate-43040") != null);
		LoginSteps.until(() -> Strings.get("STR_XY_PROPOSE_INFO3").equals(((PaddedWidget) await("mgmg").findByName("but1")).getText()));
		tap("mgmg", "but1");
		assertEquals("itemTemplate-43040", bride.data("propose").get("tokenId"));
		bride.send("agreePropose", bride.avatarId, "{\"targetId\":\"" + me + "\"}");
		LoginSteps.until(() -> bride.avatarId.equals(MarriageManager.getInstance().getSpouseId()));
		assertNull(ParkerGame.findScene("mgmg"));
		bride.close();
	}
}
