/*
 * An actor with type id 7 whose update does nothing and whose canEnter never draws the cui15
 * effect it loads.
 */
package com.game.actor;

import com.cyvetra.engine.core.ClippedBatch;

public final class IdleActor extends Actor {
	public IdleActor() {
		this.setTypeId((byte) 7);
	}

	public IdleActor(String resName) {
		super(resName);
		this.setTypeId((byte) 7);
		this.loadEffect("other/cui15.anmt");
	}

	public final void update() {
	}

	public final void releaseAnims() {
		super.releaseAnims();
	}

	public final boolean canEnter(ClippedBatch batch) {
		return false;
	}

	/**
	 * Reads the main node's visibility, not the effect's.
	 */
	public final boolean isEffectDone() {
		return this.getNode().isVisible();
	}
}
