package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, family mail: the leader opens the family mail panel (fmlymail, from the management tab), its list of family
 * mails is empty; he writes and sends one (sendMail of mailType F), the panel closes, and opened again it lists the
 * mail that reached the family, himself too. A member reads the leader's family mail in his mail box (player tab).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyMailJobTest {
	@Test
	public void theLeaderMailsHisFamily() throws Exception {
		SocialSteps.foundFamily("writer15", "Letters15");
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

	@Test
	public void aMemberReadsTheFamilyMail() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("reader16");
		try (OtherPlayer leader = new OtherPlayer("chief16")) {
			leader.send("newFamily", leader.avatarId, "{\"name\":\"Letters16\",\"announce\":\"Welcome\"}");
			leader.data("newFamily");
			leader.send("inviteMember", leader.avatarId, "{\"avatarName\":\"reader16\",\"avatarSvrId\":1}");
			leader.data("inviteMember");
			LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // agreed
			tap("family", "close");
			leader.send("sendMail", leader.avatarId, "{\"mailType\":\"F\",\"title\":\"Gathering\",\"content\":\"At the temple tonight\"}");
			leader.data("sendMail");

			tap("risk", "mailbt");
			Widget mail = MailJobTest.firstMail("wjyj");
			assertEquals("Gathering", MailJobTest.text(mail, "title"));
			LoginSteps.tapRow(mail);
			assertTrue(LoginSteps.label("yjck", "text").contains("At the temple tonight"));
		}
	}
}
