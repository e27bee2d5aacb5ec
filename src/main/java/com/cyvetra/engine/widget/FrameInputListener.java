package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.FocusController;

/**
 * Handles input on a page frame and releases the page focus on the events 21 and 23.
 */
final class FrameInputListener extends FocusController {
    final PageFrame frame;

    FrameInputListener(PageFrame frame, Widget root) {
        super(root, true);
        this.frame = frame;
    }

    @Override
    public final boolean dispatchInput(byte kind, int vx, int vy, float pressure, float major) {
        // calls the function in super
        boolean handled = super.dispatchInput(kind, vx, vy, pressure, major);

        // checks the event which destroys focus and linked to screen manager
        if (kind == 21 || kind == 23) {
            // gets root item instance as the screen frame
            PageFrame screenFrame = (PageFrame) root;
            // if the frame's page is not nested in another frame
            if (frame.getParentPage() != null && !(frame.getParentPage().parent instanceof PageFrame)) {
                // release the page's focus on screen manager
                frame.getParentPage().releaseFocus();
            } else {
                // refreshes the screen manager frame
                screenFrame.refreshChildren();
            }
        }
        return handled;
    }
}
