/*
 * Holds a folder's tab items; when the selected one is removed, it asks the folder to move to the
 * next active tab.
 */
package com.cyvetra.engine.widget;

final class TabContainer extends Widget {
    final TabFolder owner;

    TabContainer(TabFolder tabFolder, String str) {
        super(str);
        this.owner = tabFolder;
    }

    @Override
    protected final void onRemoved(Widget widget) {
        if (widget == this.owner.selectedTab) {
            this.owner.selectNext();
        }
    }
}
