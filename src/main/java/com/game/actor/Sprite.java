/*
 * Holds a text label with a color and x offset, measuring its width once from the atlas at the
 * configured text font size; a null name leaves the width at 0.
 */
package com.game.actor;

import com.badlogic.gdx.graphics.Color;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;

public final class Sprite {
	private String path;
	private Color texture;
	private int width;
	private int offsetX;
	
	public Sprite(String name, Color tex, int xOff) {
		this.path = name;
		this.texture = tex;
		if (name != null) {
			this.width = (int) ParkerGame.getAtlas().computeBounds(name, GameConfig.textFontSize).width;
		}
		this.offsetX = xOff;
	}
	
	public final int getWidth() {
		return this.width;
	}

	public final void draw(ClippedBatch sb, int x, int y) {
		sb.drawText(this.path, this.offsetX + x, y, this.texture);
	}
}
