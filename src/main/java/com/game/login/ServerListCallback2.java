/*
 * Receives the server-list HTTP reply. It parses the JSON, keeps only its "ipq" value in the
 * owner's loadedPages table and hands "serverList" to the owner for display. It then sends a
 * registration request carrying the owner's openId, with the owner's registCallback as its
 * callback. A parse failure and an HTTP failure both clear the loading state and show the STR_WLQJ
 * toast.
 */
package com.game.login;

import com.game.core.GameUrls;
import com.game.core.Strings;
import com.cyvetra.json.DataException;
import com.cyvetra.net.http.HttpCallback;
import com.cyvetra.net.http.HttpDispatcher;
import com.cyvetra.net.http.HttpRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class ServerListCallback2 implements HttpCallback {
    ServerListCallback2(LoginController ref) {
        this.owner = ref;
    }

    @Override
    public void onSuccess(String s) {
        try {
            com.cyvetra.util.AppLog.info(this, s);
            com.cyvetra.json.JsonParser parser = new com.cyvetra.json.JsonParser(s);
            com.cyvetra.json.DataObject json = (com.cyvetra.json.DataObject) parser.nextValue();

            if (owner.loadedPages == null) {
                owner.loadedPages = new Hashtable<String, String>();
            }
            // The table is cleared on every reply, so entries from an earlier list never outlive a
            // refresh.
            owner.loadedPages.clear();

            String ipq = (String) json.get("ipq");
            owner.loadedPages.put("ipq", ipq);
            com.cyvetra.json.JsonArray serverList = (com.cyvetra.json.JsonArray) json.get("serverList");
            owner.showServerList(serverList);
            // 发送注册请求
            String openId = owner.openId;
            HttpCallback callback = owner.registCallback;
            List list = new ArrayList();
            list.add(new BasicNameValuePair("user", openId));
            // Appending the current milliseconds gives each registration request a distinct URL.
            HttpRequest request = new HttpRequest(GameUrls.userRegistUrl.concat("?time=" + System.currentTimeMillis()),
                    callback, list);
            HttpDispatcher.getInstance().send(request);
            Strings.setLoading(false);
        } catch (DataException e) {
            Strings.setLoading(false);
            Strings.showToast(Strings.get("STR_WLQJ"), 2000);
            e.printStackTrace();
            com.cyvetra.util.AppLog.logException(this, e);
        }
    }

    @Override
    public void onFailure(String url, String errors) {
        Strings.setLoading(false);
        Strings.showToast(Strings.get("STR_WLQJ"), 2000);
        com.cyvetra.util.AppLog.info(this, "获取服务器列表失败， errors: " + errors + " url:" + url);
    }

    final LoginController owner;
}
