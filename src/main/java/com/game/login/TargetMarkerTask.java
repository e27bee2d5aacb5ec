/*
 * Draws an animated marker below the first active cell of a task list and decides each frame
 * whether it should show. isFinished does the per-frame work: it disables the marker above level
 * 20, when auto-play mode is not -1, when another overlay is on top, or when a listed dialogue
 * scene exists; otherwise it re-anchors the marker. reset builds the animation from the path and
 * update releases it, so render relies on reset having run.
 */
package com.game.login;

import com.game.actor.AutoPlayer;
import com.game.actor.PlayerUnit;
import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.Widget;

/**
 * Animated marker shown over the current entry of the task list.
 */
final class TargetMarkerTask implements Renderable {
    @Override
    public final void render(ClippedBatch batch) {
        // Draws only while the cached cell is still visible and the last isFinished pass left the
        // marker enabled.
        if (owner.newTaskFlag != null && owner.newTaskFlag.isShown() && owner.enabled) {
            marker.draw(batch);
        }
    }

    @Override
    public final boolean isFinished() {
        // Without a task list the task reports finished; every other path returns false.
        if (owner.taskList == null)
            return true;
        if (PlayerUnit.mainPlayer.getLevel() > 20 || AutoPlayer.getInstance().getMode() != -1) {
            owner.enabled = false;
        }

        else {
            Widget widget = anchor.findFirstOverlay();
            // An overlay other than the task panel hides the marker.
            if (widget != null && widget != owner.taskPanel) {
                owner.enabled = false;
            }
            else {
                if (!owner.taskList.isShown()) {
                    return false;
                }

                // Caches the cell for render; a null or hidden cell returns early and leaves
                // enabled unchanged.
                owner.newTaskFlag = (ContainerCell) owner.taskList.firstActiveChild();
                if (owner.newTaskFlag == null || !owner.newTaskFlag.isShown()) {
                    return false;
                }

                boolean dialogueOpen = false;

                for (int i = 0; i < owner.dialogueBoxIds.length; i++) {
                    if (ParkerGame.findScene(owner.dialogueBoxIds[i]) == null) {
                        continue;
                    }

                    dialogueOpen = true;
                    break;
                }

                if (!dialogueOpen) {
                    owner.enabled = true;
                }
                else {
                    owner.enabled = false;
                }

                if (owner.enabled) {
                    // Bottom centre of the cell: x 100, width 40, y 50, height 20 give 120 and 70.
                    targetX = owner.newTaskFlag.getAbsoluteX() + owner.newTaskFlag.getWidth() / 2;
                    targetY = owner.newTaskFlag.getAbsoluteY() + owner.newTaskFlag.getHeight();
                    marker.setOffset(targetX, targetY);
                    marker.update();
                }
            }
        }

        return false;
    }

    @Override
    public final void reset() {
        marker = new AnimationModel(path);
        marker.setAction(0, -1);
    }

    @Override
    public final void update() {
        // The null check makes repeated calls harmless; marker stays null until the next reset.
        if (marker != null) {
            marker.release();
            marker = null;
        }
    }

    private final String path;
    private final Screen anchor;
    final TaskManager owner;
    AnimationModel marker;
    int targetX;
    int targetY;

    TargetMarkerTask(final TaskManager owner, final String path, final Screen anchor) {
        this.owner = owner;
        this.path = path;
        this.anchor = anchor;
        marker = null;

    }
}
