/*
 * Header button for one TabItem: it never takes focus, and activating it through isScrollable
 * selects its tab in the folder once the item knows that folder.
 */
package com.cyvetra.engine.widget;

public class TabButton extends PaddedWidget {
    final TabItem owner;

    public TabButton(TabItem tabItem) {
        super(24);
        this.owner = tabItem;
    }

    @Override
    public final boolean isFocusable() {
        return false;
    }

    @Override
    public final boolean isScrollable() {
        if (this.owner.folder != null) {
            this.owner.folder.selectTab(this.owner);
        }
        return true;
    }
}
