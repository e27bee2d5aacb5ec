/*
 * Handles TalsaRen's reply either for guest auto-registration or for an account bind, chosen by
 * the owner's bindingAccount flag. On state 0 it parses user_id, user_name, sign and need_bind and
 * records user_id as the owner's openId. When binding, need_bind 0 starts TalsaRen.bind; otherwise
 * the guest credentials are saved under type "youke" and the login request is sent. Error replies
 * are reported to the user only when not binding. owner.finishStartup runs at the end of every
 * call.
 */
package com.game.login;

import com.game.core.Strings;
import com.game.message.LoginRequest;
import com.game.shuangxiu.GameMainActivity;
import com.game.util.GameUtils;
import com.talsaren.android.TalsaRen;
import com.cyvetra.json.DataException;

final class LemonLoginHandler implements TalsaRen.LoginListener {
    LemonLoginHandler(LoginController ref) {
        this.owner = ref;
    }

    @Override
    public void onComplete(int state, String message, String data) {
        if (state == 0) {// 返回码为0，代表请求成功，继续处理，否则返回错误中转
            com.cyvetra.util.AppLog.debug(">>>>>>data:" + (data == null ? null : "***"));
            if (owner.autoRegistering) {
                Strings.showToast(Strings.get("STR_KSZCCG"));
            }
            try {
                com.cyvetra.json.JsonParser jsonParser = new com.cyvetra.json.JsonParser(data);
                com.cyvetra.json.DataObject json = (com.cyvetra.json.DataObject) jsonParser.nextValue();
                String user_id = json.getString("user_id");
                String user_name = json.getString("user_name");
                String sign = json.getString("sign");
                int need_bind = json.getInt("need_bind");
                com.cyvetra.util.AppLog.info(">>>>>>user_id:", user_id);
                com.cyvetra.util.AppLog.info(">>>>>>user_name:", user_name);
                com.cyvetra.util.AppLog.info(">>>>>>sign:", sign == null ? null : "***");
                owner.openId = user_id; //保存返回值用于后续的服务器连接处理

                if (owner.bindingAccount) {
                    if (need_bind == 0) {//用户未认证过
                        Strings.setLoading(false);
                        // The device id taken from GameMainActivity.instance is passed as the bind
                        // sign, together with the account and password already held on the owner.
                        String bindSign = GameUtils.getDeviceId(GameMainActivity.instance);
                        TalsaRen.bind(GameMainActivity.instance, owner.bindAccount, owner.bindPassword, bindSign, owner.bindListener); //绑定帐号
                    } else {
                        Strings.showToast(Strings.get("STR_BOUND_YET"));
                    }
                } else {
                    // On the guest path the returned user_name becomes the stored account with an
                    // empty password. It is set on the owner and persisted before the login
                    // request goes out.
                    owner.setCredentials(user_name, "", "youke");
                    owner.resourceManager.saveAccount(user_name, "", "youke");
                    LoginRequest.sendLoginRequest(user_id, owner.loginCallback);
                }
            } catch (DataException e) {
                e.printStackTrace();
                Strings.setLoading(false);
            }
        } else { //服务器返回错误，写下日志，并告示用户
            if (!owner.bindingAccount) {
                com.cyvetra.util.AppLog.info(">>>>>>code:", String.valueOf(state));
                com.cyvetra.util.AppLog.info(">>>>>>message:", message);
                Strings.showToast(Strings.get("STR_AUTO_REGIST_ERROR") + message, 2000);
                Strings.setLoading(false);
            }
        }
        // This is reached on success, on an error state and after a caught DataException alike,
        // because the catch block does not return.
        owner.finishStartup();
    }

    final LoginController owner;
}
