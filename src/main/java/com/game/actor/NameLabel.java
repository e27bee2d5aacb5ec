/*
 * Draws the actor's name after the base drawing, centered horizontally on the actor's origin, with
 * its y set to the node height minus the text height.
 */
package com.game.actor;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.util.Utils;

public final class NameLabel
    extends Actor
{
	public NameLabel()
    {
        super();
    }

    public NameLabel(final String name)
    {
        super(name);
    }

    @Override
	public final boolean canEnter(final ClippedBatch graphics)
    {
        super.canEnter(graphics);

        int labelY = this.getNode().getHeight();

		// Draw Name
		if ( ! Utils.isNullOrEmpty(this.getName()))
		{
			this.spareSprite = ParkerGame.getAtlas().computeBounds(this.getName(),GameConfig.textFontSize);
			graphics.drawText(this.getName(), - this.spareSprite.width / 2.0F, labelY
				- this.spareSprite.height, GameConfig.textFontSize, this.textColor);
		}
        // Returns false regardless of the superclass result or whether a name was drawn.
        return false;
    }
}
