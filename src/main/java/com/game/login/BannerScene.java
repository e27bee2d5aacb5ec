/*
 * Draws and scrolls the panel's current broadcast notice. render paints a horizontally stretched
 * backdrop, then draws the notice sprites inside a 40-pixel-high clip strip. isFinished moves the
 * text two pixels left per call; once it has scrolled out, it either shows the next queued notice
 * or removes job 4101 and stops the loop. All position and queue state lives on the owning panel.
 */
package com.game.login;

import com.game.actor.Sprite;
import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.task.TaskWorker;

/** 广播场景动画 */
final class BannerScene implements Renderable {
    /** 场上活动面板 */
    final ActivityPanel owner;

    /**
     * 构造函数
     * @param panel 活动面板
     */
    BannerScene(ActivityPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void render(ClippedBatch render) {
        int h = 0;
        if (owner.curNotice != null) {
            render.begin();
            com.badlogic.gdx.graphics.g2d.TextureRegion movieRegion = owner.noticeMovie.getRegion();
            h = movieRegion.getRegionWidth();
            // v centres one text line in the backdrop. With a region 40 high and a line height of
            // 24, the text sits 8 pixels below msgHeight0.
            int v = owner.msgHeight0
                    + (int) (movieRegion.getRegionHeight() - ParkerGame.getAtlas().getLineHeight()) / 2;

            // The stretch factor makes the backdrop span msgWidth: a 200-pixel region with
            // msgWidth 400 gives 2.0.
            float scaleX = (float) owner.msgWidth / h;
            render.drawSprite(movieRegion, 0, 0, h, movieRegion.getRegionHeight(),
                    0,
                    (ParkerGame.getInstance().getScreenWidth() - h) >> 1,
                    owner.msgHeight0, scaleX, 1f, 0, 1f);

            // The previous clip is saved and restored afterwards, so the notice strip does not
            // limit anything drawn later.
            int lastClipX = render.getClipX();
            int lastClipY = render.getClipY();
            int lastClipW = render.getClipWidth();
            int lastClipH = render.getClipHeight();
            render.setClip(owner.msgX, owner.msgHeight0, owner.msgWidth,
                    40);
            for (h = 0; h < owner.curNotice.size(); h++) {
                ((Sprite) owner.curNotice.elementAt(h)).draw(render, owner.msgEndX,
                        v);
            }
            render.setClip(lastClipX, lastClipY, lastClipW, lastClipH);
        }
    }

    @Override
    public final boolean isFinished() {
        owner.msgEndX -= 2;
        // Scrolling ends once msgEndX is more than noticeLen pixels left of msgX, that is, when
        // the whole text has passed the strip's left edge.
        if (owner.msgEndX < owner.msgX - owner.noticeLen) {
            if (owner.noticeQueue.size() > 0) {
                owner.showNextNotice();
            } else {
                TaskWorker.instance.removeJob(owner, 4101);
                owner.stopMsgLoop();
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
        owner.stopMsgLoop();
    }

}
