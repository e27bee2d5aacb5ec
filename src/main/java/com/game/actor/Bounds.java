/*
 * Holds a rectangle copied from an actor's position and size, or, when the actor reports no
 * bounds, a fixed default box centred on the origin.
 */
package com.game.actor;

public final class Bounds {
	/**
	 * Default Player sprite model size.
	 */
	private final int defaultWidth = 120;
	private final int defaultHeight = 150;

	public int y = 0;
	public int x = 0;
	public int height = 0;
	public int width = 0;

	public Bounds() {
	}

	public final void setFromTarget(Actor target) {
		if (target.hasBounds()) {
			y = target.getY();
			x = target.getX();
			height = target.getHeight();
			width = target.getWidth();
		} else {
			// Negative half-sizes centre the box: a height of 150 gives y = -75, and a width of
			// 120 gives x = -60.
			y = -defaultHeight / 2;
			x = -defaultWidth / 2;
			height = defaultHeight;
			width = defaultWidth;
		}
	}
}
