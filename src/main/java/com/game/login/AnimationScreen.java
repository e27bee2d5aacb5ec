/*
 * Plays one animation file centred on the screen as a scene with a fixed lifetime. reset loads the
 * model and starts the clock, isFinished advances the animation and reports when the time is up,
 * and update releases the model. The model stays null until reset runs, so render and isFinished
 * do nothing before then.
 */
package com.game.login;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;

/** Animation场景 */
final class AnimationScreen implements Renderable {
    /** 场上活动面板 */
    final ActivityPanel owner;

    /** 动画数据 */
    AnimationModel animation;

    /** 开始时间 */
    long startTime;
    
    private final String animPath;


    /**
     * 构造函数
     * @param panel 管理面板
     * @param name 动画文件名
     */
    AnimationScreen(ActivityPanel panel, String name) {
        this.owner = panel;
		this.animPath = name;
		this.animation = null;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public final void render(ClippedBatch render) {
        if (animation != null) {
            animation.draw(render,
                    ParkerGame.getInstance().getScreenWidth() / 2,
                    ParkerGame.getInstance().getScreenHeight() / 2);
        }
    }

    @Override
    public final boolean isFinished() {
        if (animation != null) {
            // Each poll also serves as the animation tick: the model is updated before the time
            // check.
            animation.update();
            if (System.currentTimeMillis() - startTime > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        // The deadline is set five seconds ahead. isFinished turns true only once now minus
        // startTime is above zero, which is five seconds after this call.
        startTime = System.currentTimeMillis() + 5000L;
        animation = new AnimationModel(animPath);
        animation.setAction(0, -1);
    }

    @Override
    public final void update() {
        // Guarded so repeated calls, or a call before reset, do nothing.
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }

}
