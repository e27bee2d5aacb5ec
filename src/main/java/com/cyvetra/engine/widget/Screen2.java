package com.cyvetra.engine.widget;

/**
 * Screen2 is a container widget used as the base of pages.
 */
public class Screen2 extends ContainerCell {

    // Constructors that calls super class for usable default widget type
    public Screen2() {
        this(21);
    }

    /**
     * Constructs the widget with the given widget type.
     *
     * @param id the widget type
     */
    public Screen2(int id) {
        super(id);
    }

    public Screen2(String text) {
        super(text);
    }

    /**
     * releases the focus of the owning page when placed inside a page frame.
     */
    @Override
    public boolean isScrollable() {
        Widget handler = parent;
        super.isScrollable();
        if (handler != null) {
            if (handler instanceof PageFrame) {
                ((PageFrame) handler).getParentPage().releaseFocus();
            }
        }
        return true;
    }
}
