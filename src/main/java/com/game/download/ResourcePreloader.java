/*
 * Runnable that warms ResourceCache with a fixed list of pages, icon packs, the instance pack,
 * glyphs and animations. It then yields in a loop until owner.hasFlags(1) is true, which
 * TemplateLoader sets at the end of its run, before it reads the vehicle animation names. Once
 * those animations are requested it toggles flag 2 on the same owner.
 */
package com.game.download;

import com.game.config.GearManager;
import com.game.util.GlyphFont;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.Enumeration;

/** 资源预加载 */
final class ResourcePreloader implements Runnable {
	final StateFlags owner;

	ResourcePreloader(StateFlags owner) {
		this.owner = owner;
	}

	/**
	 * 预加载载具动作
	 */
	private void preloadVehicleAnimations() {
		// run calls this only after flag 1 is set, so this is the table TemplateLoader loaded from
		// template/vehicleBook.ddf.
		TemplateCatalog table = GearManager.getInstance().getSkillEffectTable();
		Enumeration keys = table.getTemplateKeys();
		// One try wraps the whole loop, so the first exception stops every remaining key; the
		// error is printed and logged, not rethrown.
		try {
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String anmt = table.getRecord(key).getString("appearance");
				// Each record's appearance becomes a path, e.g. "abc" gives "vehicle/abc.anmt".
				String name = String.format("vehicle/%s.anmt", new Object[] {
					anmt
				});
				ResourceCache.instance.getResource(name, 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	@Override
	public final void run() {
		AppLog.info("加载  runStartBeforeRisk 开始");

		ResourceCache.instance.getResource(
			Utils.joinPath(
				GameConfig.cacheDirectory,
				StateFlags.gamePageNames[1]), 1);

		// 预加载图标
		ResourceCache.instance.getResource("icon/spell.tdpk", 1);
		ResourceCache.instance.getResource("icon/item.tdpk", 1);
		ResourceCache.instance.getResource("icon/face.tdpk", 1);

		// 预加载副本
		ResourceCache.instance.getResource(
			String.valueOf(GameConfig.cacheDirectory) + "instance.tdpk", 1);

		// 预加载文字
		GlyphFont.loadAll();

		// 预加载动作
		ResourceCache.instance.getResource("other/cui15.anmt", 1);
		ResourceCache.instance.getResource("other/cui16.anmt", 1);
		ResourceCache.instance.getResource("other/cui20.anmt", 1);
		ResourceCache.instance.getResource("other/shadow.anmt", 1);
		ResourceCache.instance.getResource("other/dummy.anmt", 1);
		ResourceCache.instance.getResource("other/cui13.anmt", 1);
		ResourceCache.instance.getResource("other/ef000.anmt", 1);
		ResourceCache.instance.getResource("other/ef068.anmt", 1);
		ResourceCache.instance.getResource("other/npcstate.anmt", 1);

		// 预加载载具动作
		while (!owner.hasFlags(1)) // their template comes from TemplateLoader, started just before this
			Thread.yield();
		preloadVehicleAnimations();

		// Still reached when preloadVehicleAnimations fails, because that method catches its own
		// exceptions.
		owner.toggleFlags(2);

		AppLog.info("加载  runStartBeforeRisk 完毕");
	}

}
