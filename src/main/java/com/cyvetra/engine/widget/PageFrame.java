package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.FocusController;

/**
 * Container owned by a page that holds nested widgets and refreshes the frames of its child pages.
 */
public class PageFrame extends FlowContainer {

    /**
     * the associated parent page component that owns this frame
     */
    final Page owner;
    /**
     * reference to the page that is the parent of this frame
     */
    private Page parentPage;

    /**
     * a specialized focus controller that handles input events within the frame
     */
    private final FocusController input;

    /**
     * Constructs PageFrame instance.
     */
    public PageFrame(Page parent) {
        super(18);
        owner = parent;
        parentPage = parent;
        input = new FrameInputListener(this, this);
    }

    // Widget>>FlowContainer>>PageFrame //
    // to link the screen manager to this frame
    public final void linkTo(ScreenManager controller) {
        // only when a screen manager is given
        if (controller != null) {
            // notify root with this frame content
            controller.notifyScreen(this);
        }
    }

    public final void setParentPage(Page page) {
        parentPage = page;
    }

    public final Page getParentPage() {
        return parentPage;
    }

    // Widget>>FlowContainer>>PageFrame //
    @Override
    public final FocusController getHost() {
        return input;
    }

    // refreshes the frames of child pages and detaches this frame
    public final void refreshChildren() {
        // gets the parent layout
        Widget container = parent;
        // only when the frame is attached
        if (container != null) {
            // refreshes the frame of every child page
            Widget childview = getFirstChild();
            while (childview != null) {
                if (childview instanceof Page)
                    // updates the page's frame for this child
                    ((Page) childview).refreshFrame();
                childview = childview.next;
            }

            // detaches this frame from its parent
            removeFromParent();
        }
    }

    @Override
    protected final void onDestroy() {
        input.clearFocus();
    }
}
