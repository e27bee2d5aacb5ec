package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;

import android.app.AlertDialog;
import android.widget.EditText;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.core.Strings;

import java.lang.reflect.Field;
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
		((TextItem) await(screen).findByName(field)).isScrollable();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		turn(50);
	}

	/** The text of the last toast shown (Strings.toast), null if none. */
	static String lastToast() throws Exception {
		Field f = Strings.class.getDeclaredField("toast");
		f.setAccessible(true);
		Scene toast = (Scene) f.get(null);
		return toast == null ? null : ((TextLabel) toast.getFirstChild()).getText();
	}

	/** Turns the looper until the toast shows the text (at most 20 s). */
	static void awaitToast(String text) throws Exception {
		for (int i = 0; i < 200 && !text.equals(lastToast()); i++)
			turn(100);
		Assert.assertEquals(text, lastToast());
	}

	/** Turns the looper until the screen named is gone (at most 20 s). */
	static void awaitGone(String name) throws Exception {
		for (int i = 0; i < 200 && com.cyvetra.engine.core.ParkerGame.findScene(name) != null; i++)
			turn(100);
		Assert.assertNull(name + " still open", com.cyvetra.engine.core.ParkerGame.findScene(name));
	}

	/** Server names in svch's list svlt, once it has rows. */
	static List<String> serverRows() throws Exception {
		FlowContainer list = (FlowContainer) await("svch").findByName("svlt");
		for (int i = 0; i < 100 && list.getFirstChild() == null; i++)
			turn(100);
		List<String> names = new ArrayList<String>();
		for (Widget row = list.getFirstChild(); row != null; row = row.next)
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
