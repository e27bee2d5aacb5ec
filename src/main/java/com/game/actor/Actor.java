/*
 * Represents a game actor whose position, bounds and main animation live in a PathNode, with an
 * optional second node for an effect animation and a separate shadow animation. loadModel
 * registers the actor as the main node's SceneGate, so painting the node first calls canEnter,
 * which draws the effect; because canEnter returns false the node then paints itself. Stat lookups
 * go through PlayerInfo, with combined hp and exp keys added in resolveValue.
 */
package com.game.actor;

import com.badlogic.gdx.graphics.Color;
import com.game.base.PlayerInfo;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.font.TextBounds;
import com.cyvetra.engine.scene.SceneGate;

public class Actor extends PlayerInfo implements SceneGate {
    /**
     * Set only by the resName constructor; the no-argument constructor leaves it null, yet the
     * position, bounds and setter methods all dereference it.
     */
    protected PathNode mainNode;
    /**
     * Created by the first loadEffect call, advanced in update and drawn from canEnter; null until
     * then and after releaseAnims.
     */
    protected PathNode effectNode;
    protected AnimationModel shadowAnim;
    TextBounds spareSprite = null;
    private AnimationModel loadingAnim;
    private byte typeId;
    private boolean inUse = false;
    protected Color textColor = new Color(Color.WHITE);

    public Actor() {
    }

    /**
     * mainNode must exist before loadModel, which writes the name, animation and listener into it.
     */
    public Actor(String resName) {
        this();
        this.mainNode = new PathNode();
        this.loadModel(resName);
    }

    public void update() {
        if (this.effectNode != null) {
            this.effectNode.tick();
        }

    }

    /**
     * Leaves mainNode alone; nulling each field makes a repeated call skip what was already
     * released.
     */
    public void releaseAnims() {
        if (this.effectNode != null) {
            this.effectNode.dispose();
            this.effectNode = null;
        }

        if (this.shadowAnim != null) {
            this.shadowAnim.release();
            this.shadowAnim = null;
        }

    }

    public void dispose() {
        if (this.mainNode != null) {
            this.mainNode.dispose();
            this.mainNode = null;
        }

        this.releaseAnims();
    }

    /**
     * False when no effect is loaded; otherwise the effect node's visibility flag.
     */
    public final boolean isEffectFinished() {
        return this.effectNode == null ? false : this.effectNode.isVisible();
    }

    /**
     * X and Y come from the node's top and left edges; width is bottom minus top and height right
     * minus left, so top 10 and bottom 40 give a width of 30.
     */
    public final int getX() {
        return this.mainNode.getTop();
    }

    public final int getY() {
        return this.mainNode.getLeft();
    }

    public final int getHeight() {
        return this.mainNode.getRight() - this.mainNode.getLeft();
    }

    /**
     * False only when all four edges are zero.
     */
    public final boolean hasBounds() {
        return this.mainNode.getTop() != 0 || this.mainNode.getBottom() != 0 || this.mainNode.getLeft() != 0 || this.mainNode.getRight() != 0;
    }

    public final int getWidth() {
        return this.mainNode.getBottom() - this.mainNode.getTop();
    }

    public final float getPosX() {
        return this.mainNode.worldX;
    }

    public final float getPosY() {
        return this.mainNode.worldY;
    }

    public final boolean isInUse() {
        return this.inUse;
    }

    public final void release() {
        this.inUse = false;
    }

    public final byte getTypeId() {
        return this.typeId;
    }

    public final PathNode getNode() {
        return this.mainNode;
    }

    /**
     * Keys cbhpt and cbhp both yield the combined hp and hpMax value, cmbexp combines exp with
     * levelExp, and any other key goes to PlayerInfo.
     */
    @Override
    public Object resolveValue(String ed) {
        if (!"cbhpt".equals(ed) && !"cbhp".equals(ed)) {
            return "cmbexp".equals(ed) ? combine("exp", "levelExp") : super.resolveValue(ed);
        } else {
            return combine("hp", "hpMax");
        }
    }

    public final void setTypeId(byte typeId) {
        this.typeId = typeId;
    }

    public final void setPosition(float posX, float posY) {
        this.mainNode.moveTo(posX, posY);
    }

    /**
     * Runs before the main node paints itself; returning false lets PathNode.paintSelf still draw
     * the main animation after the effect.
     */
    @Override
    public boolean canEnter(ClippedBatch batch) {
        if (this.effectNode != null) {
            this.effectNode.render(batch);
        }

        return false;
    }

    @Override
    public final boolean invoke(Object ptn, Object[] vrs) {
        return false;
    }

    public final void setPosX(float posX) {
        this.mainNode.moveTo(posX, this.mainNode.worldY);
    }

    @Override
    public boolean canLeave(ClippedBatch batch) {
        return false;
    }

    public final void setPosY(float posY) {
        this.mainNode.moveTo(this.mainNode.worldX, posY);
    }

    public final void drawShadow(ClippedBatch batch) {
        if (this.shadowAnim != null) {
            this.shadowAnim.draw(batch, 0, 0);
        }

    }

    public final void setEffectActive(boolean active) {
        if (this.effectNode != null) {
            this.effectNode.setVisible(active);
        }

    }

    public final void adjustOffset(int left, int x) {
        if (this.mainNode.getAnimation() != null) {
            this.mainNode.getAnimation().setAction(left, x);
        }
    }

    public final void loadModel(String resName) {
        this.mainNode.setName(this.getName());
        this.loadingAnim = new AnimationModel(resName);
        this.mainNode.setAnimation(this.loadingAnim);
        this.mainNode.setListener(this);
        this.loadingAnim = null;
        this.shadowAnim = new AnimationModel("other/shadow.anmt");
    }

    /**
     * An effect node is built only on the first call; every call, including later ones, ends with
     * the effect hidden.
     */
    public final void loadEffect(String resPath) {
        if (this.effectNode == null) {
            this.effectNode = new PathNode();
            this.loadingAnim = new AnimationModel(resPath);
            this.effectNode.setAnimation(this.loadingAnim);
        }

        this.setEffectActive(false);
    }
}
