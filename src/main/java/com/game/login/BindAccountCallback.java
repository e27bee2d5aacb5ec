/*
 * Handles the result of binding an account. On success it reads user_id from the JSON payload into
 * openId, switches the controller's credentials to the bound account, saves the account and enters
 * the main menu. On failure it logs the code, clears the loading state and shows the error
 * message.
 */
package com.game.login;

import android.util.Log;

import com.game.core.Strings;
import com.talsaren.android.TalsaRen;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonParser;
import com.cyvetra.util.AppLog;

/** 绑定账号回调 */
final class BindAccountCallback implements TalsaRen.Bind_accountListener {
    /** 登录控制器 */
	final LoginController owner;

	/**
	 * 构造函数
	 * @param controller 登录控制器
	 */
	BindAccountCallback(LoginController controller) {
		this.owner = controller;
	}

	@Override
	public final void onComplete(int errorCode, String message, String data) {
		if (errorCode == 0) {
			AppLog.info(this, "bound ok！");

			try {
				JsonParser jp = new JsonParser(data);
				// data must parse to a JSON object. If parsing fails, none of the steps below run
				// and the failure is only logged.
				DataObject curVisitorInfo = (DataObject) jp.nextValue();

				String userId = curVisitorInfo.getString("user_id");
				String userName = curVisitorInfo.getString("user_name");
				curVisitorInfo.getString("sign");
				Log.i(">>>>>>user_id:", userId);
				Log.i(">>>>>>user_name:", userName);

				owner.openId = userId;

				// Runs before the save, which reads loginAccount, loginPassword and accountType
				// rather than the bind fields.
				owner.setCredentials(owner.bindAccount, owner.bindPassword, "regist");
				owner.resourceManager.saveAccount(owner.loginAccount, owner.loginPassword, owner.accountType);

				String msg = Strings.get("STR_BOUND_OK");

				owner.enterMainMenu(msg);
			} catch (DataException ex) {
				ex.printStackTrace();
				AppLog.logException(this, ex);
			}
		} else {
			AppLog.warn(this, new StringBuilder()
					.append("绑定账号失败！ errorCode：")
					.append(String.valueOf(errorCode))
					.append(" message:").append(message).toString());
			// 恢复按钮
			Strings.setLoading(false);

			// 显示提示信息
			Strings.showToast(new StringBuilder()
					.append(Strings.get("STR_BOUND_ERROR"))
					.append(message).toString(), 2000);
		}
	}
}
