package com.game.login;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;

/** 当前Avatar数据 */
final class AvatarInfo {
    /** 登录控制器 */
    final LoginController owner;

    /** 数据 */
    DataObject json;

    /**
     * 构造函数
     * @param controller 登录控制器
     * @param data 数据
     */
    public AvatarInfo(LoginController controller, DataObject data) {
        this.owner = controller;
        this.json = new DataObject();
        this.json = data;
    }

    /**
     * 构造函数
     * @param controller 登录控制器
     * @param gameAvatarId 游戏形象ID
     * @param serverId 服务器ID
     */
    public AvatarInfo(LoginController controller, String gameAvatarId, String serverId) {
        this.owner = controller;
        this.json = new DataObject();
        try {
            this.json.put("gameAvatarId", gameAvatarId);
            this.json.put("serverId", serverId);
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

}
