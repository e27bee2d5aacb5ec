/*
 * Connects to the chosen game server and sends the login request. It reads host, port, serverId
 * and avatarId from pendingParams, records the avatar, and connects with a packet that carries
 * serverId as its session id. The controller is then registered as listener. A login packet is
 * built and sent only when the connection succeeded and loadedPages is set. Errors while building
 * or sending show a toast and reset the loading and status display.
 */
package com.game.login;

import com.game.core.Strings;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.ConnectPacket;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

/** 登录任务 */
final class LoginTask implements Runnable {

    /** 登录控制器 */
    final LoginController owner;

    /**
     * 构造函数
     * @param controller 登录控制器
     */
    LoginTask(LoginController controller) {
        this.owner = controller;
    }

    @Override
    public final void run() {
        String host = owner.pendingParams.getString("host");
        int port = owner.pendingParams.getInt("port");
        String serverId = owner.pendingParams.getString("serverId");
        String avatarId = owner.pendingParams.getString("avatarId");

        // 构造当前角色数据
        owner.avatarInfo = new AvatarInfo(owner, avatarId, serverId);

        ConnectPacket connectPacket = new ConnectPacket();
        connectPacket.setSessionId(serverId);

        // 连接游戏服务器
        boolean connected = ConnectionManager.getInstance().connect(host, port,
                connectPacket, owner.netListener);

        // Registration happens whether or not connect succeeded.
        ConnectionManager.getInstance().registerListener(owner, owner);

        if (connected) {
            if (owner.loadedPages != null) {
                // 发起登录请求
                try {
                    // The body is a seven-element array: "login", "", 1, "", "", 0, then the
                    // parameter object serialised to a string. The server therefore receives the
                    // parameters as text nested inside the array.
                    String key, passport, ipq;
                    Integer qplus, i3366;
                    String currentTime = String.valueOf(System
                            .currentTimeMillis());
                    // key is the controller's account signature, passport is the openId stored by
                    // the account callbacks, and ipq comes from loadedPages.
                    key = owner.getAccountSignature();
                    passport = owner.openId;
                    ipq = (String) owner.loadedPages.get("ipq");
                    qplus = 0;
                    i3366 = 0;
                    JsonArray array = new JsonArray();
                    DataObject json = new DataObject();
                    json.put("yellow", "0_1");
                    json.put("time", currentTime);
                    json.put("vip", "0_1");
                    json.put("key", key);
                    json.put("spId", "1");
                    json.put("fatigue", "1");
                    json.put("green", "1_1");
                    json.put("netbar", "-1");
                    json.put("blue", "0_1");
                    json.put("passport", passport);
                    json.put("ipq", ipq);
                    json.put("red", "0_1");
                    json.put("superQQ", "");
                    json.put("qplus", qplus);
                    json.put("i3366", i3366);
                    json.put("sFrom", "website");
                    json.put("pink", "1_1");
                    array.add("login");
                    array.add("");
                    array.add(1);
                    array.add("");
                    array.add("");
                    array.add(0);
                    array.add(json.toString());

                    Packet packet = new Packet();
                    packet.setBody(array.toString());
                    ConnectionManager.getInstance().sendPacket(packet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLog.logException(this, ex);
                    Strings.showToast(Strings.get("STR_DLYC"), 2000);
                    Strings.setLoading(false);
                    LoginController.clearStatusLines();
                }
            }
        }
    }
}
