package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, praying: the incense he offers earns him 10 merit; the temple's pray panel (fmlypray) lists Heaven's
 * blessings, and one raised a level (LV0 → LV1) costs its 10 merit; a second level is refused (the Heaven god's
 * level 1 allows blessings up to level 1, and no merit is left).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyPrayJobTest {
	@Test
	public void aMemberRaisesAHeavenBlessing() throws Exception {
		SocialSteps.foundFamily("prayer15", "Prayers15");
		assertEquals("Prayers15", LoginSteps.label("family", "name"));
		tap("family", "fmpray");
		tap("family", "yujin");
		LoginSteps.until(() -> "10/100".equals(LoginSteps.label("family", "expgu")));

		tap("family", "btnpray");
		tap("fmlypray", "skyitem");
		Widget list = await("fmlypray").findByName("skym").findByName("list"); // the heaven god's page
		LoginSteps.until(() -> list.getFirstChild() != null);
		Widget row = list.getFirstChild();
		assertEquals("Heaven's Strength", ((TextLabel) row.findByName("name")).getText());
		assertEquals("LV0", ((TextLabel) row.findByName("level")).getText());
		assertTrue(LoginSteps.label("fmlypray", "fameinfo").startsWith("Merit:10"));
		LoginSteps.tapRow(row);
		LoginSteps.until(() -> "LV1".equals(((TextLabel) row.findByName("level")).getText()));
		assertTrue(LoginSteps.label("fmlypray", "fameinfo").startsWith("Merit:0"));

		turn(2100);
		LoginSteps.tapRow(row);
		turn(1000);
		assertEquals("LV1", ((TextLabel) row.findByName("level")).getText());
	}
}
