/*
 * Holds one item of a FlowContainer list, such as a tab, that can take the list's focus, run a
 * focus command and size itself around a child's margins. Its settings come from a stream through
 * readTree and then readState or readProperties, and each of those first copies a control looked
 * up by id into it. copyTo carries text and anchorMode along with the base fields. claimFocus
 * needs a FlowContainer parent; it swaps that list's focusedChild and deselects the previous one,
 * and both isScrollable and update call it. Page and Screen2 subclasses skip the per-item fields.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import java.io.DataInputStream;
import java.io.IOException;

public class ContainerCell extends TextItem {
   protected SlotLink tooltip;
   /**
    * Stays -1 until readState sets it; computeLayout lays out only items whose value is -1 or 0.
    */
   protected byte anchorMode = -1;

   public ContainerCell() {
      this(5);
   }

   public ContainerCell(int type) {
      super(type);
   }

   public ContainerCell(String name) {
      super(name);
   }

   @Override
   protected final void onChildRemoved(Widget child) {
      super.onChildRemoved(child);
   }

   @Override
   public void readTree(DataInputStream stream) throws IOException {
      // The display fields and the repeat flag follow only when this flag is true, and Page and
      // Screen2 streams carry no repeat flag, so these reads must stay in this order to keep the
      // stream aligned for super.readTree.
      this.readEnabled = stream.readBoolean();
      if (this.readEnabled) {
         this.focusDisplay = stream.readShort();
         this.selectDisplay = stream.readShort();
         this.disabledDisplay = stream.readShort();
         if (!(this instanceof Page) && !(this instanceof Screen2)) {
            this.repeatable = stream.readBoolean();
         }
      }

      super.readTree(stream);
   }

   @Override
   public final void setListener(ViewNode listener) {
      super.setListener(listener);
   }

   @Override
   public void readState(DataInputStream stream) throws IOException {
      if (!(this instanceof Screen2) && !(this instanceof Page)) {
         // The short names a control whose settings are copied into this item first, so the
         // optional text and scripts that follow override them; an unknown id leaves the current
         // values.
         Widget owner=UiLoader.getControlById(stream.readShort());
         if(owner!=null){
        	 owner.copyTo(this);
         }

         // Each optional string is preceded by its own presence flag.
         if (stream.readBoolean()) {
        	 this.setText(stream.readUTF());
         }

         if (stream.readBoolean()) {
        	 this.setFocusScript(stream.readUTF());
         }
         if (stream.readBoolean()) {
        	 this.setSelectScript(stream.readUTF());
         }
         if (stream.readBoolean()) {
        	 this.setActivateScript(stream.readUTF());
         }
         this.anchorMode = stream.readByte();
      } else {
         // Page and Screen2 carry only anchorMode before the base state.
         this.anchorMode = stream.readByte();
      }

      super.readState(stream);
   }

   @Override
   public void readProperties(DataInputStream stream) throws IOException {
      Widget owner=UiLoader.getControlById(stream.readShort());
      if(owner!=null){
    	  owner.copyTo(this);
      }
      super.readProperties(stream);
   }

   @Override
   public final void setSelected(boolean selected) {
      super.setSelected(selected);
   }

   @Override
   public final Widget copyTo(Widget target) {
      // A null target makes a fresh ContainerCell of the same type; a target of another class
      // fails the cast.
      ContainerCell copy = (ContainerCell)target;
      if (copy == null) {
         copy = new ContainerCell(this.type);
      }

      super.copyTo(copy);
      // text and anchorMode are set after the base copy, so these values are the ones the copy
      // keeps.
      copy.text = this.text;
      copy.anchorMode = this.anchorMode;
      return copy;
   }

   @Override
   public final void computeLayout(Widget parent) {
      if (!(this instanceof Screen2) && !(this instanceof Page)) {
         // Any other anchorMode leaves the item's bounds as they are, and so does a parent list
         // with a nonzero weightX, which sets the bounds itself in its grid pass.
         switch(this.anchorMode) {
         case -1:
         case 0:
            // an item that no list sizes takes its own place
            if (!FlowContainer.sizesItems(parent))
               super.computeLayout(parent);
         }
      } else {
         super.computeLayout(parent);
      }

   }

   @Override
   public boolean isScrollable() {
      // a tab claims its list's focus too, which brings its linked page forward
      if ((!this.isFocusable() || this.tooltip != null) && this.parent instanceof FlowContainer) {
         this.claimFocus();
      }
      return super.isScrollable();
   }

   @Override
   public final void update() {
      // a tab given focus by code is chosen as a finger chooses it: its page forward, selected where a finger selects it
      if (this.tooltip != null) {
         this.claimFocus();
         if (this.repeatable) {
            this.setSelected(true);
         }
      }
      super.update();
   }

   @Override
   public final void relayout() {
      super.relayout();
   }

   @Override
   public final void notifyParent(Widget child) {
      // Grows this cell to wrap the child. In mode 1 the result is the child's own size plus its
      // margins, each margin absolute (unit 0) or a fraction of this cell's current size; a left
      // of 256 with unit 1 on a 200-wide cell gives 256*200>>10 = 50. Other units leave a margin
      // at 0.
      int containerWidth = this.getWidth();
      int containerHeight = this.getHeight();
      int left = 0;
      int right = 0;
      int top = 0;
      int bottom = 0;

      // A unit of 1 means the value is a fraction of this cell's size in 1/1024 steps.
      if (child.horizontalMode == 1) {
         containerWidth = child.getWidth();
         switch (child.leftUnit) {
            case 0:
               left = child.left;
               break;
            case 1:
               left = child.left * this.getWidth() >> 10;
         }

         switch (child.rightUnit) {
            case 0:
               right = child.right;
               break;
            case 1:
               right = child.right * this.getWidth() >> 10;
         }
      } else if (child.horizontalMode == 0 && child.rightUnit == 1) {
         // In mode 0 with a fractional right, that value is the share of this cell the child
         // fills, so the cell is scaled up to match: width 100 with right 512 gives (100<<10)/512
         // = 200.
         containerWidth = (containerWidth << 10) / child.right;
      }

      if (child.verticalMode == 1) {
         containerHeight = child.getHeight();
         switch (child.topUnit) {
            case 0:
               top = child.top;
               break;
            case 1:
               top = child.top * this.getHeight() >> 10;
         }

         switch (child.bottomUnit) {
            case 0:
               bottom = child.bottom;
               break;
            case 1:
               bottom = child.bottom * this.getHeight() >> 10;
         }
      } else if (child.verticalMode == 0 && child.bottomUnit == 1) {
         containerHeight = (containerHeight << 10) / child.bottom;
      }

      this.setSize(left + containerWidth + right, top + containerHeight + bottom);
      super.notifyParent(child);
   }

   protected final void claimFocus() {
      // The parent must be a FlowContainer; any other parent fails the cast.
      FlowContainer parent = (FlowContainer)this.parent;
      if (parent.focusedChild != null) {
         parent.focusedChild.setSelected(false);
      }

      parent.focusedChild = this;
      // An item with a tooltip link detaches its slot each time it takes focus.
      if (this.tooltip != null) {
         this.tooltip.detachSlot();
      }

      // The focus command runs only when one is set and the item is not yet selected; the action
      // is parsed against this item.
      if (true != this.isSelected() && this.focusCommand != null) {
         UiLoader.handleCommand(UiLoader.parseAction(this.focusCommand, this));
      }

   }

   @Override
   public final boolean isSelectable() {
      // Always true, so FlowContainer counts and places every visible cell, and clearChildren
      // removes it.
      return true;
   }
}
