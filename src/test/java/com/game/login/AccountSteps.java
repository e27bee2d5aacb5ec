package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;

import android.app.AlertDialog;
import android.widget.EditText;

import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account screens' steps as a user takes them (jobs 5 to 9); no tests here. */
final class AccountSteps {
	private AccountSteps() {
	}

	/** A tap on the field, the text typed into the platform's input dialog and OK (the field's enter action runs). */
	static void enter(String screen, String field, String text) throws Exception {
		tap(screen, field);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		turn(50);
	}

	/** Turns the looper until the toast shows the text (at most 20 s). */
	static void awaitToast(String text) throws Exception {
		for (int i = 0; i < 200 && !text.equals(LoginSteps.lastToast()); i++)
			turn(100);
		Assert.assertEquals(text, LoginSteps.lastToast());
	}

	/** Turns the looper until the screen named is gone (at most 20 s). */
	static void awaitGone(String name) throws Exception {
		for (int i = 0; i < 200 && com.cyvetra.engine.core.ParkerGame.findScene(name) != null; i++)
			turn(100);
		Assert.assertNull(name + " still open", com.cyvetra.engine.core.ParkerGame.findScene(name));
	}

	/** Server names in svch's list svlt, once it has rows. */
	static List<String> serverRows() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Widget row : LoginSteps.rows("svch", "svlt"))
			names.add(row.getListener().getString("svna"));
		return names;
	}

	/** main → regbt → regt; the account and the password twice typed; ctacct. */
	static void register(String acct, String pwd) throws Exception {
		tap("main", "regbt");
		enter("regt", "dacct", acct);
		enter("regt", "dpswd", pwd);
		enter("regt", "dpswdf", pwd);
		tap("regt", "ctacct");
	}

	/** The account and password typed on main; login. */
	static void login(String acct, String pwd) throws Exception {
		enter("main", "acct", acct);
		enter("main", "pswd", pwd);
		tap("main", "login");
	}

	/** svch's bktmain back to main. */
	static void backToMain() throws Exception {
		tap("svch", "bktmain");
		awaitGone("svch");
		await("main");
	}

	static String mainField(String name) throws Exception {
		return ((TextItem) await("main").findByName(name)).getText();
	}
}
