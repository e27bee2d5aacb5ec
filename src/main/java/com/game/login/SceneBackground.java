/*
 * Runs the login screen's parallax background from nine ScrollLayer fields. createLayers loads
 * them, and layoutLayers then sets each one's speed, scale, alignment and start offsets, skipping
 * any null layer, so it must follow createLayers. execute advances every layer by one tick and
 * setLayer draws them, both while holding this object's lock. releaseLayers disposes and clears
 * every field, after which drawing and updating do nothing.
 */
package com.game.login;

import com.cyvetra.engine.callback.InputListener;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.task.Task;
import com.cyvetra.util.Alignment;

public final class SceneBackground implements InputListener, Task {
    @Override
    public final boolean onInput(int id, byte action, int x, int y, float value) {
        // Ignores every input event and always returns false.
        return false;
    }

    @Override
    public final void setLayer(int x, ClippedBatch batch) {
        // Draw order is back to front: distant scenery and clouds first, then the middle layer and
        // boats, with the front danyan animation last and on top.
        synchronized (this) {
            if (farthestLayer != null)
                farthestLayer.draw(batch);
            if (farLayer != null)
                farLayer.draw(batch);
            if (danyanBack != null)
                danyanBack.draw(batch);
            if (cloudBack != null)
                cloudBack.draw(batch);
            if (cloudFront != null)
                cloudFront.draw(batch);
            if (midLayer != null)
                midLayer.draw(batch);
            if (boatFar != null)
                boatFar.draw(batch);
            if (boatNear != null)
                boatNear.draw(batch);
            if (danyanFront != null)
                danyanFront.draw(batch);
        }
    }

    @Override
    public final void onRemoved(int id) {
    }

    @Override
    public final boolean execute(int id) {
        // Each layer moves independently, so update order has no effect on the result, unlike the
        // draw order above.
        synchronized (this) {
            if (farthestLayer != null)
                farthestLayer.update();
            if (farLayer != null)
                farLayer.update();
            if (cloudBack != null)
                cloudBack.update();
            if (midLayer != null)
                midLayer.update();
            if (cloudFront != null)
                cloudFront.update();
            if (boatNear != null)
                boatNear.update();
            if (boatFar != null)
                boatFar.update();
            if (danyanFront != null)
                danyanFront.update();
            if (danyanBack != null)
                danyanBack.update();
        }
        // This always returns false, the same as isActive.
        return false;
    }

    @Override
    public final boolean isActive(int id) {
        return false;
    }

    public final void layoutLayers() {
        // All layers scale by the screen height relative to a 480-pixel design height; for example
        // 720 gives 1.5.
        float scaleY = ParkerGame.getInstance().getScreenHeight() * 1.0F / 480F;
        if (farthestLayer != null) {
            // Only the two distant layers loop. Their negative speeds scroll left, slower the
            // farther back the layer is.
            farthestLayer.setSpeed(-1F);
            farthestLayer.enableLoop();
            farthestLayer.setScale(scaleY, scaleY);
            farthestLayer.blend = Alignment.DEFAULT;
            farthestLayer.setOffsetY(0.0F);
        }
        if (farLayer != null) {
            farLayer.setSpeed(-2F);
            farLayer.enableLoop();
            farLayer.setScale(scaleY, scaleY);
            farLayer.blend = Alignment.ALTERNATE;
            farLayer.setOffsetY(0.0F);
        }
        if (cloudBack != null) {
            cloudBack.setSpeed(-3F);
            cloudBack.setScale(scaleY, scaleY);
            cloudBack.blend = Alignment.DEFAULT;
            // The back cloud starts at the right screen edge and scrolls in, while the front cloud
            // starts halfway across, so the two copies of the same image stay apart.
            cloudBack.setOffsetX(ParkerGame.getInstance().getScreenWidth());
            cloudBack.setOffsetY((float) ParkerGame.getInstance().getScreenHeight() * 0.5F);
        }
        if (cloudFront != null) {
            cloudFront.setSpeed(-3F);
            cloudFront.setScale(scaleY, scaleY);
            cloudFront.blend = Alignment.DEFAULT;
            cloudFront.setOffsetY((float) ParkerGame.getInstance().getScreenHeight() * 0.55F);
            cloudFront.setOffsetX((float) ParkerGame.getInstance().getScreenWidth() * 0.5F);
        }
        if (midLayer != null) {
            midLayer.setSpeed(-3F);
            midLayer.setScale(scaleY, scaleY);
            midLayer.blend = Alignment.ALTERNATE;
            // Starting one image width to the right makes the middle layer enter from off-screen
            // once that width exceeds the screen.
            midLayer.setOffsetX(midLayer.getWidth());
        }
        if (boatFar != null) {
            // The boats have positive speeds, so they drift right, opposite to the scenery.
            boatFar.setSpeed(2.0F);
            boatFar.setScale(scaleY, scaleY);
            boatFar.blend = Alignment.ALTERNATE;
            // The offset is scaleY * 5, which keeps the same apparent height on any screen size.
            boatFar.setOffsetY(scaleY * 5F);
            boatFar.setOffsetX((float) ParkerGame.getInstance().getScreenWidth() * 0.4F);
        }
        if (boatNear != null) {
            boatNear.setSpeed(1.0F);
            boatNear.setScale(scaleY, scaleY);
            boatNear.blend = Alignment.ALTERNATE;
            boatNear.setOffsetX((float) ParkerGame.getInstance().getScreenWidth() * 0.2F);
        }
        if (danyanFront != null) {
            danyanFront.setSpeed(-5F);
            danyanFront.setScale(scaleY, scaleY);
            danyanFront.setOffsetY((float) ParkerGame.getInstance().getScreenHeight() * 0.7F);
            danyanFront.setOffsetX((float) ParkerGame.getInstance().getScreenWidth() * 0.5F);
        }
        if (danyanBack != null) {
            danyanBack.setSpeed(-4F);
            // The back animation is drawn at 60% of the common scale and lower on screen, so it
            // reads as farther away than the front one.
            danyanBack.setScale(scaleY * 0.6F, scaleY * 0.6F);
            danyanBack.setOffsetY((float) ParkerGame.getInstance().getScreenHeight() * 0.8F);
            danyanBack.setOffsetX((float) ParkerGame.getInstance().getScreenWidth());
        }
    }

    // kind 1: sprite from the ui_cg pack, kind 2: animation
    public final void createLayers() {
        farthestLayer = new ScrollLayer("ui_cg_four", 1);
        farLayer = new ScrollLayer("ui_cg_third", 1);
        midLayer = new ScrollLayer("ui_cg_second", 1);
        cloudFront = new ScrollLayer("ui_cg_cloud", 1);
        cloudBack = new ScrollLayer("ui_cg_cloud", 1);
        boatFar = new ScrollLayer("ui_cg_bgboat", 1);
        boatNear = new ScrollLayer("ui_cg_smboat", 1);
        danyanFront = new ScrollLayer("danyan01.anmt", 2);
        danyanBack = new ScrollLayer("danyan01.anmt", 2);
    }

    /**
     * Disposing and nulling each layer makes a second call harmless and makes later draw and
     * update calls skip the layer.
     */
    public final void releaseLayers() {
        if (farthestLayer != null) {
            farthestLayer.dispose();
            farthestLayer = null;
        }
        if (farLayer != null) {
            farLayer.dispose();
            farLayer = null;
        }
        if (midLayer != null) {
            midLayer.dispose();
            midLayer = null;
        }
        if (cloudFront != null) {
            cloudFront.dispose();
            cloudFront = null;
        }
        if (cloudBack != null) {
            cloudBack.dispose();
            cloudBack = null;
        }
        if (boatFar != null) {
            boatFar.dispose();
            boatFar = null;
        }
        if (boatNear != null) {
            boatNear.dispose();
            boatNear = null;
        }
        if (danyanFront != null) {
            danyanFront.dispose();
            danyanFront = null;
        }
        if (danyanBack != null) {
            danyanBack.dispose();
            danyanBack = null;
        }
    }

    private ScrollLayer farthestLayer;
    private ScrollLayer farLayer;
    private ScrollLayer midLayer;
    private ScrollLayer cloudFront;
    private ScrollLayer cloudBack;
    private ScrollLayer boatFar;
    private ScrollLayer boatNear;
    private ScrollLayer danyanFront;
    private ScrollLayer danyanBack;
}
