/*
 * Plays an animation that tracks a unit. Each update advances the sprite, recomputes a target
 * point from the unit's position and mode, and sets the sprite offset to that point minus the
 * camera position. done turns true once the sprite finishes. reset rebinds the same object,
 * keeping its camera, to a new sprite and unit.
 */
package com.game.actor;

import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.scene.SceneMap;

/**
 * Animation Effect
 */
public final class SpriteEffect
{
	public boolean done;
	public AnimationModel sprite;
	private SceneMap camera;
	private BaseUnit owner;
    private int targetX, targetY;

    /* 动画模式：1. 跟随角色身体位置   2. 跟随角色脚下位置 */
	private int mode = 1;

	public SpriteEffect(final SceneMap sceneMap, final AnimationModel sprite, final BaseUnit owner, int mode)
	{
		this.camera = sceneMap;
		this.sprite = sprite;
		this.owner = owner;
		this.mode = mode;
        this.updateTarget();
		this.sprite.setOffset(this.targetX - sceneMap.getCameraX(), this.targetY - sceneMap.getCameraY());
        this.sprite.setAction(0, 1);
		this.done = false;
	}

    private void updateTarget()
    {
        // The target keeps its previous value while the unit is in use, in a state above 6, or at
        // a negative coordinate, so the effect stays where it last was.
        if (this.owner.isInUse() || this.owner.getState() > 6)
        {
            return;
        }
        int height = this.owner.getNode().getHeight();
        int x = (int)this.owner.getPosX();
        int y = (int)this.owner.getPosY();
        if (x < 0 || y < 0)
        {
            return;
        }

        switch (this.mode)
        {
            case 1:
                // Animation follow
                y = (int)(height * 0.4 + this.owner.getPosY());
                break;
            case 2:
                y = (int)this.owner.getPosY();
                break;
            default:
                break;
        }
        if (this.owner instanceof PlayerUnit)
        {
            // For a player, y is then reduced by its ride offset.
            y -= ( (PlayerUnit) this.owner ).getRideOffset();
        }
        this.targetX = x;
        this.targetY = y;
    }

	/** Update animation and position */
	public final void update()
	{
        this.sprite.update();
        this.updateTarget();
        this.sprite.setOffset(this.targetX - this.camera.getCameraX(),
                              this.targetY - this.camera.getCameraY());

		if (this.sprite.isFinished())
		{
			this.done = true;
		}
	}

	public final void reset(AnimationModel sprite, BaseUnit user, int mode)
	{
		this.sprite = sprite;
		this.owner = user;
		this.mode = mode;
        this.updateTarget();

        this.sprite.setOffset(this.targetX - this.camera.getCameraX(),
                              this.targetY - this.camera.getCameraY());
		this.sprite.setAction(0, 1);
		this.done = false;
	}

    public final void dispose()
    {
        // After dispose, only reset with a new sprite makes update usable again.
        if (this.sprite != null)
        {
            this.sprite.release();
            this.sprite = null;
        }
    }
}
