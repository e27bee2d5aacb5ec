/*
 * Moves a projectile-like node from a source actor toward a target. launch positions and aims it
 * but leaves it idle until startChasing; each updateChase call then steps it with a step length
 * that grows by 2 per call, stopping with arrived set and the source detached once the target is
 * inactive, close enough, or the next step would leave the map margins.
 */
package com.game.actor;

import com.game.util.GameUtils;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.scene.SceneMap;

public final class ChaserNode extends PathNode {
	private final int baseRange = 12;
	private final int stepSize = 2;
	private float angle = 0.0F;
	private int initialDist;
	private Actor target;
	private boolean arrived;
	private int heightOffset = 0;
	private Actor source;
	private boolean chasing = false;
	private int currentRange;

	public ChaserNode(String loadRes) {
		this.loadAnim(loadRes);
	}

	/**
	 * Only BaseUnit sources are disabled and stop listening to this node; other actors are left
	 * untouched.
	 */
	private void detachSource() {
		if (this.source instanceof BaseUnit) {
			((BaseUnit) this.source).setEnabled(false);
			((BaseUnit) this.source).removeListener(this);
		}

	}

	public final void launch(Actor src, Actor target) {
		this.source = src;
		this.target = target;

		// The start is raised by half the source's top edge, minus its ride offset for players;
		// int division truncates, so a top of -41 gives -20.
		int h = src.getNode().getTop();

		if (src instanceof PlayerUnit)
			h -= ((PlayerUnit) src).getRideOffset();

		this.heightOffset = target.getNode().getTop();
		if (target instanceof PlayerUnit) {
			this.heightOffset -= ((PlayerUnit) target).getRideOffset();
		}

		float srcX = src.getPosX();
		float srcY = src.getPosY();

		srcY += h * 1 / 2;
		float destX = target.getPosX();

		float destY = target.getPosY() + this.heightOffset * 1 / 3;
		super.moveTo(srcX, srcY);
		this.initialDist = getAnimation().getWidth();
		this.currentRange = 12;
		this.arrived = false;
		this.angle = 90.0F + GameUtils.angleDegrees((int) destX, (int) destY,
				(int) srcX, (int) srcY);
		getAnimation().setRotation(this.angle);
		getAnimation().setAction(0, -1);
		this.chasing = false;
	}

	public final void loadAnim(String name) {
		super.setAnimation(new AnimationModel(name));
	}

	public final boolean isChasing() {
		return this.chasing;
	}

	public final void startChasing() {
		this.chasing = true;
	}

	public final Actor getTarget() {
		return this.target;
	}

	public final boolean hasArrived() {
		return this.arrived;
	}

	public final void updateChase() {
		if ((this.arrived) || (!this.chasing)) {
			return;
		}
		if ((this.target instanceof BaseUnit)
				&& (!((BaseUnit) this.target).isActive())) {
			this.arrived = true;
			detachSource();

			return;
		}

		int dist = (int) GameUtils.distance((int) this.worldX, (int) this.worldY,
				(int) this.target.getPosX(), (int) this.target.getPosY());
		// With an animation 40 wide at launch, the chase ends within 30 units of the target.
		if (dist <= this.initialDist * 0.75) {
			this.arrived = true;
			detachSource();

			return;
		}

		if (dist <= this.currentRange) {
			this.arrived = true;
			detachSource();

			return;
		}

		int destX = (int) this.target.getPosX();
		int destY = (int) (this.target.getPosY() + this.heightOffset * 1 / 3);

		this.angle = 90.0F + GameUtils.angleDegrees(destX, destY,
				(int) this.worldX, (int) this.worldY);
		float deltaX = this.target.getPosX() - this.worldX;
		float deltaY = this.target.getPosY() - this.worldY;

		// Scales the offset to the current step length: delta (30, 40) at distance 50 with range
		// 12 gives a step of (7.2, 9.6).
		float newX = deltaX * this.currentRange / dist;
		float newY = deltaY * this.currentRange / dist;
		this.currentRange += 2;

		newX += this.worldX;
		newY += this.worldY;

		this.getAnimation().setRotation(this.angle);
		SceneMap sm = GameUtils.getCurrentScene();
		// Leaving the scene's offset margins ends the chase without making the move.
		if (((newX < sm.offsetX) || (newY < sm.offsetY))
				|| ((newX > sm.pixelWidth - sm.offsetX) || (newY > sm.pixelHeight
						- sm.offsetY))) {
			this.arrived = true;
			detachSource();
			return;
		}

		super.moveTo(newX, newY);
	}
}
