/*
 * Shows the panel's current TV notice for five seconds at a time. render draws a stretched
 * backdrop at msgHeight1 with the notice sprites centred on it. Once five seconds have passed
 * since tvStartTime, isFinished either shows the next queued notice or removes job 4102 and stops
 * the TV loop. Unlike the banner, this text neither scrolls nor is clipped.
 */
package com.game.login;

import com.game.actor.Sprite;
import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.task.TaskWorker;

/**
 * 广播场景对象
 */
final class TickerScene implements Renderable {
    /** 场上活动面板 */
    final ActivityPanel owner;

    /**
     * 构造函数
     * @param panel 活动面板
     */
    TickerScene(ActivityPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void render(ClippedBatch render) {
        int h = 0;
        if (owner.curTvNotice != null) {
            render.begin();

            com.badlogic.gdx.graphics.g2d.TextureRegion r = owner.noticeMovie.getRegion();
            // h is the text's vertical position: the backdrop height minus the line height,
            // truncated, then halved and added to msgHeight1.
            h = owner.msgHeight1
                    + (int) (r.getRegionHeight() - ParkerGame.getAtlas().getLineHeight()) / 2;
            int w = r.getRegionWidth();
            // The stretch factor makes the backdrop span msgWidth, the same way as in the banner.
            float scaleX = (float) owner.msgWidth / w;
            render.drawSprite(r, 0, 0, w, r.getRegionHeight(),
                    0,
                    (ParkerGame.getInstance().getScreenWidth() - w) >> 1,
                    owner.msgHeight1, scaleX, 1f, 0, 1f);
            // Every sprite is drawn at x = (initialWidth - tvNoticeLen) / 2, which centres text of
            // that width: 800 and 300 give 250. The backdrop, by contrast, is centred on the
            // current screen width.
            for (int i = 0; i < owner.curTvNotice.size(); i++) {
                ((Sprite) owner.curTvNotice.elementAt(i)).draw(render,
                        (ParkerGame.getInstance().getInitialWidth()
                                - owner.tvNoticeLen) >> 1, h);
            }
        }
    }

    @Override
    public final boolean isFinished() {
        if (System.currentTimeMillis() - owner.tvStartTime > 5000L) {
            if (owner.tvNoticeQueue.size() > 0) {
                owner.showNextTvNotice();
            } else {
                TaskWorker.instance.removeJob(owner, 4102);
                owner.stopTvLoop();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        // noop
    }

    @Override
    public final void update() {
        owner.stopTvLoop();
    }
}
