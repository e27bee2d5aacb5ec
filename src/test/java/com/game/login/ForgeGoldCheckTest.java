package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextLabel;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;
import com.game.item.EquipmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29's check: the multiple x5 needs 15 stones, and buying them takes 75 gold of his 50: the game says so (the
 * no-money dialog) and forges nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgeGoldCheckTest {
	@Test
	public void tooLittleGoldForTheStones() throws Exception {
		ForgeJobTest.openForgeOnSword("forge02");
		EquipmentItem sword = (EquipmentItem) BagSteps.item("itemTemplate-1");
		tap("dzaui", "qhb2");
		assertEquals("0/15", ((TextLabel) await("dzaui").findByName("qhsl")).getText());
		tap("dzaui", "jxqh");
		RenameJobTest.confirm();

		BagSteps.until(() -> ParkerGame.findScene("alert") != null);
		assertEquals(Strings.get("STR_NO_ENOUGH_MONEY"), ((TextLabel) await("alert").findByName("mess")).getText());
		turn(1000);
		assertEquals(0, sword.getStrengthLevel());
		assertEquals(50, PlayerUnit.mainPlayer.getSuperMoney());
	}
}
