/*
 * Extends a scene node so nodes can be chained through next and prev into a column of followers.
 * Each successful moveTo on a node with a follower buffers the position, and one move later the
 * oldest step goes to the follower, either as its cached position or, for a focused root follower,
 * as a probe that bumps another node or scene object. Painting is routed through an optional
 * SceneGate listener, and bounds are mirrored for animation direction 2.
 */
package com.game.actor;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.scene.SceneGate;
import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.scene.SceneNode;
import com.cyvetra.engine.scene.SceneObject;
import com.cyvetra.util.AppLog;
import com.cyvetra.collect.ListNode;
import java.util.Vector;

public class PathNode extends SceneNode implements ListNode {
    PathNode prev;
    PathNode next;
    /**
     * Exists only while next is set; holds int[]{x, y} steps waiting for the follower.
     */
    Vector pathBuffer;
    protected int sizeX = 6;
    protected int sizeY = 6;
    private byte phase2;
    private byte pathState;
    private boolean needsRefresh;
    private boolean active2 = true;
    private int cachedX;
    private int cachedY;
    /**
     * Tile positions recorded each time another node bumps this one while it is the focused root;
     * null until first needed.
     */
    private Vector history;
    private Vector pendingSteps;
    private byte defaultCost = 4;
    /**
     * Set on a bumped node to 8 when the bumping node's cost is 4, otherwise to 4.
     */
    private byte cost = 4;
    PathNode root = this;
    PathNode tail = this;
    private SceneGate listener2;

    public PathNode() {
        this((byte)0);
    }

    private PathNode(byte marker) {
        super((byte)0);
        this.kind = 1;
        this.detach();
    }

    private boolean isRoot() {
        return this.root == this;
    }

    private void clearPendingSteps() {
        if (this.pendingSteps != null) {
            this.pendingSteps.removeAllElements();
        }
    }

    /**
     * Returns the node to its starting path state and re-caches its current world position as
     * integers.
     */
    private void reset() {
        this.phase2 = 0;
        this.pathState = 0;
        this.clearPendingSteps();
        this.active2 = true;
        this.setCachedPos((int)this.worldX, (int)this.worldY);
        this.needsRefresh = false;
    }

    private void setCachedPos(int cachedPosX, int cachedPosY) {
        this.cachedX = cachedPosX;
        this.cachedY = cachedPosY;
    }

    // Places this node and every following node of the chain on the same tile.
    @Override
    public final void setTilePos(int x, int y) {
        PathNode sceneNode = this;

        while(true) {
            sceneNode.applyTilePos(x, y);
            sceneNode.setCachedPos((int)sceneNode.worldX, (int)sceneNode.worldY);
            if (sceneNode.next == null) {
                return;
            }

            sceneNode = sceneNode.next;
        }
    }

    @Override
    public final void setNext(ListNode n) {
        this.next = (PathNode)n;
        if (n == null) {
            this.pathBuffer = null;
        } else {
            this.pathBuffer = new Vector(2);
        }

    }

    @Override
    public final void render(ClippedBatch sb) {
        super.render(sb);
    }

    @Override
    public final void setListener(SceneGate listener) {
        this.listener2 = listener;
    }

    /**
     * Buffered steps, history and pending steps are cleared so nothing from an earlier scene is
     * replayed.
     */
    @Override
    protected final void attach(SceneMap sceneObject) {
        super.attach(sceneObject);
        if (this.pathBuffer != null) {
            this.pathBuffer.removeAllElements();
        }

        this.history = null;
        this.clearPendingSteps();
    }

    // After a successful move the following node steps onto the oldest buffered position.
    @Override
    public final boolean moveTo(float tileX, float tileY) {
        int newCost = 4;
        boolean moved = super.moveTo(tileX, tileY);
        if (this.next != null && moved) {
            this.pathBuffer.addElement(new int[]{(int)tileX, (int)tileY});
            // Once two steps are buffered the oldest is handed on and removed, so between calls
            // the buffer holds one step: after moves to A and B, the follower receives A and B
            // waits.
            if (this.pathBuffer.size() >= 2) {
                int[] step = (int[])this.pathBuffer.elementAt(0);
                PathNode node = this.next;
                int stepX = step[0];
                int stepY = step[1];
                node.needsRefresh = false;
                node.active2 = false;
                int handled;
                if (node.scene != null) {
                    int targetX;
                    // When the follower's x differs from the step, the probe column is pushed past
                    // the step by the scene's x offset minus one: with offsetX 16 and stepX 100 it
                    // is 115 moving right and 85 moving left.
                    if (node.worldX != stepX) {
                        if (node.worldX <= stepX) {
                            targetX = node.scene.offsetX + stepX - 1;
                        } else {
                            targetX = stepX - node.scene.offsetX + 1;
                        }
                    } else {
                        targetX = stepX;
                    }

                    // Bumping is checked only for a follower that is the scene's focus actor and a
                    // chain root, on an unblocked target tile.
                    if (node.scene != null && node == node.scene.getFocusActor() && node.isRoot() && !node.scene.isBlocked(targetX, stepY)) {
                        SceneObject snTarget = node.scene.getObjectAt(targetX, stepY);
                        if (snTarget instanceof PathNode) {
                            PathNode other = (PathNode)snTarget;
                            if (node.cost == 4) {
                                newCost = 8;
                            }

                            // Cost and history change only when the cost actually differs.
                            if (other.cost != newCost) {
                                other.cost = (byte)newCost;
                                int otherX = other.tileX;
                                int otherY = other.tileY;
                                if (other.isRoot() && other.scene != null && other.scene.getFocusActor() == other) {
                                    if (other.history == null) {
                                        other.history = new Vector();
                                        other.history.addElement(new int[]{otherX, otherY});
                                    } else if (other.history.size() >= 127) {
                                        AppLog.warn("\u5386\u53f2\u4fdd\u5b58\u8def\u5f84\u8fc7\u5927 " + other.history.size());
                                    } else if (!other.history.isEmpty()) {
                                        int[] last = (int[])other.history.elementAt(other.history.size() - 1);
                                        if (last[0] != otherX || last[1] != otherY) {
                                            other.history.addElement(new int[]{otherX, otherY});
                                        }
                                    } else {
                                        other.history.addElement(new int[]{otherX, otherY});
                                    }
                                }
                            }

                            // The bumped node's listener must be set, since it is called
                            // unconditionally.
                            other.listener2.invoke("stepnpc", null);
                            node.reset();
                        } else if (snTarget instanceof SceneObject) {
                            snTarget.fireScript();
                            node.reset();
                        }

                        // A probe that found nothing still counts as handled, leaving the cached
                        // position untouched.
                        handled = 1;
                    } else {
                        handled = 0;
                    }
                } else {
                    handled = 0;
                }

                // Without a probe the follower only records the step as its cached position.
                if (handled == 0) {
                    node.setCachedPos(stepX, stepY);
                }

                this.pathBuffer.removeElementAt(0);
            }
        }

        return moved;
    }

    /**
     * The cached position takes the given ints even when the move fails.
     */
    public final void placeAt(int x1, int y1) {
        this.moveTo((float)x1, (float)y1);
        this.setCachedPos(x1, y1);
    }

    @Override
    public final void setPrev(ListNode node) {
        this.prev = (PathNode)node;
    }

    /**
     * A listener whose canEnter returns true replaces the default paint; canLeave runs afterwards
     * whenever a listener is set.
     */
    @Override
    public final void paintSelf(ClippedBatch batch) {
        if (this.listener2 == null || !this.listener2.canEnter(batch)) {
            super.paintSelf(batch);
        }

        if (this.listener2 != null) {
            this.listener2.canLeave(batch);
        }

    }

    @Override
    public final ListNode getNext() {
        return this.next;
    }

    @Override
    public final ListNode getPrev() {
        return this.prev;
    }

    @Override
    public final SceneGate getListener() {
        return this.listener2;
    }

    @Override
    public final int getLeft() {
        // For direction 2 the edges swap and negate, so left -10 and right 30 become -30 and 10.
        return this.animation != null ? (this.animation.getDirection() != 2 ? super.getLeft() : -super.getRight()) : super.getLeft();
    }

    @Override
    public final int getRight() {
        return this.animation != null ? (this.animation.getDirection() != 2 ? super.getRight() : -super.getLeft()) : super.getRight();
    }

    /**
     * Lets the setTilePos loop call the superclass version on each node instead of recursing
     * through the chain-walking override.
     */
    private void applyTilePos(int x, int y) {
        super.setTilePos(x, y);
    }
}
