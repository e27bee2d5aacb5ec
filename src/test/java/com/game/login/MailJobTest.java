package com.game.login;

import static com.game.login.LoginSteps.label;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.login.SocialSteps.enter;
import static com.game.login.SocialSteps.twoPlayers;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.server.OtherPlayer;

/**
 * Job 34: the other player's mail waits in the mailbox (the player tab, as no system mail is kept); five newer ones fill
 * the first page, so it is on the second (pgr); read, answered from the mail read, the answer reaches him and shows
 * among the mails sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobTest {
	/** The first mail listed on the mailbox page named (xtyj, wjyj, sjx), waiting for the list to fill. */
	static Widget firstMail(String page) throws Exception {
		until(() -> ((Layer) await("mail")).getByKey(page).findByName("maillt").getFirstChild() != null);
		return ((Layer) await("mail")).getByKey(page).findByName("maillt").getFirstChild();
	}

	static String text(Widget row, String label) {
		return ((TextLabel) row.findByName(label)).getText();
	}

	@Test
	public void readsAndAnswersAMail() throws Exception {
		OtherPlayer bob = twoPlayers("hero34", "Bob34");
		bob.send("sendMail", bob.avatarId, "{\"content\":\"see you at the gate\",\"mailType\":\"U\",\"dstSvrId\":1,\"srcName\":\"Bob34\",\"title\":\"Hello\",\"dstName\":\"hero34\",\"needPay\":0}");
		bob.reply("sendMail");
		for (int i = 0; i < 5; i++) {
			bob.send("sendMail", bob.avatarId, "{\"content\":\"-\",\"mailType\":\"U\",\"dstSvrId\":1,\"srcName\":\"Bob34\",\"title\":\"Newer\",\"dstName\":\"hero34\",\"needPay\":0}");
			bob.reply("sendMail");
		}

		tap("risk", "mailbt");
		assertEquals("Newer", text(firstMail("wjyj"), "title"));
		assertEquals("1/2", ((TextLabel) ((Layer) await("mail")).getByKey("wjyj").findByName("page")).getText());
		tap(((Layer) await("mail")).getByKey("wjyj").findByName("pgr"));
		until(() -> "Hello".equals(text(firstMail("wjyj"), "title")));
		Widget mail = firstMail("wjyj");
		assertEquals("From[1 server]Bob34", text(mail, "srcName"));
		assertEquals("Hello", text(mail, "title"));
		tapRow(mail);
		assertTrue(label("yjck", "text").contains("see you at the gate"));

		tap("yjck", "yjgn0");
		enter("mail", "cont", "on my way");
		tap("mail", "sdmail");
		JSONObject answer = new JSONObject((String) bob.reply("newMail").get(6)).getJSONObject("data");
		assertEquals("hero34", answer.getString("srcName"));
		assertEquals("on my way", answer.getString("content"));
		assertEquals("to:[1 server]Bob34", text(firstMail("sjx"), "srcName"));
	}
}
