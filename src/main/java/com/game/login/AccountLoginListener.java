/*
 * Handles the result of a TalsaRen account login. On code 0 it parses the JSON payload for
 * user_id, user_name and sign, and stores user_id as the owner's openId. It then sends the game
 * login request with the owner's loginCallback and saves the owner's login account, password and
 * type. Any other code logs the code and message, clears the loading state and toasts the message.
 * All state it reads or writes lives on the LoginController passed in.
 */
package com.game.login;

import android.util.Log;

import com.game.core.Strings;
import com.game.message.LoginRequest;
import com.talsaren.android.TalsaRen;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonParser;
import com.cyvetra.util.AppLog;

final class AccountLoginListener implements TalsaRen.LoginListener {
    AccountLoginListener(LoginController ref) {
        this.owner = ref;
    }

    @Override
    public void onComplete(int errorCode, String message, String data) {
        if (errorCode == 0) {// 成功
            AppLog.info(this, "登陆成功！");
            try {
                JsonParser jsonParser = new JsonParser(data);
                DataObject json = (DataObject) jsonParser.nextValue();
                String user_id = json.getString("user_id");
                String user_name = json.getString("user_name");
                String sign = json.getString("sign");
                Log.i(">>>>>>user_id:", user_id);
                Log.i(">>>>>>user_name:", user_name);
                // The sign is logged only as "***" or null, so its value never reaches the log.
                Log.i(">>>>>>sign:", sign == null ? null : "***");
                owner.openId = user_id; // 记录OPEN_ID，以便服务器连接使用
                LoginRequest.sendLoginRequest(user_id, owner.loginCallback);
                owner.resourceManager.saveAccount(owner.loginAccount, owner.loginPassword, owner.accountType);
            } catch (DataException e) {
                e.printStackTrace();
                AppLog.logException(this, e);
            }
        } else {// 失败
            AppLog.warn(this, "登陆失败！ errorCode：" + String.valueOf(errorCode) + " message:" + message);
            Strings.setLoading(false);
            Strings.showToast(message, 2000);
        }
    }

    final LoginController owner;
}
