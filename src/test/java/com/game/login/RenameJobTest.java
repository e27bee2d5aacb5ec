package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.Option;
import com.game.actor.PlayerUnit;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30: the rename card (bag, itmsg2 syon) opens cname; the name typed and confirmed (chname, the dialog's okname)
 * goes as upAvatarName and the player carries it; the gender card opens cgender, and chgender/okgender turns the
 * male role female (changeGender). Each card is used up. A rename card mailed by another player opens cname again,
 * whose oldlt lists the former name.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameJobTest {
	@Test
	public void roleRenamedAndGenderChanged() throws Exception {
		BagSteps.enterWithItems("oldname01");
		tap("risk", "bagbt");
		BagSteps.tapCell(BagSteps.item("itemTemplate-43090"));
		tap("itmsg2", "syon");
		((EditField) await("cname").findByName("newname")).updateText("newname01");
		tap("cname", "chname");
		confirm();
		BagSteps.until(() -> "newname01".equals(PlayerUnit.mainPlayer.getName()));
		BagSteps.until(() -> BagSteps.item("itemTemplate-43090") == null);

		assertEquals("male", PlayerUnit.mainPlayer.getGender());
		BagSteps.tapCell(BagSteps.item("itemTemplate-43089"));
		tap("itmsg2", "syon");
		tap("cgender", "chgender");
		confirm();
		BagSteps.until(() -> "female".equals(PlayerUnit.mainPlayer.getGender()));
		BagSteps.until(() -> BagSteps.item("itemTemplate-43089") == null);

		try (OtherPlayer bob = new OtherPlayer("Bob30")) { // his rename card comes by mail: cname lists the former name
			bob.send("sendMail", bob.avatarId, "{\"content\":\"-\",\"mailType\":\"U\",\"dstSvrId\":1,\"title\":\"Card\",\"dstName\":\"newname01\","
					+ "\"attach\":[{\"data\":{\"gId\":\"" + bob.bagItem("itemTemplate-43090") + "\",\"amount\":1}}]}");
			bob.data("sendMail");
			tap("jsui", "crole");
			tap("risk", "mailbt");
			LoginSteps.tapRow(MailJobTest.firstMail("wjyj"));
			tap("yjck", "fjbt0");
			BagSteps.until(() -> BagSteps.item("itemTemplate-43090") != null);
			tap("yjck", "ycck");
			tap("mail", "cloyj");
			tap("risk", "bagbt");
			BagSteps.tapCell(BagSteps.item("itemTemplate-43090"));
			tap("itmsg2", "syon");
			assertEquals("oldname01", ((Option) LoginSteps.firstRow("cname", "oldlt")).getText());
		}
	}

	/** The dialog's first button (OK). */
	static void confirm() throws Exception {
		tap(await("alert").findByName("meli").getFirstChild());
		turn(100);
	}
}
