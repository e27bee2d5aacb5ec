package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, family mail: a member reads the leader's family mail in his mail box (player tab); made the leader, he opens the family mail panel (fmlymail, from the management tab), its list of family
 * mails is empty; he writes and sends one (sendMail of mailType F), the panel closes, and opened again it lists the
 * mail that reached the family, himself too.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyMailJobTest {
	@Test
	public void theLeaderMailsHisFamily() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("writer15");
		try (OtherPlayer chief = new OtherPlayer("chief15")) {
			chief.send("newFamily", chief.avatarId, "{\"name\":\"Letters15\",\"announce\":\"Welcome\"}");
			chief.data("newFamily");
			chief.send("inviteMember", chief.avatarId, "{\"avatarName\":\"writer15\",\"avatarSvrId\":1}");
			chief.data("inviteMember");
			LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // agreed: a member
			tap("family", "close");
			chief.send("sendMail", chief.avatarId, "{\"mailType\":\"F\",\"title\":\"Meet\",\"content\":\"At the temple\"}");
			chief.data("sendMail");
			tap("risk", "mailbt"); // the member reads it in his mail box
			Widget mail = MailJobTest.firstMail("wjyj");
			assertEquals("Meet", MailJobTest.text(mail, "title"));
			LoginSteps.tapRow(mail);
			assertTrue(LoginSteps.label("yjck", "text").contains("At the temple"));
			tap("yjck", "ycck");
			tap("mail", "cloyj");
			chief.send("changeFamilyLeader", chief.avatarId, "{\"avatarId\":\"" + PlayerUnit.mainPlayer.getGId() + "\"}");
			LoginSteps.until(() -> PlayerUnit.mainPlayer.getInt2("roleFamily") == 3); // now the leader: the family panel shows it
		}
		assertEquals("Letters15", LoginSteps.label("family", "name"));

		tap("family", "fmmang");
		tap("family", "femail");
		turn(1000);
		assertNull(await("fmlymail").findByName("maillt").getFirstChild());
		type("fmlymail", "mtitle", "Gathering");
		type("fmlymail", "mcontent", "At the temple tonight");
		tap("fmlymail", "btnsend");
		LoginSteps.until(() -> ParkerGame.findScene("fmlymail") == null);

		tap("family", "femail");
		Widget row = LoginSteps.firstRow("fmlymail", "maillt");
		assertEquals("Gathering", ((TextLabel) row.findByName("title")).getText());
		assertEquals("writer15", ((TextLabel) row.findByName("srcName")).getText());
	}
}
