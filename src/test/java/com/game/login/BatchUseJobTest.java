package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.TextElement;
import com.cyvetra.engine.widget.Widget;
import com.game.item.BagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28, batch use: the firecrackers' tooltip plsy (operationType kepiliangshiyong) uses the whole stack of 5, one
 * useItem after another's answer, while plui shows how many are left of how many; when the last is gone (itemDestroy)
 * plui closes.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchUseJobTest {
	@Test
	public void wholeStackUsed() throws Exception {
		BagSteps.enterWithItems("batch01");
		BagItem firecrackers = BagSteps.item("itemTemplate-43100");
		assertEquals(5, firecrackers.getStack());
		tap("risk", "bagbt");
		BagSteps.tapCell(firecrackers);
		tap("itmsg2", "plsy");
		Widget plui = ParkerGame.findScene("plui");
		assertNotNull(plui);
		assertEquals("5", ((TextElement) plui.findByName("max")).getText());

		BagSteps.until(() -> BagSteps.item("itemTemplate-43100") == null);
		BagSteps.until(() -> ParkerGame.findScene("plui") == null);
	}
}
