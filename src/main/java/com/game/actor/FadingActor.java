/*
 * Fades an actor out over ten alpha steps from 0.9 to 0.0, then removes its node from the current
 * scene and the actor from MapScene.
 */
package com.game.actor;

import com.game.util.GameUtils;

public final class FadingActor extends Actor {
	private long lastStepTime;
	private final float[] alphaSteps = {
		0.9F, 0.8F, 0.7F, 0.6F,
		0.5F, 0.4F, 0.3F, 0.2F,
		0.1F, 0.0F
	};
	protected int stepIndex = 0;
	
	public FadingActor() {
		this.lastStepTime = System.currentTimeMillis();
		this.setTypeId((byte)6);
	}
	
	public FadingActor(String resName) {
		super(resName);
		this.lastStepTime = System.currentTimeMillis();
		this.setTypeId((byte)6);
		this.stepIndex = 0;
	}
	
	@Override
	public final void update() {
		if (this.stepIndex < this.alphaSteps.length ) {
			this.getNode().getAnimation().setAlpha(this.alphaSteps[this.stepIndex]);
			// The step advances at most once per update and only after more than 500 ms, so the
			// full fade takes over five seconds.
			int delta = (int)(System.currentTimeMillis() - this.lastStepTime);
			if (delta > 500) {
				this.lastStepTime = System.currentTimeMillis();
				this.stepIndex++;
			}
		} else {
			this.stepIndex = 0;
			GameUtils.getCurrentScene().removeActor(this.getNode());
			MapScene.instance.removeActor(this);
		}
	}
	
	public final void resetStep() {
		this.stepIndex = 0;
	}
}
