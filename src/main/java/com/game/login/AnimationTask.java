/*
 * Shows one queued notice animation. reset takes the first path from owner.noticeQueue, removes
 * it, and builds an AnimationModel centred horizontally at two fifths of the screen height.
 * isFinished advances the animation once per call and reports when it ends. render draws it only
 * while owner.loading is set. update releases the model, so reset must run again before another
 * notice is shown.
 */
package com.game.login;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;

/**
 * 通告动画
 */
final class AnimationTask implements Renderable {
    @Override
    public final void render(ClippedBatch batch) {
        // The null check lets render run safely before reset or after update has released the
        // model.
        if (owner.loading && animation != null) {
            animation.draw(batch);
        }
    }

    @Override
    public final boolean isFinished() {
        // Advancing the animation inside this check ties its speed to how often the caller polls
        // for completion.
        if (animation != null) {
            animation.update();
            if (animation.isFinished()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        String noticePath = (String) owner.noticeQueue.get(0);
        owner.noticeQueue.remove(0);
        animation = new AnimationModel(noticePath);
        animation.setAction(0, 1);
        // The height is divided before it is multiplied, so a 480-pixel screen gives 480 / 5 = 96,
        // then 96 * 2 = 192.
        animation.setOffset(ParkerGame.getInstance().getScreenWidth() >> 1, ParkerGame.getInstance().getScreenHeight() / 5 * 2);
    }

    @Override
    public final void update() {
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }

    AnimationTask(final RiskSceneController owner) {
        this.owner = owner;
        animation = null;
    }

    AnimationModel animation;
    final RiskSceneController owner;
}
