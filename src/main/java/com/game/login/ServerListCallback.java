/*
 * Fills the controller's avatar slots from the recent-server list returned over HTTP, then
 * refreshes the recent-login display and clears the loading state. A parse error or a failed
 * request clears loading and shows the STR_WLQJ toast for two seconds.
 */
package com.game.login;

import com.game.core.Strings;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.http.HttpCallback;
import com.cyvetra.util.AppLog;

/** 最近登陆服务器回调 */
final class ServerListCallback implements HttpCallback {
    /** 登录控制器 */
    final LoginController owner;

    /**
     * 构造函数
     * @param controller 登录控制器
     */
    ServerListCallback(LoginController controller) {
        this.owner = controller;
    }

    @Override
    public final void onSuccess(String result) {
        try {
            AppLog.info(this, result);

            // 修正结果中的引号
            int i = 0;
            // Undoes the escaping of a list sent as a quoted string. For example,
            // {"lastSelServerList":"[{\"id\":1}]"} becomes {"lastSelServerList":[{"id":1}]}.
            String s = result.replace("\\\"", "\"").replace("\"[", "[").replace("]\"", "]");

            JsonParser jp = new JsonParser(s);
            DataObject json = (DataObject) jp.nextValue();
            JsonArray serverList = json.getArray("lastSelServerList");

            // Creates one AvatarInfo per entry, in order from slot 0, so avatarSlots must have
            // room for every entry returned.
            for (i = 0; i < serverList.size(); i++) {
                owner.avatarSlots[i] = new AvatarInfo(owner,
                        serverList.getObject(i));
            }

            owner.fillRecentLogins();
            Strings.setLoading(false);
        } catch (DataException ex) {
            Strings.setLoading(false);
            Strings.showToast(Strings.get("STR_WLQJ"), 2000);
            ex.printStackTrace();
            AppLog.logException(this, ex);
        }
    }

    @Override
    public final void onFailure(String url, String errors) {
        Strings.setLoading(false);
        Strings.showToast(Strings.get("STR_WLQJ"), 2000);
        AppLog.info(this, new StringBuilder().append("获取最近登录服务器列表失败， errors: ")
                .append(errors).append(" url:").append(url).toString());
    }
}
