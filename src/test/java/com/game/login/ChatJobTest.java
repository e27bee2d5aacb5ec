package com.game.login;

import static com.game.login.LoginSteps.firstRow;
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
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.core.Strings;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

/**
 * Job 32: from the HUD's chat lines the chat window; on the class channel a line with a face reaches the other player
 * of the class and shows in the window; the other's horn lines show in turn and the horn tells how many wait; his private message brings the notice, which opens the private chat, and the answer reaches him.
 * His world line then shows among the HUD's chat lines, over messageBar, and so do the lines after one with the signs &lt; &amp; &gt;.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
	@Test
	public void chatsOnAChannelAndInPrivate() throws Exception {
		OtherPlayer bob = twoPlayers("hero32", "Bob32");
		String hero = PlayerUnit.mainPlayer.getGId();

		tap("risk", "chatPanel");
		await("chatui");
		tap("chatui", "chwrd"); // a world line at level 1: the tip scrolls in over infoPanel
		enter("chatui", "ctext", "hello world");
		tap("chatui", "send");
		until(() -> SocialSteps.tipRow(Strings.get("STR_SPEECH_LEVEL_TIPS")));
		tap("chatui", "chcls");
		enter("chatui", "ctext", "hello class");
		tap("chatui", "cinsert");
		tapRow(firstRow("pbag", "cfac")); // the first face
		tap("chatui", "send");
		JSONObject line = new JSONObject((String) bob.reply("msg").get(6));
		assertEquals("class", line.getString("type"));
		assertEquals("hello class{f:1}", line.getString("msg"));
		assertEquals("hero32", line.getString("name"));
		until(() -> ((TextLabel) await("chatui").findByName("txarea")).getText().contains("hello class<img src =\"icon_face_1,"));
		bob.send("bugleChat", bob.avatarId, "{\"msg\":\"horn one\",\"level\":\"\",\"itemList\":[],\"serviceType\":\"horn\"}");
		bob.send("bugleChat", bob.avatarId, "{\"msg\":\"horn two\",\"level\":\"\",\"itemList\":[],\"serviceType\":\"horn\"}");
		bob.reply("msg");
		bob.reply("msg"); // his horn lines, to all
		until(() -> MapScene.instance.getIconC().getText() != null && MapScene.instance.getIconC().getText().contains("horn one"));
		tap("chatui", "chbug"); // the horn: one line still waits its turn
		until(() -> "1".equals(label("chuan", "size")));
		tap("chuan", "cbclose");

		bob.send("msg", bob.avatarId, "{\"type\":\"private\",\"msg\":\"hi hero\",\"target\":\"" + hero + "\",\"targetName\":\"hero32\",\"itemList\":[]}");
		bob.reply("msg"); // his own line back
		assertEquals("Bob", label("pinfo", "aname").substring(0, 3));
		tap("pinfo", "popen");
		tapRow(firstRow("pchat", "tlist"));
		assertTrue(label("pchat", "pctext").contains("hi hero"));
		enter("pchat", "ptext", "hello Bob"); // chatui is still open: the private chat's field takes the typing, shown in its last 8 signs
		assertEquals("...ello Bob", ((Layer) await("pchat")).getByKey("pcinfo").getListener().getValue(""));
		tap("pchat", "sendpri");
		line = new JSONObject((String) bob.reply("msg").get(6));
		assertEquals("private", line.getString("type"));
		assertEquals("hello Bob", line.getString("msg"));
		assertEquals(bob.avatarId, line.getString("target"));
		tap("pchat", "closeALL"); // back to chatui
		tap("chatui", "cchat");
		bob.send("msg", bob.avatarId, "{\"type\":\"world\",\"msg\":\"qh bob waves from the gate\",\"itemList\":[]}");
		until(() -> MapScene.instance.getIconA().getText().contains("qh bob waves from the gate")); // his world line over messageBar
		bob.send("msg", bob.avatarId, "{\"type\":\"world\",\"msg\":\"1 < 2 & 3 > 2\",\"itemList\":[]}");
		bob.send("msg", bob.avatarId, "{\"type\":\"world\",\"msg\":\"and more\",\"itemList\":[]}");
		// his words are no markup: the HUD's chat lines lay out on past them (a bare < or & stopped their parse there)
		until(() -> laidOut(MapScene.instance.getIconA()).contains("and more"));
	}

	/** The text that a ReflowText lays out, piece by piece (none when its markup did not parse). */
	private static String laidOut(ReflowText text) throws Exception {
		StringBuilder shown = new StringBuilder();
		for (Widget piece = ((Widget) CombatSteps.field(text, "content")).getFirstChild(); piece != null; piece = piece.next)
			if (piece instanceof TextItem)
				shown.append(((TextItem) piece).getText());
		return shown.toString();
	}
}
