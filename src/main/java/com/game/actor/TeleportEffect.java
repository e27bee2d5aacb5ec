/*
 * An actor of type 8 that draws its own name at the node's top instead of entering the batch, so
 * canEnter always reports false.
 */
package com.game.actor;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.util.Utils;

/**
 * 跳转点特效，绘制跳转点名称
 */
public final class TeleportEffect extends Actor {

	public TeleportEffect(String resName) {
		super(resName);
		this.setTypeId((byte)8);
		this.adjustOffset(0, -1);
	}

	@Override
	public final boolean canEnter(ClippedBatch batch) {
		int top = super.getNode().getTop();
		if (!Utils.isNullOrEmpty(super.getName())) {
			super.spareSprite = ParkerGame.getAtlas().computeBounds(super.getName(), GameConfig.textFontSize);
			// x of minus half the measured width centres the text on the origin, and the y is
			// offset by its height from the node's top.
			batch.drawText(super.getName(), -super.spareSprite.width / 2F, top - super.spareSprite.height,
					GameConfig.textFontSize, super.textColor);
		}
		return false;
	}
}
