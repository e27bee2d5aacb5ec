/*
 * Body of one tab, owning the TabButton shown in the folder's button row and a FocusController
 * that serves as its host. refreshValue keeps the button's selected state in step and runs the
 * active or inactive action when that state changes. The folder reference recorded in onDetached
 * is what lets the button select this item.
 */
package com.cyvetra.engine.widget;

public class TabItem extends Widget {
    private final TabButton button;
    TabFolder folder;
    private final com.cyvetra.engine.ui.FocusController clickHandler;
    private String activeLabel;
    private String inactiveLabel;

    public TabItem() {
        super(23);
        this.button = new TabButton(this);
        this.clickHandler = new com.cyvetra.engine.ui.FocusController(this, false);
    }

    /**
     * Acts only when the selected state actually changes, so repeated calls with the same value do
     * not rerun the actions.
     */
    protected final void refreshValue(boolean z) {
        if (z != this.button.isSelected()) {
            this.button.setSelected(z);
            if (z && this.activeLabel != null) {
                com.cyvetra.engine.ui.UiLoader.handleCommand(com.cyvetra.engine.ui.UiLoader.parseAction(this.activeLabel, this));
            } else if (!z && this.inactiveLabel != null) {
                com.cyvetra.engine.ui.UiLoader.handleCommand(com.cyvetra.engine.ui.UiLoader.parseAction(this.inactiveLabel, this));
            }
        }
    }

    @Override
    protected final void onDetached(Widget widget) {
        // Records the folder when the given widget sits directly in a TabFolder.
        if (widget.parent instanceof TabFolder) {
            this.folder = (TabFolder) widget.parent;
        }
    }

    @Override
    public final void relayout() {
        super.relayout();
        Widget focus = this.clickHandler.getFocus();
        // Resets focus when nothing is focused or the focused widget is no longer shown.
        if (focus == null || (focus != null && !focus.isShown())) {
            this.clickHandler.resetFocus();
        }
    }

    public final TabButton getButton() {
        return this.button;
    }

    public final boolean isButtonEnabled() {
        return this.button.isActive();
    }

    @Override
    public final com.cyvetra.engine.ui.FocusController getHost() {
        return this.clickHandler;
    }

    public final boolean isSelected() {
        return this.button.isSelected();
    }

    @Override
    protected final void onDestroy() {
        // Takes the button out of its row and drops the folder link, so the button can no longer
        // select this item.
        if (this.button != null) {
            this.button.removeFromParent();
        }
        this.folder = null;
    }
}
