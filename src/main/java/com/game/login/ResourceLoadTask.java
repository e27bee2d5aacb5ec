package com.game.login;

import com.game.core.PacketHandler;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

/** 登录资源加载: loads the role screens' pack and animations into the cache while the startup loop loads the templates */
final class ResourceLoadTask implements Runnable {

	/** 登录控制器 */
	final LoginController owner;

	ResourceLoadTask(LoginController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		AppLog.info("加载  登录资源 开始");

		// 创建角色界面的图片
		ResourceCache.instance.getResource(
				Utils.joinPath(GameConfig.cacheDirectory, PacketHandler.pageNames[1]), 1);

		// 角色动作
		ResourceCache.instance.getResource(Utils.joinPath("uiani/", "rolems.anmt"), 1);
		ResourceCache.instance.getResource(Utils.joinPath("uiani/", "rolenick.anmt"), 1);

		AppLog.info("加载  登录资源 完毕");
	}
}
