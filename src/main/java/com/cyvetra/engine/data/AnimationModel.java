/*
 * Holds playback state for one shared ActionModel obtained from ResourceCache. update advances the
 * frame index left on wall-clock time, and draw passes the current action, frame, direction,
 * scale, rotation and combined alpha to ActionData.draw. setAction resets frame, loop count and
 * timer, so it must run before a new action plays. copy shares the model and retains it in the
 * cache, so each instance must call release once.
 */
package com.cyvetra.engine.data;

import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.util.AppLog;

/**
 * 动作
 */
public final class AnimationModel {

    private ActionModel actionModel;
    private int direction;
    private float scaleX = 1f;
    private float scaleY = 1f;
    /**
     * Index into the spfVector pairs and the rows of actionFrameVector.
     */
    private int actionID;
    /**
     * Current frame index within the action's row of actionFrameVector.
     */
    private int left;
    /**
     * -1 loops forever, 0 holds the first frame, and a positive n plays n passes and then stops on
     * the last frame.
     */
    private int loopLimit = -1;
    /**
     * Completed passes, counted each time the frame index wraps to 0.
     */
    private int loopNum;
    private boolean finished;
    private float rotation = 0f;
    /**
     * Time of the last frame step; 0 means not started yet.
     */
    private long lastTimeMills;
    private float alpha = 1;
    private float maskAlpha = 1;
    /**
     * Always alpha * maskAlpha, kept current by both setters; e.g. 0.5 and 0.8 give 0.4.
     */
    private float finalAlpha = 1;
    private float speed = 1f;
    public int offsetX;
    public int offsetY;

    public AnimationModel() {
    }
    public AnimationModel(String filename) {
        this(filename,(byte)0);
    }
    /**
     * 从文件中的资源创建AnimationModel
     * @param filename 文件名
     * @param type     保留, 目前无效
     */
    public AnimationModel(String filename, byte type) {
        this(filename,(char)0);
    }
    private AnimationModel(String filename, char type) {
        // The type argument is discarded; the model comes from ResourceCache.load with the
        // argument 2.
        actionModel = (ActionModel)
                ResourceCache.instance.load(filename, 2);
    }
    public final int getDirection() {
        return this.direction;
    }
    public final void setScale(float scale) {
        this.scaleX = this.scaleY = scale;
    }
    public final void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
    public final void setDirection(int direction) {
        this.direction = direction;
    }
    public final void setOffset(int offX, int offY) {
        this.offsetX = offX;
        this.offsetY = offY;
    }
    public final void draw(ClippedBatch batch) {
        draw(batch, this.offsetX, this.offsetY);
    }
    public final void draw(ClippedBatch batch, int drawDestX, int drawDestY) {
        if(this.actionModel == null || this.actionModel.data == null) {
            AppLog.warn(this, "AnimationModel中的data为空");
        } else {
            this.actionModel.data.draw(batch, drawDestX, drawDestY, direction, actionID,
                    left, scaleX, scaleY, rotation, this.finalAlpha);
        }
    }
    public final int getHeight() {
        ActionModel tmpModel = this.actionModel;
        // Height of the sprite bounds, or -1 when the model holds no data.
        return tmpModel.data == null ? -1 : (tmpModel.data.spriteBottom - tmpModel.data.spriteTop);
    }
    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }
    public final void setAction(int actionID, int loopLimit) {
        // On an empty model only the loop limit is stored.
        if(this.actionModel.isEmpty()){
            this.loopLimit = loopLimit;
            return;
        }

        // actionID must be below the action count spfVector.length / 2; e.g. with 6 bytes, ids 0
        // to 2 are valid.
        if(actionID < 0 || actionID * 2 >= this.actionModel.data.spfVector.length) {
            throw new IndexOutOfBoundsException();
        }
        this.actionID = actionID;
        this.left = 0;
        this.loopNum = 0;
        this.lastTimeMills = 0;
        this.loopLimit = -1;
        this.loopLimit = loopLimit;
    }
    public final int getWidth() {
        ActionModel tmpModel = this.actionModel;
        return tmpModel.data == null ? -1 : (tmpModel.data.spriteRight - tmpModel.data.spriteLeft);
    }
    public final void setAlpha(float alpha) {
        // Out-of-range values are logged with a stack trace and ignored, keeping the old alpha.
        if((alpha < 0) || (alpha > 1)) {
            AppLog.debug("设置透明度错误，透明度范围必须是0-1之间的值，您给定的值为："
                    + alpha);
            new Exception().printStackTrace();
            return;
        }
        this.alpha = alpha;
        this.finalAlpha = this.maskAlpha * this.alpha;
    }

    /**
     * Advances at most one frame per call, and only once the current frame's delay has passed
     * since the last step.
     */
    public final void update() {
        if(this.actionModel.isEmpty()) return;
        // 动作驱动
        if(!this.finished && actionModel!=null && actionModel.data!=null) {
            short idx = this.actionModel.data.actionFrameVector[this.actionID][this.left];
            byte spfBefore = this.actionModel.data.spfVector[this.actionID * 2];
            // Delay = the frame group's second short × the action's step byte × worker cycle time
            // ÷ speed; e.g. 3 × 2 × 33 ÷ 1 = 198 ms, or 99 ms at speed 2.
            long timeToDelay = (long) (this.actionModel.data.partNumVector[idx * 2 + 1] * spfBefore * TaskWorker.instance.getCycleTime() / speed);
            long timeItStarts = System.currentTimeMillis();
            // The first call after setAction starts the clock, so the first frame shows for its
            // full delay.
            if(lastTimeMills==0)lastTimeMills=timeItStarts;
            if(timeItStarts-lastTimeMills>=timeToDelay){
                lastTimeMills=timeItStarts;
                if(this.loopLimit == -1) {
                    if(this.actionModel.data.actionFrameVector[this.actionID].length != 0) {
                        this.left = (this.left + 1) % this.actionModel.data.actionFrameVector[this.actionID].length;
                    } else {
                        AppLog.error(this,
                                "animationDataModel.data.action_frame[" + this.actionID
                                        + "].length 为0 !!  animationDataModel.name = " + this.actionModel.data.name);
                    }
                } else if(this.loopLimit == 0) {
                    // Limit 0 pins the first frame.
                    this.left = 0;
                } else if(this.loopNum < this.loopLimit) {
                    // A wrap to 0 counts a pass; reaching the limit returns before moving, so with
                    // 3 frames and limit 2 the sequence is 0,1,2,0,1,2 and then stays on 2.
                    int tmpIndex = (this.left + 1) % this.actionModel.data.actionFrameVector[this.actionID].length;
                    if(tmpIndex == 0) {
                        ++this.loopNum;
                        if(this.loopNum >= this.loopLimit) {
                            return;
                        }
                    }
                    this.left = tmpIndex;
                }
            }

        }
    }
    public final void setMaskAlpha(float maskAlpha) {
        // Out-of-range values are logged and ignored, as in setAlpha.
        if((maskAlpha < 0) || (maskAlpha > 1)) {
            AppLog.debug("设置遮罩透明度错误，透明度范围必须是0-1之间的值，您给定的值为："
                    + maskAlpha);
            new Exception().printStackTrace();
            return;
        }
        this.maskAlpha = maskAlpha;
        this.finalAlpha =this.alpha * maskAlpha;
    }
    public final int getActionCount() {
        // Zero for an empty model, otherwise two step bytes per action.
        return this.actionModel.isEmpty() ? 0 : this.actionModel.data.spfVector.length / 2;
    }
    /** Playback rate: 1 is normal, 2 plays frames twice as fast */
    public final float getSpeed() {
        return this.speed;
    }
    public final void setSpeed(float speed) {
        // Non-positive values are ignored because speed divides the delay in update.
        if (speed > 0) this.speed = speed;
    }
    public final int getActionIndex() {
        return this.actionID;
    }
    public final int getLoopLimit() {
        return this.loopLimit;
    }

    public final String getName() {
        // Prefers the name read from the file, then the header id, else null.
        return (this.actionModel != null ?(this.actionModel.data != null ? this.actionModel.data.name : this.actionModel.id) : null);
    }

    public final int getTop() {
        return (this.actionModel != null ? (
                this.actionModel.data != null
                        ? this.actionModel.data.spriteTop
                        : 0 ) : 0);
    }

    public final int getBottom() {
        return (this.actionModel != null ? (
                this.actionModel.data != null
                        ? this.actionModel.data.spriteBottom
                        : 0 ) : 0);
    }

    public final int getLeft() {
        return (this.actionModel != null ? (
                this.actionModel.data != null
                        ? this.actionModel.data.spriteLeft
                        : 0 ) : 0);
    }

    public final int getRight() {
        return (this.actionModel != null ? (
                this.actionModel.data != null
                        ? this.actionModel.data.spriteRight
                        : 0 ) : 0);
    }

    public final int getFrameIndex() {
        return left;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    public final float getMaskAlpha() {
        return this.maskAlpha;
    }

    public final boolean isFinished() {
        // True once a positive limit's passes are used up, and at once for limit 0 since loopNum
        // starts at 0.
        return (loopLimit != -1 && loopNum >= loopLimit);
    }
    /**
     * 释放动作资源，销毁，方便回收
     */
    public final void release() {
        // Gives the shared model back to the cache; this instance can no longer draw.
        ResourceCache.instance.release(this.actionModel);
        actionModel = null;
    }

    /**
     * 浅复制
     */
    public final AnimationModel copy() {
        // Only the model is shared; the copy starts with default direction, scale, action, frame
        // and alpha, and the retain balances the release the copy will make.
        AnimationModel newModel = new AnimationModel();
        newModel.actionModel = this.actionModel;
        ResourceCache.instance.retain(this.actionModel);
        return newModel;
    }
}
