package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.EditField;
import com.game.actor.PlayerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30's checks: chname without a name asks for none (the game's toast, no dialog); a name that a role has already
 * (his own) is refused by the server (code -2, error.ddf's text as a toast): the name and the card stay.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameCheckTest {
	@Test
	public void noNameAndTakenNameAreRefused() throws Exception {
		BagSteps.enterWithItems("keepname01");
		tap("risk", "bagbt");
		BagSteps.tapCell(BagSteps.item("itemTemplate-43090"));
		tap("itmsg2", "syon");
		tap("cname", "chname");
		assertEquals("Please enter a new name.", LoginSteps.lastToast());
		assertNull(ParkerGame.findScene("alert"));

		((EditField) await("cname").findByName("newname")).updateText("keepname01");
		tap("cname", "chname");
		RenameJobTest.confirm();
		BagSteps.until(() -> {
			try {
				String toast = LoginSteps.lastToast();
				return toast != null && toast.contains("error 2");
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("keepname01", PlayerUnit.mainPlayer.getName());
		assertNotNull(BagSteps.item("itemTemplate-43090"));
		assertNotNull(ParkerGame.findScene("cname"));
	}
}
