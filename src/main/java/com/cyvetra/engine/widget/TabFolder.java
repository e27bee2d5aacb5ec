/*
 * Tabbed panel made of a scrollable row of tab buttons and a container of tab items, showing the
 * selected item and hiding the others. addChild splits each TabItem into its button and its body.
 * selectTab hides the old item and shows the new one, firing their change actions. selectNext
 * moves the selection when the current item leaves. A selector item, when present, is shown only
 * while nothing is selected, and the button row only while something is.
 */
package com.cyvetra.engine.widget;

public class TabFolder extends FlowContainer {
    /**
     * Row of tab buttons; it gets its parts, indicators and a detached bar before being added.
     */
    private final ScrollPane buttonsContainer = new ScrollPane("tabfolderbuttonscontainer", false);
    private final Widget tabContainer;
    private TabItem selectorItem;
    /**
     * Item currently shown, or null when nothing is selected; TabContainer compares against it
     * when an item is removed.
     */
    TabItem selectedTab;

    public TabFolder() {
        super(25);
        this.buttonsContainer.createParts();
        this.buttonsContainer.refreshValue(true);
        this.buttonsContainer.setBarAttached(false);
        this.buttonsContainer.ensureIndicators();
        super.addChild(this.buttonsContainer);
        this.tabContainer = new TabContainer(this, "tabfoldercontainer");
        super.addChild(this.tabContainer);
    }

    @Override
    public final Object getProperty(String str) {
        return super.getProperty(str);
    }

    public final void selectTab(TabItem tabItem) {
        boolean z = true;
        // Items not in this folder's container are ignored; null is accepted and clears the
        // selection.
        if (tabItem != null && tabItem.parent != this.tabContainer) {
            return;
        }
        if (this.selectedTab != null) {
            // Deselection comes first, so the old item's inactive action runs before the new
            // item's active action.
            this.selectedTab.refreshValue(false);
            this.selectedTab.setVisible(false);
        }
        this.selectedTab = tabItem;
        if (tabItem != null) {
            tabItem.refreshValue(true);
            tabItem.setVisible(true);
            // Scrolls the button row so the chosen tab's button is in view.
            this.buttonsContainer.scrollIntoView(tabItem.getButton(), false);
        }
        // With a selector item, exactly one of it and the button row is visible.
        if (this.selectorItem != null) {
            this.selectorItem.setVisible(this.selectedTab == null);
            ScrollPane scrollPane = this.buttonsContainer;
            if (this.selectedTab == null) {
                z = false;
            }
            scrollPane.setVisible(z);
        }
    }

    @Override
    protected final void notifyChildren(Widget widget, boolean z) {
        // Routes attach notices and removal notices to separate handlers.
        if (z) {
            onAttached(widget);
        } else {
            onChildRemoved(widget);
        }
    }

    @Override
    protected final void onDetached(Widget widget) {
        // Focus goes to the folder itself through its host controller, when one exists.
        com.cyvetra.engine.ui.FocusController host = getHost();
        if (host != null) {
            host.setFocus(this);
        }
    }

    @Override
    public final Widget addChild(Widget widget) {
        // Only TabItems not yet in the container are taken and anything else is ignored; this
        // folder is returned in every case.
        if (widget instanceof TabItem) {
            TabItem tabItem = (TabItem) widget;
            if (tabItem != null && tabItem.parent != this.tabContainer) {
                this.buttonsContainer.addChild(tabItem.getButton());
                this.tabContainer.addChild(tabItem);
                // A new item is selected when nothing is selected yet or it already reports
                // selected, as long as its button is active; otherwise it starts hidden. Example:
                // adding A and then B selects A and hides B, unless B is marked selected.
                if ((this.selectedTab == null || tabItem.isSelected()) && tabItem.isButtonEnabled()) {
                    selectTab(tabItem);
                } else {
                    tabItem.setVisible(false);
                }
            }
        }
        return this;
    }

    @Override
    public final void clearChildren() {
        if (this.selectorItem != null) {
            this.selectorItem.removeFromParent();
        }
        super.clearChildren();
    }

    @Override
    public final boolean isEnabledInTree() {
        return false;
    }

    @Override
    public final void removeAll() {
        boolean z = true;
        // Removes every tab, puts the selector item back, and then clears the selection, which
        // sets the selector and button-row visibility again.
        this.tabContainer.removeAll();
        if (this.selectorItem != null) {
            this.tabContainer.addChild(this.selectorItem);
            this.selectorItem.setVisible(this.selectedTab == null);
            ScrollPane scrollPane = this.buttonsContainer;
            if (this.selectedTab == null) {
                z = false;
            }
            scrollPane.setVisible(z);
        }
        selectTab(null);
    }

    // Activates the next active tab button after the current one, wrapping around; clears the selection if none is found
    protected final void selectNext() {
        // The scan starts from the selected tab's button, or from the first button when nothing is
        // selected, and moves forward, wrapping at the end.
        Widget firstChild = this.selectedTab != null ? this.selectedTab.getButton() : this.buttonsContainer.getContent().getFirstChild();
        Widget widget = firstChild;
        while (widget != null) {
            widget = widget.next;
            if (widget == null) {
                widget = this.buttonsContainer.getContent().getFirstChild();
            }
            if (widget == null) {
                continue;
            } else if (widget == firstChild) {
                break;
            } else if (((PaddedWidget) widget).isActive()) {
                // isScrollable on a TabButton selects its tab through the folder.
                widget.isScrollable();
                return;
            }
        }
        // Reached when no other active button exists, including when the row is empty.
        selectTab((TabItem) null);
    }
}
