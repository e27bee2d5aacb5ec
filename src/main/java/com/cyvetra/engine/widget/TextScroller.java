/*
 * Runs as a task that slides a TextLabel's text one pixel per tick between minX and maxX while the
 * label is shown, reversing direction once textX passes either limit. Example: with a range from
 * -60 to 0 and textX at 0 moving +1, textX goes to 1, then reverses back to 0. Each tick returns
 * false while the label has a visible ancestor, and true otherwise.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.task.Task;

final class TextScroller implements Task {

    final TextLabel owner;
    private final int minX;
    private final int maxX;

    TextScroller(TextLabel owner, int minX, int maxX) {
        this.owner = owner;
        this.minX = minX;
        this.maxX = maxX;
    }

    @Override
    public final boolean execute(int tick) {
        if (this.owner.isShown()) {
            if (this.owner.textX < this.minX || this.owner.textX > this.maxX)
                this.owner.direction *= -1;
            TextLabel label = this.owner;
            label.textX += ((TextLabel) this.owner).direction;
        }
        return this.owner.hasVisibleAncestor() ? false : true;
    }

    @Override
    public final void onRemoved(int status) {
    }
}
