package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Page is the root widget of a menu screen. A page may carry a PageFrame holding nested pages.
 */
public class Page extends Screen2 {

    /**
     * PageFrame being linked with the page
     */
    protected PageFrame frame;

    public Page() {
        this((byte)0);
    }

    private Page(byte unused) {
        super(17);
    }

    public Page(String text) {
        super(text);
    }

    /**
     * Refreshes the currently shown screen through the screen manager.
     */
    public static void updateDisplay() {
        // updates the screen manager without transition of screen
        UiLoader.getGame().getStage().refreshScreen();
    }

    /**
     * @return the depth (from 0) in hierarchy from the top-parent frame
     */
    private int depth() {
        // if the parent is PageFrame instance
        if (parent instanceof PageFrame) {
            return  1 + ((PageFrame)parent).getParentPage().depth();
        }
        return 0;
    }

    /**
     * Attaches or sets the PageFrame in the current page.
     */
    public final void attachFrame(PageFrame pageFrame) {
        if (pageFrame != null) {
            // sets the frame with the page
            this.frame = pageFrame;
            // sets this page as the parent page of page frame
            pageFrame.setParentPage(this);
        }
    }

    /**
     * Reads the page and its tree structure.
     */
    @Override
    public final void readTree(DataInputStream in) throws IOException {
        // reads the embedded child widgets
        super.readTree(in);
    }

    /**
     * Finds the widget with the same name string.
     */
    @Override
    public final Widget findByName(String name) {
        // calls and stores output to find matching widget for the parameter string
        Widget widget = super.findByName(name);
        // if the result widget is null and page frame is not null
        if (widget == null && frame != null)
            // result becomes the one with page frame
            widget = frame.findByName(name);
        return widget;
    }

    /**
     * To read the page and its properties.
     */
    @Override
    public final void readState(DataInputStream in) throws IOException {
        // identifies and fetches from engine's valid set of widgets
        Widget model = UiLoader.getControlById(in.readShort());

        // if the returned control instance is not null
        if (model != null) {
            // copy all properties from widget to this widget
            model.copyTo(this);
        }

        // if the incoming stream boolean returns true
        if (in.readBoolean()) {
            setText(in.readUTF());
        }

        // if the incoming stream boolean returns true
        if (in.readBoolean()) {
            setActivateScript(in.readUTF());
        }

        // calls readState in super with incoming data stream
        super.readState(in);

        // to read and set the page frame
        if (in.readUnsignedByte() == 1) {
            if (in.readUnsignedByte() == 6) {
                // to create page frame content from incoming stream and attaches it to this page
                frame = new PageFrame(this);
                frame.readState(in);
            }
        }
    }

    /**
     * To read only properties of this page.
     */
    @Override
    public final void readProperties(DataInputStream in) throws IOException {
        // identifies and fetches from engine's valid set of widgets
        Widget model = UiLoader.getControlById(in.readShort());

        // if the returned control instance is not null
        if (model != null) {
            // copy all properties from widget to this widget
            model.copyTo(this);
        }

        super.readProperties(in);
    }

    @Override
    public boolean isScrollable() {
        // checks if there is any link page frame
        if (frame != null) {
            if (frame.parent == null) {
                // calls the scroll method in super class
                super.isScrollable();
                // gets page bounds
                getAbsoluteX();
                getWidth();
                getAbsoluteY();
                getHeight();
                // refreshes the display for a top-level page
                if (depth() == 0) {
                    updateDisplay();
                }
                // if there is a linked page frame
                if (frame != null) {
                    // links to root screen manager
                    frame.linkTo(getRoot());
                }
            }
            return true;
        }
        // calls the scroll method in super class
        return super.isScrollable();
    }

    /**
     * notifies the listener and refreshes the embedded frame
     */
    @Override
    public final void notifyListener() {
        // calls the notify listener and links to page frame if there is an embedded one
        super.notifyListener();
        refreshFrame();
        if (frame != null) {
            frame.notifyListener();
        }
    }

    /**
     * attempts to release the focus on the embedded page
     */
    public void releaseFocus() {
        if (parent != null) {
            // releases parent page if parent is page frame
            if (parent instanceof PageFrame) {
                ((PageFrame) parent).getParentPage().releaseFocus();
                return;
            }
        }
        // refreshes the page frame
        refreshFrame();
    }

    /**
     * refreshes the page frame
     */
    public final void refreshFrame() {
        // if there is attached page frame
        if (frame != null) {
            // refreshes the frame's children
            frame.refreshChildren();
        }
    }

    /**
     * destroys the page and its children in and embedded in frame.
     */
    @Override
    public final void removeAll() {
        super.removeAll();
        // if page frame exists
        if (frame != null) {
            // removes page frame
            frame.removeAll();
            // clears page frame
            frame = null;
        }
    }
}
