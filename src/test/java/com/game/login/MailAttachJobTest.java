package com.game.login;

import static com.game.login.LoginSteps.label;
import static com.game.login.LoginSteps.tapRow;
import static com.game.login.LoginSteps.until;
import static com.game.login.MailJobTest.firstMail;
import static com.game.login.SocialSteps.enter;
import static com.game.login.SocialSteps.twoPlayers;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.core.Strings;
import com.game.item.BagItem;
import com.game.server.OtherPlayer;

/**
 * Job 34, attachments and deleting: the player attaches his elixir to a mail (and his sword, a gear), then changes the slot's item (fjbt0 again,
 * fjsz's tjfjbt takes it out) for two of his red potions (the slot fjbt0, his bag's items mlbg, the item's panel fjsz,
 * the number szsr) and sends it; they leave his bag and the other player takes them
 * into his. The other player mails two back; the player takes them from the mail read (they come into his bag), then
 * ticks the mail in the mailbox and deletes it (the alert asks first). Of his next mail of two attachments the player
 * takes one by its slot, then claim-all (yjgn2) takes the other and deletes the mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAttachJobTest {
	static int potions() {
		int n = 0;
		for (Enumeration e = CooldownArc.getInstance().getItems().elements(); e.hasMoreElements();) {
			BagItem item = (BagItem) e.nextElement();
			if ("itemTemplate-2".equals(item.getItemId()))
				n += item.getStack();
		}
		return n;
	}

	/** The empty slot fjbt0 pressed, the bag item of that template chosen in mlbg and added (fjsz's tjfjbt). */
	static void attach(String template) throws Exception {
		tap("mail", "fjbt0");
		Widget row = await("mlbg").findByName("fjlt").getFirstChild();
		while (!template.equals(row.getListener().getString("itemTpl")))
			row = row.next;
		tapRow(row);
		tap("fjsz", "tjfjbt");
	}

	@Test
	public void takesTheAttachmentAndDeletesTheMail() throws Exception {
		OtherPlayer bob = twoPlayers("hero34c", "Bob34c");
		until(() -> potions() == 5); // his kit's potions
		tap("risk", "mailbt");
		tap("mail", "xxbt");
		enter("mail", "totxt", "[1 server]Bob34c");
		attach("itemTemplate-4");
		tap("mail", "fjbt0"); // the elixir's panel: tjfjbt takes it out
		assertEquals(Strings.get("STR_YCFJ"), ((TextLabel) await("fjsz").findByName("btna")).getText());
		tap("fjsz", "tjfjbt");
		assertFalse(await("mail").findByName("fjbt0").findByName("icon").isVisible());
		attach("itemTemplate-1"); // a gear, the sword: its panel fjsz too
		assertTrue(await("mail").findByName("fjbt0").findByName("icon").isVisible());
		tap("mail", "fjbt0");
		assertEquals(Strings.get("STR_YCFJ"), ((TextLabel) await("fjsz").findByName("btna")).getText());
		tap("fjsz", "tjfjbt");
		attach("itemTemplate-2");
		tap("szsr", "clear");
		tap("szsr", "n2");
		tap("szsr", "okbt");
		tap("mail", "sdmail");
		until(() -> potions() == 3);
		String sent = new JSONObject((String) bob.reply("newMail").get(6)).getJSONObject("data").getString("gId");
		bob.send("getMailAttach", bob.avatarId, "{\"gId\":\"" + sent + "\",\"index\":0}");
		JSONObject taken = new JSONObject((String) bob.reply("itemCreated").get(6)).getJSONObject("data"); // into his bag
		assertEquals("itemTemplate-2", taken.getString("itemId"));
		assertEquals(2, taken.getInt("stack"));
		bob.data("getMailAttach");
		tap("mail", "cloyj"); // closed

		bob.send("sendMail", bob.avatarId, "{\"content\":\"for the road\",\"mailType\":\"U\",\"dstSvrId\":1,\"srcName\":\"Bob34c\",\"title\":\"Potions\",\"dstName\":\"hero34c\",\"needPay\":0,"
				+ "\"attach\":[{\"data\":{\"gId\":\"" + bob.bagItem("itemTemplate-2") + "\",\"amount\":2}}]}");
		bob.data("sendMail");

		tap("risk", "mailbt");
		tapRow(firstMail("wjyj"));
		assertTrue(label("yjck", "text").contains("for the road"));
		tap("yjck", "fjbt0");
		until(() -> potions() == 5);
		assertTrue(await("yjck").findByName("fjbt0").findByName("mask").isVisible());
		tap("yjck", "ycck");

		tap("mail", "qbbt"); // the list again
		tapRow(firstMail("wjyj").findByName("slct"));
		tap("mail", "scyj");
		assertEquals(Strings.get("STR_SCYJ"), label("alert", "mess"));
		tapRow(await("alert").findByName("meli").getFirstChild()); // OK
		until(() -> ((TextLabel) ((Layer) await("mail")).getByKey("wjyj").findByName("count")).getText().startsWith("0/"));
		assertNull(((Layer) await("mail")).getByKey("wjyj").findByName("maillt").getFirstChild());

		bob.send("sendMail", bob.avatarId, "{\"content\":\"two more\",\"mailType\":\"U\",\"dstSvrId\":1,\"srcName\":\"Bob34c\",\"title\":\"Potions\",\"dstName\":\"hero34c\",\"needPay\":0,"
				+ "\"attach\":[{\"data\":{\"gId\":\"" + bob.bagItem("itemTemplate-2") + "\",\"amount\":1}},{\"data\":{\"gId\":\"" + taken.getString("gId") + "\",\"amount\":1}}]}");
		bob.data("sendMail");
		tap("mail", "cloyj");
		tap("risk", "mailbt");
		tapRow(firstMail("wjyj"));
		tap("yjck", "fjbt0"); // the first by its slot
		until(() -> potions() == 6);
		tap("yjck", "yjgn2"); // claim-all: the other, then the mail deleted
		until(() -> potions() == 7);
		until(() -> ((TextLabel) ((Layer) await("mail")).getByKey("wjyj").findByName("count")).getText().startsWith("0/"));
		assertNull(ParkerGame.findScene("yjck"));
	}
}
