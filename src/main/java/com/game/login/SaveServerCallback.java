/*
 * Logs the outcome of saving the most recently used server: the reply on success and the error
 * text on failure, with no other effect.
 */
package com.game.login;

import com.cyvetra.net.http.HttpCallback;
import com.cyvetra.util.AppLog;

/**
 * 保存最近登录服务器回调
 */
final class SaveServerCallback implements HttpCallback {
    /** 登录控制器 */
    final LoginController owner;

    /**
     * 构造函数
     * @param controller 登录控制器
     */
    SaveServerCallback(LoginController controller) {
        this.owner = controller;
    }

    @Override
    public final void onSuccess(String result) {
        AppLog.info("保存最近登录服务器成功==" + result);
    }

    @Override
    public final void onFailure(String url, String errors) {
        AppLog.info("保存最近登录服务器失败==" + errors);
    }
}
