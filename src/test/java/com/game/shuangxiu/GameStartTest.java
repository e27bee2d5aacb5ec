/*
 * Drives a full game start under Robolectric for a returning player, then checks which screens
 * opened and what the login screen shows. The test stores an account with returningPlayer and
 * calls startStandIns and startGame. It then advances time in turns of 1000 until the current
 * screen is named main. The screens that opened are read back from log lines tagged parker.
 * Finally the account field is answered through the newest alert dialog, to check that the typed
 * text reaches the field.
 */
package com.game.shuangxiu;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;

import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.TextItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 and 4: a returning player's start, with the stand-ins, goes splg, qcheck, ..., main, the saved account filled in. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Test
	public void startReachesTheLoginScreenWithTheSavedAccount() throws Exception {
		assertEquals("com.game.shuangxiu", RuntimeEnvironment.getApplication().getPackageName()); // the app's manifest (pom: aapt)
		GameLauncher.returningPlayer("player01", "secret01");
		GameLauncher.startStandIns();
		GameLauncher.startGame();
		// Capped at 60 turns, so a start that never reaches main ends the loop rather than
		// hanging, and the asserts below then decide.
		for (int s = 0; s < 60 && !"main".equals(UiLoader.getCurrentScreen().name); s++) {
			GameLauncher.turn(1000);
		}
		List<String> opened = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("parker")) {
			if (item.msg.startsWith("[open screen ")) {
				// Messages look like "[open screen NAME]"; 13 is the length of "[open screen " and
				// the last "]" is cut, so "[open screen main]" gives "main".
				opened.add(item.msg.substring(13, item.msg.length() - 1));
			}
		}
		assertEquals("[splg, qcheck]", opened.subList(0, 2).toString()); // then rsdown and qcheck again while the update downloads
		assertEquals("main", opened.get(opened.size() - 1));
		Screen main = UiLoader.getCurrentScreen();
		assertEquals("player01", ((TextItem) main.findByName("acct")).getText());
		assertEquals("secret01", ((TextItem) main.findByName("pswd")).getText());

		EditField acct = (EditField) main.findByName("acct"); // a tap asks the platform's text input for the field
		acct.isScrollable();
		ShadowLooper.idleMainLooper();
		// Taken after the looper idles so the dialog exists; the cast below requires its view to
		// be an EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("player02");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("player02", acct.getText());
	}
}
