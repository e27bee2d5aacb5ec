package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, family mail: the leader opens the family mail panel (fmlymail, from the management tab), its list of family
 * mails is empty; he writes and sends one (sendMail of mailType F), the panel closes, and opened again it lists the
 * mail that reached the family, himself too.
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
}
