/*
 * Runnable that, when run, has the shared MapScene instance initialise monsters and then preload
 * spell effects, logging a line before and after.
 */
package com.game.download;

import com.game.actor.MapScene;
import com.cyvetra.util.AppLog;

/** 后台资源线程 */
final class BackstageResourceLoader implements Runnable {
	final StateFlags owner;

	BackstageResourceLoader(StateFlags owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		AppLog.info("加载  runBackstageResourceRisk 开始");

		MapScene.instance.initMonsters();
		MapScene.instance.preloadSpellEffects();

		AppLog.info("加载  runBackstageResourceRisk 完毕");
	}

}
