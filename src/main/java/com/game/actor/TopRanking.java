/*
 * Loads four ranking badge images from one texture pack and draws a vertical column of them for a
 * list of ranking codes. The constructor fills the table by name, drawBadges maps codes 1 to 4
 * onto those entries, and dispose releases every image and drops the table. After dispose,
 * drawBadges must not be called.
 */
package com.game.actor;

import com.game.core.PacketHandler;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.TextureRef;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 排行榜排名类
 */
public final class TopRanking implements PacketHandler {

	/**
	 * 图文资源
	 */
	private final String fileName = "other/toper.tdpk";

	public TopRanking() {
		TextureRef tdImage = ResourceCache.instance.getPackRegion(
				"TopLevel", fileName);

		TextureRef taImage = ResourceCache.instance.getPackRegion(
				"TopVehicle", fileName);

		TextureRef tbImage = ResourceCache.instance.getPackRegion(
				"TopGear", fileName);

		TextureRef tcImage = ResourceCache.instance.getPackRegion(
				"TopWorth", fileName);

		// topLists is declared further down, but its initialiser runs before this constructor
		// body, so the table already exists here.
		topLists.put("TopLevel", tdImage);
		topLists.put("TopVehicle", taImage);
		topLists.put("TopGear", tbImage);
		topLists.put("TopWorth", tcImage);
	}

	private Hashtable topLists = new Hashtable();

	public final void dispose() {
		if (topLists != null) {
			Enumeration en = topLists.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				TextureRef image = (TextureRef) topLists.get(key);
				if (image != null) {
					image.release();
				}
			}
			// Nulling the table makes a second dispose call a no-op.
			topLists = null;
		}
	}

	public final void drawBadges(ClippedBatch batch, Vector toppers, int p) {
		if (toppers == null || toppers.size() == 0) {
			return;
		}
		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		TextureRef image = null;
		com.badlogic.gdx.graphics.g2d.TextureRegion r = null;
		for (int i = 0; i < toppers.size(); i++) {
			switch ((Integer) toppers.get(i)) {
			case 1:
				image = (TextureRef) topLists.get("TopLevel");
				break;
			case 2:
				image = (TextureRef) topLists.get("TopVehicle");
				break;
			case 3:
				image = (TextureRef) topLists.get("TopGear");
				break;
			case 4:
				image = (TextureRef) topLists.get("TopWorth");
				break;
			default:
				break;
			}
			if (image != null) {
				r = image.getRegion();
			}

			// p moves down by each badge's height before drawing, so badges stack. For example, p
			// = 200 with 30-pixel badges draws them at 170, 140 and so on.
			p -= r.getRegionHeight();
			batch.draw(r,
					-(r.getRegionWidth() / 2),
					p);
		}
	}
}
