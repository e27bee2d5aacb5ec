/*
 * Finishes a password change. On success it stores the new password for the account and closes the
 * "xgmm" scene if it is open. Whatever the result, it shows the server's message and clears the
 * loading state.
 */
package com.game.login;

import com.game.core.Strings;
import com.talsaren.android.TalsaRen;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;

/** 修改密码回调 */
final class ChangePwdCallback implements TalsaRen.Change_pwdListener {
    /** 登录控制器 */
    final LoginController owner;

    /**
     * 构造函数
     * @param controller 登录控制器
     */
    ChangePwdCallback(LoginController controller) {
        this.owner = controller;
    }

    @Override
    public final void onComplete(int errorCode, String message) {
        if (errorCode == 0) {
            owner.resourceManager.updateAccountValue(owner.account, owner.password);
            Widget resetPwdScene = ParkerGame.findScene("xgmm");
            // The scene may already be closed, in which case the removal is skipped.
            if (resetPwdScene != null) {
                resetPwdScene.removeFromParent();
            }
        }

        // 显示提示信息
        Strings.showToast(message);
        // 恢复按钮
        Strings.setLoading(false);
    }
}
