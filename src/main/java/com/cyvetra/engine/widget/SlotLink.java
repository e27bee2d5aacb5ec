/*
 * Links a cell inside a container to a scroll pane. readState loads the link's target size, ids
 * and its own child widgets, and attachSlot then finds the selectable cell whose widgetId matches
 * slotIndex. attachSlot registers the link as that cell's tooltip, hides the link and asks the
 * scroll pane to bring it into view. detachSlot undoes the display side, hiding the pane's
 * content, showing the link again and scrolling the pane back to the origin, so it relies on
 * attachSlot having set holder first.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;
import java.io.DataInputStream;
import java.io.IOException;

public class SlotLink extends Widget {
    public byte kind;
    public byte group;
    public byte layer;
    public byte slotIndex;
    private ContainerCell slot;
    public short targetX;
    public short targetY;
    private FlowContainer source;
    private Widget holder;

    /**
     * All four ids start at -1; a slotIndex of -1 makes attachSlot do nothing.
     */
    public SlotLink() {
        this((byte) 0);
        this.kind = (byte) -1;
        this.group = (byte) -1;
        this.layer = (byte) -1;
        this.slotIndex = (byte) -1;
    }

    private SlotLink(byte mask) {
        super(19);
    }

    @Override
    public final void readTree(DataInputStream kk) throws IOException {
        super.readTree(kk);
    }

    @Override
    public final void readState(DataInputStream kk) throws IOException {
        // The stream order is kind, targetX, targetY, group, layer, slotIndex, widgetId, an
        // optional name, then a child count followed by each child's type byte and state.
        this.kind = kk.readByte();
        this.targetX = kk.readShort();
        this.targetY = kk.readShort();
        this.group = kk.readByte();
        this.layer = kk.readByte();
        this.slotIndex = kk.readByte();
        this.widgetId = kk.readUnsignedByte();
        if (kk.readBoolean())
            this.name = kk.readUTF();
        int i = kk.readUnsignedByte();
        int j = 0;
        while (j < i) {
            Widget child = UiLoader.createControl(kk.readUnsignedByte());
            child.readState(kk);
            this.addChild(child);
            j++;
        }
        return;
    }

    /**
     * Does nothing when slotIndex is -1. Otherwise it expects to find a ContainerCell whose parent
     * is a FlowContainer, and a ScrollPane visible under container with the id in layer.
     */
    protected final void attachSlot(Widget container) {
        Widget widget = null;
        if (this.slotIndex != -1) {
            int id = this.slotIndex;
            if (container != null) {
                // look for the selectable cell with this id, also one FlowContainer deep
                outer: for (Widget child = container.getFirstChild(); child != null; child = child.next) {
                    if (child.isSelectable() && child.widgetId == id) {
                        widget = child;
                        break;
                    }
                    if (!(child instanceof FlowContainer))
                        continue;
                    for (Widget gchild = child.getFirstChild(); gchild != null; gchild = gchild.next) {
                        if (!gchild.isSelectable() || gchild.widgetId != id)
                            continue;
                        widget = gchild;
                        break outer;
                    }
                }
            }
            this.slot = (ContainerCell) widget;
            this.slot.tooltip = this;
            this.source = (FlowContainer) this.slot.parent;
            this.holder = container.findVisibleById(this.layer);
            this.setVisible(false);
            ((ScrollPane) this.holder).bringIntoView(this);
            // When the linked cell is the last one in its flow container, the first cell there is
            // selected and takes focus.
            if (this.source.getLastChild() == this.slot) {
                ContainerCell cell = (ContainerCell) this.source.getFirstChild();
                cell.setSelected(true);
                cell.claimFocus();
            }
        }
        return;
    }

    @Override
    public final void computeLayout(Widget widget) {
        // The size comes only from targetX and targetY, at the origin, whatever the parent widget
        // is.
        this.setBounds(0, 0, this.targetX, this.targetY);
    }

    public final void detachSlot() {
        // Every child of the pane's content is hidden before this link is shown again.
        Widget child = ((ScrollPane) this.holder).getContent().getFirstChild();
        while (child != null) {
            child.setVisible(false);
            child = child.next;
        }
        this.setVisible(true);
        ((ScrollPane) this.holder).setScrollX(0);
        ((ScrollPane) this.holder).setScrollY(0);
    }
}
