/*
 * Handles registration. On success it stores user_id as openId, shows a success toast, saves the
 * account and immediately sends an HTTP login request with loginCallback, so registration flows
 * straight into login. On failure it logs the code and message and shows the message.
 */
package com.game.login;

import com.game.core.Strings;
import com.talsaren.android.TalsaRen;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonParser;
import com.cyvetra.util.AppLog;

/** 注册回调 */
final class RegisterCallback implements TalsaRen.LoginListener {
    /** 登录控制器 */
    final LoginController owner;

    /**
     * 构造函数
     * @param controller 登录控制器
     */
    RegisterCallback(LoginController controller) {
        this.owner = controller;
    }

    @Override
    public final void onComplete(int errorCode, String message, String data) {
        if (errorCode == 0) {
            AppLog.info(this, "注册成功");

            try {
                JsonParser jp = new JsonParser(data);
                // If the payload does not parse as a JSON object, the exception is only logged,
                // and no toast or login request follows.
                DataObject curVisitorInfo = (DataObject) jp.nextValue();

                String userId = curVisitorInfo.getString("user_id");
                String userName = curVisitorInfo.getString("user_name");
                curVisitorInfo.getString("sign");
                AppLog.info(this, ">>>>>>user_id:" + userId);
                AppLog.info(this, ">>>>>>user_name:" + userName);

                owner.openId = userId;
                // 显示提示信息
                Strings.showToast(Strings.get("STR_ZCCG"), 2000);

                // openId is assigned above before this point, because the login request below
                // sends it.
                owner.resourceManager.saveAccount(owner.loginAccount, owner.loginPassword, owner.accountType);

                // 直接发送登录请求
                owner.httpClient.sendLoginRequest(owner.openId, owner.loginCallback);
            } catch (DataException ex) {
                ex.printStackTrace();
                AppLog.logException(this, ex);
            }
        } else {
            AppLog.error(this, "注册失败， errorCode = " + String.valueOf(errorCode) + " message: " + message);

            // 显示提示信息
            Strings.showToast(message);
        }
    }
}
