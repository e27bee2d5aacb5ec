/*
 * One horizontally scrolling layer, either a sprite region from the ui_cg pack or a frame
 * animation, chosen by kind in the constructor. Callers set speed, scale, offsets, blend and
 * looping, then call update once per tick to move and wrap offsetX and draw to render it. A
 * looping sprite is tiled across the rest of the screen. dispose releases whatever resource was
 * loaded, after which draw does nothing.
 */
package com.game.login;

import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.util.Alignment;
import com.cyvetra.util.Utils;

/**
 * 滚动图层
 */
public final class ScrollLayer {
    /**
     * 获取图片宽度或动画高度
     * @return
     */
    public final int getWidth() {
        int w = 0;
        // The sprite's width is used for wrapping and tiling, so the loaded region must be valid
        // before it is scaled.
        if (kind == 1) {
            if (sprite != null) {
                sprite.getRegion();
                w = sprite.getWidth();
            }
        }
        else if (kind == 2 && animation != null)
            w = animation.getHeight();
        return w;
    }

    /**
     * 计算图片高度或动画长度
     * @return
     */
    private int frameCount() {
        int fc = 0;
        if (kind == 1) {
            if (sprite != null)
                fc = sprite.getHeight();
        }
        else if (kind == 2 && animation != null)
            fc = animation.getWidth();
        return fc;
    }

    /**
     * 设置移动速度
     * @param speed
     */
    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * 设置图片或动画缩放比
     * @param xs
     * @param ys
     */
    public final void setScale(float xs, float ys) {
        scaleX = xs;
        scaleY = ys;
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public final void update() {
        // The speed is added every tick, so a speed of -3 moves the layer 3 pixels left per
        // update.
        offsetX += speed;

        if (speed < 0.0F) {
            // When moving left, the layer wraps once it is fully off the left edge. With a width
            // of 800 and scaleX 1.5, that happens when offsetX drops below -1200.
            if (offsetX < -getWidth() * scaleX) {
                if (looping) {
                    // A looping layer restarts at 0 so its tiles cover the screen again. A
                    // non-looping one re-enters from the right edge, and an animation is pushed
                    // out a further half scaled width.
                    offsetX = 0.0F;
                }
                else {
                    offsetX = ParkerGame.getInstance().getScreenWidth();
                    if (kind == 2 && animation != null)
                        offsetX += getWidth() * scaleX / 2.0F;
                }
            }
        }
        else if (offsetX > ParkerGame.getInstance().getScreenWidth()) {
            // When moving right, the layer wraps once it passes the right edge: a looping layer
            // goes to 0, and any other layer goes to minus its scaled width so it slides in from
            // the left.
            if (looping)
                offsetX = 0.0F;
            else
                offsetX = -getWidth() * scaleX;
        }

        if (kind == 2 && animation != null) {
            animation.update();
        }
    }

    public final void draw(ClippedBatch batch) {
        if (kind == 1 && sprite != null) {
            int w = getWidth();
            // A zero width returns early, because the tiling below divides by the scaled width.
            if (w == 0) {
                return;
            }

            int canvasHeight = ParkerGame.getInstance().getScreenHeight();
            int canvasWidth = ParkerGame.getInstance().getScreenWidth();
            int scaledWidth = (int) ((float) w * scaleX);
            int scaledHeight = (int) ((float) frameCount() * scaleY);
            int remainingWidth = (int) ((float) canvasWidth - offsetX);

            int repeatCount = 1;
            if (looping) {
                // The tile count is remaining width divided by tile width, rounded up. With an 800
                // canvas, offsetX -300 and a tile width of 600, 1100 / 600 gives 1 with remainder
                // 500, so 2 tiles are drawn.
                repeatCount = remainingWidth / scaledWidth;
                if (remainingWidth % scaledWidth != 0)
                    repeatCount++;
            }

            int baseX = 0;
            int baseY = 0;
            // blend chooses the base position: centred or bottom on the vertical axis, and centred
            // or right on the horizontal axis. Otherwise the base is 0.
            if (blend.isVCenter())
                baseY = (canvasHeight - scaledHeight) / 2;
            else if (blend.isBottom())
                baseY = canvasHeight - scaledHeight;
            if (blend.isHCenter())
                baseX = (canvasWidth - scaledWidth) / 2;
            else if (blend.isRight())
                baseX = canvasWidth - scaledWidth;

            // Adds half the size that scaling adds: a width of 400 at scaleX 1.5 shifts the
            // position by 100.
            float widthScaleOffset = (int) ((float) w * (scaleX - 1.0F) / 2.0F);
            float heightScaleOffset = (int) ((float) frameCount() * (scaleY - 1.0F) / 2.0F);
            int drawX = (int) ((float) baseX + (offsetX + widthScaleOffset));
            int drawY = (int) ((float) baseY + (offsetY + heightScaleOffset));

            for (int i = 0; i < repeatCount; i++) {
                int tileOffset = i * scaledWidth;
                // Each tile sits one scaled width to the right of the previous one, starting from
                // drawX.
                batch.drawSprite(sprite.getRegion(), 0, 0, sprite.getWidth(), sprite.getHeight(), 0, tileOffset + drawX, drawY, scaleX, scaleY, 0.0F, alpha);
            }

        }
        else if (kind == 2 && animation != null) {
            animation.setScale(scaleX, scaleY);
            // The scale is set again on every draw, so changes from setScale take effect on the
            // next frame.
            animation.draw(batch, (int) offsetX, (int) offsetY);
        }
    }

    public final void dispose() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }

    public final void enableLoop() {
        looping = true;
    }

    public ScrollLayer(String name, int kind) {
        super();
        scaleX = 1.0F;
        scaleY = 1.0F;
        alpha = 1.0F;
        blend = Alignment.DEFAULT;
        this.kind = kind;
        // Sprites come from the ui_cg.tdpk pack in the cache directory, and animations load from
        // the uiani/ folder. Any other kind leaves both resources null, so the layer only moves
        // its offset.
        if (kind == 1) {
            sprite = ResourceCache.instance.getPackRegion(name, Utils.joinPath(GameConfig.cacheDirectory, "ui_cg.tdpk"));
        }
        else if (kind == 2) {
            animation = new AnimationModel(Utils.joinPath("uiani/", name));
        }
    }

    // 1: sprite from the ui_cg pack, 2: animation
    private int kind;
    private boolean looping;
    private TextureRef sprite;
    private AnimationModel animation;
    private float offsetX;
    private float offsetY;
    private float scaleX;
    private float scaleY;
    public Alignment blend;
    private float alpha;
    private float speed;
}
