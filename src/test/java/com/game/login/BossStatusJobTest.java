package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.MapScene;
import com.game.actor.Monster;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41, the world bosses: in the activity panel hdui the World Boss (guide type 5, actType 3) and cyhd ask for the
 * bosses (bossStatus); the panel bsui shows its times and the Demon Ape (boss0) alive on his line: no one has killed it
 * (wrjs0), no killer to show (jsbt0); the Rat King (boss1), which he killed first, names him (jsbt1's txtn); the
 * rewards show their items (icon0); its kill0 asks the way to it, which he walks.
 */
@RunWith(RobolectricTestRunner.class)
public class BossStatusJobTest {
	@Test
	public void bossPanelShowsTheBossAlive() throws Exception {
		CombatSteps.enterAs("hunter41");
		Monster rat = CombatSteps.awaitMonster("Rat King");
		WorldSteps.tapActor(rat);
		LoginSteps.until(() -> !MapScene.instance.getMonsters().contains(rat));

		tap("risk", "hdbt");
		tap(LoginSteps.rows("hdui", "guidlt").get(2)); // the World Boss
		tap("hdui", "cyhd");
		Widget bosses = await("bsui");
		assertEquals("All day;", LoginSteps.label("bsui", "time"));
		assertFalse(bosses.findByName("jsbt0").isVisible());
		assertFalse(bosses.findByName("jsz0").isVisible());
		assertTrue(bosses.findByName("wrjs0").isVisible());
		assertEquals("hunter41", ((TextLabel) bosses.findByName("jsbt1").findByName("txtn")).getText());
		assertFalse(bosses.findByName("wrjs1").isVisible());
		assertEquals("item_5", CombatSteps.field(bosses.findByName("icon0"), "imageName"));

		tap("bsui", "kill0"); // the way to it (objectPath): he walks to where it stands on his map
		MapSteps.awaitCell(PlayerUnit.mainPlayer, 4, 4);
	}
}
