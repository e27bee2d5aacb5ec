package com.game.shuangxiu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.game.actor.PlayerUnit;
import com.game.login.LoginController;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.MainActivity;
import com.cyvetra.engine.widget.EditField;
import com.talsaren.android.TalsaRen;

/** The game's launcher: the engine's activity with the game's folders, its first screen and the text input. */
public final class GameMainActivity extends MainActivity {
	/** The running activity (the Context handed to TalsaRen and GameUtils.getDeviceId) */
	public static GameMainActivity instance;

	/** EditField constraints (MIDP TextField style): numeric input and masked input */
	private static final int NUMERIC = 2;
	private static final int PASSWORD = 0x10000;

	public GameMainActivity() {
		instance = this;
	}

	@Override
	public final void initResources() {
		GameConfig.atlasFile = "font/font.fnt";
		GameConfig.assetDirectory = "res/";
		GameConfig.cacheDirectory = "ui/";
	}

	@Override
	public final void initGame() {
		LoginController.getInstance().initLogin();
	}

	/** Shows the platform's text input for the touched EditField and hands the typed text back to it. */
	@Override
	public final void onEngineMessage(Message msg, final EditField editNode) {
		if (msg.peekData() == null) { // the charge buttons' empty message: the SDK's pay page for this server and role
			TalsaRen.purchase(this, LoginController.getInstance().getServerId(), PlayerUnit.mainPlayer.getName(),
					PlayerUnit.mainPlayer.getGId(), "", new TalsaRen.PurchaseListener() {
						public void onComplete(int code, String message) {
						}
					});
			return;
		}
		Bundle data = msg.getData();
		int constraints = data.getInt("constraints");
		final EditText input = new EditText(this);
		input.setText(data.getString("content"));
		input.setHint(data.getString("tips"));
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(data.getInt("maxSize")) });
		boolean numeric = (constraints & NUMERIC) == NUMERIC;
		boolean password = (constraints & PASSWORD) == PASSWORD;
		input.setInputType(numeric
				? InputType.TYPE_CLASS_NUMBER | (password ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0)
				: InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		new AlertDialog.Builder(this).setTitle(data.getString("title")).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String text = input.getText().toString();
						postRunnable(new Runnable() {
							public void run() {
								if (editNode != null) {
									editNode.updateText(text);
								}
							}
						});
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
