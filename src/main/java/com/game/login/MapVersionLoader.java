/*
 * After a 100 ms pause, downloads each version file listed under "mapversion/" one at a time.
 * Their sizes are added into the static LoginController.availableMb, which is reset to 0 first and
 * grows file by file, so a reader during the run sees a partial total.
 */
package com.game.login;

import com.game.core.ResourceDownloader;
import com.cyvetra.engine.cache.ResourceCache;

/**
 * 地图版本加载器
 */
public final class MapVersionLoader implements Runnable {
	final LoginController owner;

	/**
	 * 构造函数
	 * @param controller 登录控制器
	 */
	public MapVersionLoader(LoginController controller) {
		this.owner = controller;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			// An interrupt only cuts the pause short; the downloads still run.
			e.printStackTrace();
		}

		com.badlogic.gdx.files.FileHandle[] mapFiles = ResourceCache.resolveFile("mapversion/").list();
		LoginController.availableMb = 0;

		for (int index = 0; index < mapFiles.length; index++) {
			// 初始化版本下载器
			ResourceDownloader downloader = new ResourceDownloader();
			// 添加下载资源
			downloader.add(mapFiles[index]);
			downloader.download(null, false);

			LoginController.availableMb += downloader.getTotalSize();
		}
	}
}
