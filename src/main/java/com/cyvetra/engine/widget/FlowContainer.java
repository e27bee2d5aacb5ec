/*
 * Lays out child widgets, made as copies of a template item, in a single row, a single column, or
 * rows or columns that wrap. Children are added from ViewNode entries through attachChild, which
 * copies the template, links the copy to its node and records it in nodesByKey so findChild,
 * removeChild and detachChild can find it again; setProperty with an EntryIterator rebuilds the
 * whole list. computeLayout sizes and places children in two passes: a grid of fixed cells when
 * item weights are set, and a measured flow once a child has reported through notifyParent.
 * Margins, gap, minimum size and weights come from readTree, each absolute or a fraction in 1/1024
 * steps.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.collect.EntryIterator;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class FlowContainer extends Widget {
   /**
    * Maps each ViewNode to the child made for it; children added without a node are not listed, so
    * findChild cannot return them.
    */
   private final Hashtable nodesByKey = new Hashtable();
   /**
    * 0 is a single row, 1 a single column, 2 rows wrapping at the width, 3 columns wrapping at the
    * height; the default is a single column.
    */
   protected byte layoutMode = 1;
   /**
    * Bit 4 pins content to the left, else bit 1 centres it and bit 8 aligns it right; bits 16, 2
    * and 32 do the same vertically. The default 3 centres both ways.
    */
   protected byte alignFlags = 3;
   protected byte topUnit2 = 0;
   protected byte bottomUnit2 = 0;
   protected byte leftUnit2 = 0;
   protected byte rightUnit2 = 0;
   protected byte spacingUnit = 0;
   protected byte minWidthUnit = 0;
   protected byte minHeightUnit = 0;
   /**
    * Control id of the template item; -1 means none, and readState then drops any template.
    */
   protected short templateId = -1;
   protected byte weightXUnit = 0;
   protected byte weightYUnit = 0;
   protected byte anchor2 = -1;
   private int contentLeft;
   private int contentRight;
   private int contentTop;
   private int contentBottom;
   private int spacing;
   private int childWidth;
   private int childHeight;
   private int layoutWidth;
   private int layoutHeight;
   private int minWidth;
   private int minHeight;
   /**
    * Set by notifyParent; switches on the measured pass in computeLayout.
    */
   private boolean dirty2;
   protected short marginTop;
   protected short marginBottom;
   protected short marginLeft;
   protected short marginRight;
   protected short gap;
   protected short minWidthValue;
   protected short minHeightValue;
   protected TextItem template;
   protected String title;
   protected String text;
   protected String hint;
   protected short weightX;
   protected short weightY;
   /**
    * The cell holding the list's focus; ContainerCell.claimFocus deselects the old one and stores
    * itself here.
    */
   protected ContainerCell focusedChild;

   public FlowContainer() {
      super(6);
   }

   public FlowContainer(int type) {
      super(type);
   }

   private Widget attachChild(ViewNode node, TextItem prototype, Widget anchor) {
      // A fresh copy of the prototype is made for every child, so children never share one widget.
      TextItem child = (TextItem)prototype.copyTo((Widget)null);
      if (node != null) {
         node.addChild(child, true);
      }

      if (anchor != null) {
         // With an anchor the copy is inserted next to it, otherwise it is appended at the end.
         this.insertChild(child, anchor, false);
      } else {
         this.addChild(child);
      }

      // Hashtable rejects null keys, so a child made without a node is not recorded.
      if (node != null) {
         this.nodesByKey.put(node, child);
      }

      return child;
   }

   private void loadChildren(EntryIterator iter) {
      // Removes only selectable children, then adds one template copy per entry at the end, in
      // iterator order.
      this.clearChildren();

      try {
         if (iter != null){
        	 iter.reset();
        	 while(iter.hasNext()){
        		this.addNodeAfter((ViewNode)iter.next(), (ViewNode)null);
        	 }
         }
      } catch (ClassCastException e) {
         e.printStackTrace();
      }

   }

   private int centerOffset(int space, int size) {
      // Horizontal offset of size inside space: 0 when bit 4 is set, half the free space with bit
      // 1, all of it with bit 8, else 0. With space 300 and size 200 these give 0, 50 and 100.
      int offset = 0;
      if ((this.alignFlags & 4) != 4) {
         if ((this.alignFlags & 1) == 1) {
            offset = (space - size) / 2;
         } else if ((this.alignFlags & 8) == 8) {
            offset = space - size;
         }
      }

      return offset;
   }

   private int endOffset(int space, int size) {
      // Same rule for the vertical bits 16, 2 and 32.
      int offset = 0;
      if ((this.alignFlags & 16) != 16) {
         if ((this.alignFlags & 2) == 2) {
            offset = (space - size) / 2;
         } else if ((this.alignFlags & 32) == 32) {
            offset = space - size;
         }
      }

      return offset;
   }

   private void detachChild(Widget child) {
      if (child != null) {
         // The map entry is found through the child's listener, so it is removed before the
         // listener is notified and the child leaves its parent.
         if (child.getListener() != null) {
            this.nodesByKey.remove(child.getListener());
         }

         child.notifyListener();
         child.removeFromParent();
      }

   }

   public final Widget addNode(ViewNode node) {
      return this.addNodeAfter(node, (ViewNode)null);
   }

   public final Widget addChildOf(ViewNode node, TextItem prototype) {
      return this.addChildAfter(node, prototype, (ViewNode)null);
   }

   public final Widget addChildAfter(ViewNode node, TextItem prototype, ViewNode after) {
      // An after node with no child in the map gives a null anchor, so the new child is appended.
      return this.attachChild(node, prototype, after != null ? this.findChild(after) : null);
   }

   public final Widget addNodeAfter(ViewNode node, ViewNode after) {
      // Without a template no child is made and null is returned.
      return this.template != null ? this.addChildAfter(node, this.template, after) : null;
   }

   public final Widget insertNode(ViewNode node, Widget anchor) {
      return this.template != null ? this.attachChild(node, this.template, anchor) : null;
   }

   @Override
   public final void readTree(DataInputStream stream) throws IOException {
      // Each length is a unit byte followed by its short value; the field order must match the
      // stream exactly before the base fields are read.
      this.layoutMode = stream.readByte();
      this.topUnit2 = stream.readByte();
      this.marginTop = stream.readShort();
      this.bottomUnit2 = stream.readByte();
      this.marginBottom = stream.readShort();
      this.leftUnit2 = stream.readByte();
      this.marginLeft = stream.readShort();
      this.rightUnit2 = stream.readByte();
      this.marginRight = stream.readShort();
      this.spacingUnit = stream.readByte();
      this.gap = stream.readShort();
      this.minWidthUnit = stream.readByte();
      this.minWidthValue = stream.readShort();
      this.minHeightUnit = stream.readByte();
      this.minHeightValue = stream.readShort();
      this.weightXUnit = stream.readByte();
      this.weightX = stream.readShort();
      this.weightYUnit = stream.readByte();
      this.weightY = stream.readShort();
      this.templateId = stream.readShort();
      this.alignFlags = stream.readByte();
      super.readTree(stream);
   }

   @Override
   public final boolean setProperty(String name, Object value) {
      boolean handled = true;
      // Any null or EntryIterator value rebuilds the children whatever the name and reports
      // handled; other values go to the base class.
      if (value == null) {
         this.loadChildren((EntryIterator)null);
      } else if (value instanceof EntryIterator) {
         this.loadChildren((EntryIterator)value);
      } else {
         handled = super.setProperty(name, value);
      }

      return handled;
   }

   @Override
   public void readState(DataInputStream stream) throws IOException {
      Widget owner=UiLoader.getControlById(stream.readShort());
      if(owner!=null){
    	  owner.copyTo(this);
      }

      TextItem templateCopy;
      // The template is built once, as a copy of the control named by templateId, and a templateId
      // of -1 clears it; any other id must name an existing control.
      if (this.template == null) {
         if (this.templateId != -1) {
            templateCopy = (TextItem)UiLoader.getControlById(this.templateId).copyTo(null);
            this.template = templateCopy;
         }
      } else if (this.templateId == -1) {
         this.template = null;
      }

      // The optional focus, select and activate scripts are kept here and also set on the
      // template, so only children copied from it afterwards get them; the template must exist
      // whenever one of these flags is true.
      TextItem template = this.template;
      boolean childCount = stream.readBoolean();
      if (childCount) {
         this.text = stream.readUTF();
         template.setFocusScript(this.text);
      }

      boolean hasHint = stream.readBoolean();
      if (hasHint) {
         this.hint = stream.readUTF();
         template.setSelectScript(this.hint);
      }

      boolean hasTitle = stream.readBoolean();
      if (hasTitle) {
         this.title = stream.readUTF();
         template.setActivateScript(this.title);
      }

      this.anchor2 = stream.readByte();

      super.readState(stream);

      int remaining;
      // After the base fields comes an unsigned count of extra children, each a type byte followed
      // by its own state, appended in stream order.
      for(remaining = stream.readUnsignedByte(); remaining > 0; --remaining) {
         Widget control = UiLoader.createControl(stream.readUnsignedByte());
         control.readState(stream);
         this.addChild(control);
      }
   }

   public final boolean removeChild(ViewNode node) {
      Widget child = this.findChild(node);
      this.detachChild(child);
      // True only when a child was mapped to the node.
      return child != null;
   }

   public final Widget findChild(ViewNode node) {
      return (Widget)this.nodesByKey.get(node);
   }

   @Override
   public final void readProperties(DataInputStream stream) throws IOException {
      Widget owner=UiLoader.getControlById(stream.readShort());
      if(owner!=null){
    	  owner.copyTo(this);
      }
      super.readProperties(stream);
   }

   @Override
   public Widget copyTo(Widget target) {
      // The copy gets the same template object, so scripts later set on it in readState reach
      // children made by either list.
      FlowContainer copy = (FlowContainer)target;
      if (copy == null) {
         copy = new FlowContainer(this.type);
      }

      super.copyTo(copy);
      copy.layoutMode = this.layoutMode;
      copy.alignFlags = this.alignFlags;
      copy.topUnit2 = this.topUnit2;
      copy.marginTop = this.marginTop;
      copy.bottomUnit2 = this.bottomUnit2;
      copy.marginBottom = this.marginBottom;
      copy.leftUnit2 = this.leftUnit2;
      copy.marginLeft = this.marginLeft;
      copy.rightUnit2 = this.rightUnit2;
      copy.marginRight = this.marginRight;
      copy.spacingUnit = this.spacingUnit;
      copy.gap = this.gap;
      copy.minWidthUnit = this.minWidthUnit;
      copy.minHeightUnit = this.minHeightUnit;
      copy.minWidthValue = this.minWidthValue;
      copy.minHeightValue = this.minHeightValue;
      copy.templateId = this.templateId;
      copy.template = this.template;
      copy.weightX = this.weightX;
      copy.weightY = this.weightY;
      copy.weightXUnit = this.weightXUnit;
      copy.weightYUnit = this.weightYUnit;
      copy.anchor2 = this.anchor2;
      return copy;
   }

   /** Whether the widget is a list that gives its items their size (item weights of its control). */
   static boolean sizesItems(Widget list) {
      // A list with a nonzero weightX sets its items' bounds in computeLayout's grid pass, which
      // is why ContainerCell then skips its own layout.
      return list instanceof FlowContainer && ((FlowContainer) list).weightX != 0;
   }

   @Override
   public final void computeLayout(Widget parent) {
		super.computeLayout(parent);
		// layoutWidth and layoutHeight start from the size the base layout gave and are raised to
		// the minimums below.
		this.layoutWidth = this.width;
		this.layoutHeight = this.height;
		// A unit of 1 means the value is a fraction of the reference size in 1/1024 steps.
		this.minWidth = (int) this.minWidthValue;
		if ((int) this.minWidthUnit == 1)
			this.minWidth = (this.layoutWidth * (int) this.minWidthValue) >> 10;
		if (this.layoutWidth < this.minWidth)
			this.layoutWidth = this.minWidth;
		this.minHeight = (int) this.minHeightValue;
		if ((int) this.minHeightUnit == 1)
			this.minHeight = (this.layoutHeight * (int) this.minHeightValue) >> 10;
		if (this.layoutHeight < this.minHeight)
			this.layoutHeight = this.minHeight;
		this.contentLeft = (int) this.marginLeft;
		if ((int) this.leftUnit2 == 1)
			this.contentLeft = (int) this.marginLeft * this.layoutWidth >> 10;
		this.contentRight = (int) this.marginRight;
		if ((int) this.rightUnit2 == 1)
			this.contentRight = (int) this.marginRight * this.layoutWidth >> 10;
		this.contentTop = (int) this.marginTop;
		if ((int) this.topUnit2 == 1)
			this.contentTop = (int) this.marginTop * this.layoutHeight >> 10;
		this.contentBottom = (int) this.marginBottom;
		if ((int) this.bottomUnit2 == 1)
			this.contentBottom = (int) this.marginBottom * this.layoutHeight
					>> 10;
		// The gap is scaled by the height even when it spaces cells horizontally.
		this.spacing = (int) this.gap;
		if ((int) this.spacingUnit == 1)
			this.spacing = (int) this.gap * this.layoutHeight >> 10;
		this.childWidth = (int) this.weightX;
		// Cell width from weightX: unit 1 takes a share of the inner width, so a 320-wide list
		// with margins of 10 on each side and weightX 512 gives 300*512>>10 = 150.
		if ((int) this.weightXUnit == 1)
			this.childWidth = ((this.layoutWidth - this.contentLeft) - this.contentRight) * (int) this.weightX >> 10;
		this.childHeight = (int) this.weightY;
		if ((int) this.weightYUnit == 1)
			this.childHeight = ((this.layoutHeight - this.contentTop) - this.contentBottom) * (int) this.weightY >> 10;
		Widget child = this.getFirstChild();
		int flow = 0;
		// Only selectable and visible children take a place in the grid.
		while (child != null) {
			if (child.isSelectable() && child.isVisible())
				flow++;
			child = child.next;
		}
		if (flow != 0) {
			int offsetX = 0;
			int offsetY = 0;
			int childIndex = 0;
			int requiredWidth = this.spacing + this.childWidth;
			int requiredHeight = this.spacing + this.childHeight;
			// The grid pass runs only when the step in both directions is nonzero.
			if (requiredWidth != 0 && requiredHeight != 0) {
				int lineWidth = 0;
				int lines = 0;
				int paddingX = this.contentLeft + this.contentRight;
				int paddingY = this.contentTop + this.contentBottom;
				switch ((int) this.layoutMode) {
					// Mode 2 fits as many cells per row as the width allows and adds rows: width
					// 300, spacing 10, padding 20 and cells 60 wide give (300+10-20)/70 = 4 per
					// row, and 10 children then need 3 rows.
					case 2:
						lineWidth = ((this.layoutWidth + this.spacing) - paddingX) / requiredWidth;
						if (flow < lineWidth)
							lineWidth = flow;
						lines = flow / lineWidth;
						if (flow % lineWidth != 0)
							lines++;
						break;
					// Mode 3 mirrors this for columns: lines is the number of cells per column and
					// lineWidth the number of columns.
					case 3:
						lines = ((this.layoutHeight + this.spacing) - paddingY) / requiredHeight;
						if (flow < lines)
							lines = flow;
						lineWidth = flow / lines;
						if (flow % lines != 0)
							lineWidth++;
						break;
					case 0:
						lines = 1;
						lineWidth = flow;
						break;
					case 1:
						lineWidth = 1;
						lines = flow;
						break;
				}
				// The last cell has no trailing gap, so one spacing is taken off; 4 cells of step
				// 70 with padding 20 give 290.
				int showWidth = (lineWidth * requiredWidth - (lineWidth > 0 ? this.spacing : 0)) + paddingX;
				int showHeight = ((lines * requiredHeight - (lines > 0 ? this.spacing : 0)) + paddingY);
				// A grid smaller than the minimum is grown to it and shifted inside the extra
				// space by the alignment bits.
				if (showWidth < this.minWidth) {
					if ((this.alignFlags & 4) == 4)
						offsetX = 0;
					else if ((this.alignFlags & 1) == 1)
						offsetX = (this.minWidth - showWidth) / 2;
					else if ((this.alignFlags & 8) == 8)
						offsetX = this.minWidth - showWidth;
					showWidth = this.minWidth;
				}
				if (showHeight < this.minHeight) {
					if ((this.alignFlags & 16) == 16)
						offsetY = 0;
					else if ((this.alignFlags & 2) == 2)
						offsetY = (this.minHeight - showHeight) / 2;
					else if ((this.alignFlags & 32) == 32)
						offsetY = this.minHeight - showHeight;
					showHeight = this.minHeight;
				}
				// layoutChild is given the grid's size, and the size it leaves is read back for
				// placing the cells.
				this.layoutChild(parent, showWidth, showHeight);
				this.layoutWidth = this.getWidth();
				this.layoutHeight = this.getHeight();
				for (child = this.getFirstChild(); child != null && childIndex < flow; child = child.next) {
					if (child.isSelectable() && child.isVisible()) {
						// Mode 3 fills columns top to bottom, so the column is the index divided
						// by rows; other modes fill rows, so child 5 with 4 per row sits in column
						// 1 of row 1.
						if ((int) this.layoutMode == 3) {
							child.setBounds(this.contentLeft + childIndex / lines * requiredWidth + offsetX, this.contentTop + childIndex % lines * requiredHeight + offsetY, this.childWidth, this.childHeight);
						} else {
							int x = this.contentLeft + childIndex % lineWidth * requiredWidth + offsetX;
							int y = this.contentTop + childIndex / lineWidth * requiredHeight + offsetY;
							child.setBounds(x, y, this.childWidth, this.childHeight);
						}
						childIndex++;
					}
				}
			}
		}
		// The measured pass uses each child's own size rather than fixed cells; it runs once a
		// child has called notifyParent.
		if (this.dirty2) {
			int hoffset = this.contentLeft + this.contentRight;
			int voffset = this.contentTop + this.contentBottom;
			boolean hasChildren = false;
			int contentWidth = 0;
			int contentHeight = 0;
			// Holds a (length, thickness) pair for every row or column.
			Vector lineSizes = new Vector(2, 2);
			int childWidth;
			Widget widget;
			switch (this.layoutMode) {
				// One row: the length is the sum of widths and gaps, the thickness the tallest
				// child.
				case 0:
					widget = this.getFirstChild();
					childWidth = 0;
					while (widget != null) {
						if (widget.isSelectable() && widget.isVisible()) {
							childWidth += widget.getWidth() + this.spacing;
							if (contentHeight <= widget.getHeight())
								contentHeight = widget.getHeight();
							hasChildren = true;
						}
						widget = widget.next;
					}
					contentWidth = childWidth - this.spacing;
					lineSizes.addElement(new Integer(contentWidth));
					lineSizes.addElement(new Integer(contentHeight));
					break;
				// One column: the length is the sum of heights and gaps, the thickness the widest
				// child.
				case 1:
					widget = this.getFirstChild();
					childWidth = 0;
					while (widget != null) {
						if (widget.isSelectable() && widget.isVisible()) {
							childWidth += widget.getHeight() + this.spacing;
							if (widget.getWidth() > contentWidth)
								contentWidth = widget.getWidth();
							hasChildren = true;
						}
						widget = widget.next;
					}
					contentHeight = childWidth - this.spacing;
					lineSizes.addElement(new Integer(contentWidth));
					lineSizes.addElement(new Integer(contentHeight));
					break;
				// Columns wrap when the next child would pass the inner height; each finished
				// column pushes its height and width, and the content is as wide as all columns
				// plus gaps and as tall as the tallest column.
				case 3:
					widget = this.getFirstChild();
					int columnWidth = 0;
					int maxColumnHeight = 0;
					childWidth = 0;
					int totalWidth = 0;
					int lastColumnHeight = 0;
					while (widget != null) {
						if (widget.isSelectable() && widget.isVisible()) {
							if (widget.getHeight() + childWidth <= this.height - voffset) {
								childWidth += widget.getHeight() + this.spacing;
								if (columnWidth <= widget.getWidth())
									columnWidth = widget.getWidth();
								hasChildren = true;
							} else {
								int columnLength = childWidth - this.spacing;
								lineSizes.addElement(new Integer(columnLength));
								lineSizes.addElement(new Integer(columnWidth));
								totalWidth += columnWidth + this.spacing;
								maxColumnHeight = maxColumnHeight > columnLength ? maxColumnHeight : columnLength;
								childWidth = widget.getHeight() + this.spacing;
								columnWidth = widget.getWidth();
								hasChildren = true;
							}
						}
						widget = widget.next;
					}
					lastColumnHeight = childWidth - this.spacing;
					lineSizes.addElement(new Integer(lastColumnHeight));
					lineSizes.addElement(new Integer(columnWidth));
					contentHeight = maxColumnHeight <= lastColumnHeight ? lastColumnHeight : maxColumnHeight;
					contentWidth = totalWidth + columnWidth;
					break;
				// Rows wrap when the next child would pass the inner width; here childWidth sums
				// the heights of finished rows plus gaps, so the content height is that sum plus
				// the last row's height.
				case 2:
					widget = this.getFirstChild();
					int maxRowWidth = 0;
					childWidth = 0;
					int rowHeight = 0;
					int rowWidth = 0;

					while (widget != null) {
						if (widget.isSelectable() && widget.isVisible()) {
							if (widget.getWidth() + rowWidth <= this.layoutWidth - hoffset) {
								rowWidth += widget.getWidth() + this.spacing;
								if (rowHeight <= widget.getHeight())
									rowHeight = widget.getHeight();
								hasChildren = true;
							} else {
								int length = rowWidth - this.spacing;
								lineSizes.addElement(new Integer(length));
								lineSizes.addElement(new Integer(rowHeight));
								maxRowWidth = maxRowWidth > length ? maxRowWidth : length;
								childWidth += rowHeight + this.spacing;
								rowWidth = widget.getWidth() + this.spacing;
								rowHeight = widget.getHeight();
								hasChildren = true;
							}
						}
						widget = widget.next;
					}
					rowWidth -= this.spacing;
					lineSizes.addElement(new Integer(rowWidth));
					lineSizes.addElement(new Integer(rowHeight));
					contentHeight = childWidth + rowHeight;
					contentWidth = maxRowWidth <= rowWidth ? rowWidth : maxRowWidth;
			}
			// Placement repeats the measuring loop's wrap test, so each new row or column moves to
			// the next pair in lineSizes.
			if (hasChildren) {
				this.layoutChild(parent, contentWidth + hoffset, contentHeight + voffset);
				this.layoutWidth = this.getWidth();
				this.layoutHeight = this.getHeight();
				int x = this.contentLeft;
				int y = this.contentTop;
				int xOffset;
				int yOffset;
				int eachLength;
				switch (this.layoutMode) {
					case 0:
						yOffset = ((Integer)lineSizes.elementAt(0)).intValue();
						int lineHeight = ((Integer)lineSizes.elementAt(1)).intValue();
						// Each child is aligned vertically inside the row's height.
						eachLength = this.centerOffset(contentWidth, yOffset);
						int alignY = this.endOffset(contentHeight, lineHeight);
						for (widget = this.getFirstChild(); widget != null; widget = widget.next) {
							if (widget.isSelectable() && widget.isVisible()) {
								widget.setBounds(x + eachLength, y + alignY + this.endOffset(lineHeight, widget.getHeight()), widget.getWidth(), widget.getHeight());
								x += widget.getWidth() + this.spacing;
							}
						}
						break;
					case 1:
						yOffset = ((Integer)lineSizes.elementAt(0)).intValue();
						eachLength = ((Integer)lineSizes.elementAt(1)).intValue();
						// Each child is aligned horizontally inside the column's width.
						xOffset = this.centerOffset(contentWidth, yOffset);
						int offsetTop = this.endOffset(contentHeight, eachLength);
						for (widget = this.getFirstChild(); widget != null; widget = widget.next) {
							if (widget.isSelectable() && widget.isVisible()) {
								widget.setBounds(x + xOffset + this.centerOffset(yOffset, widget.getWidth()), y + offsetTop, widget.getWidth(), widget.getHeight());
								y += widget.getHeight() + this.spacing;
							}
						}
						break;
					case 3:
						yOffset = ((Integer)lineSizes.elementAt(0)).intValue();
						eachLength = ((Integer)lineSizes.elementAt(1)).intValue();
						xOffset = this.centerOffset(contentHeight, yOffset);
						widget = this.getFirstChild();
						int column = 0;
						int columnY = 0;
						int columnX = 0;
						while (widget != null) {
							if (widget.isSelectable() && widget.isVisible()) {
								// Wraps against layoutHeight, the height after layoutChild, and
								// starts the next column one column width plus spacing further
								// right.
								if (widget.getHeight() + columnY > this.layoutHeight - voffset) {
									columnY = 0;
									columnX += this.spacing + eachLength;
									++column;
									yOffset = ((Integer)lineSizes.elementAt(column * 2)).intValue();
									eachLength = ((Integer)lineSizes.elementAt(column * 2 + 1)).intValue();
									xOffset = this.centerOffset(contentHeight, yOffset);
								}
								widget.setBounds(this.endOffset(eachLength, widget.getWidth()) + x + columnX, y + xOffset + columnY, widget.getWidth(), widget.getHeight());
								columnY += widget.getHeight() + this.spacing;
							}
							widget = widget.next;
						}
						break;
					case 2:
						yOffset = ((Integer)lineSizes.elementAt(0)).intValue();
						eachLength = ((Integer)lineSizes.elementAt(1)).intValue();
						// Each row is shifted by the alignment bits inside the widest row, and
						// each child is aligned vertically inside its own row.
						xOffset = this.centerOffset(contentWidth, yOffset);
						widget = this.getFirstChild();
						int row = 0;
						int rowX = 0;
						int rowY = 0;
						while (widget != null) {
							if (widget.isSelectable() && widget.isVisible()) {
								if (widget.getWidth() + rowX > this.layoutWidth - hoffset) {
									rowX = 0;
									rowY += this.spacing + eachLength;
									++row;
									yOffset = ((Integer)lineSizes.elementAt(row * 2)).intValue();
									eachLength = ((Integer)lineSizes.elementAt(row * 2 + 1)).intValue();
									xOffset = this.centerOffset(contentWidth, yOffset);
								}
								widget.setBounds(x + xOffset + rowX, this.endOffset(eachLength, widget.getHeight()) + y + rowY, widget.getWidth(), widget.getHeight());
								rowX += widget.getWidth() + this.spacing;
							}
							widget = widget.next;
						}
				}
			}
		}

	}

   public final boolean removeNode(Widget child) {
      this.detachChild(child);
      // Reports whether a child was given, not whether it was in the list.
      return child != null;
   }

   @Override
   public final void relayout() {
      super.relayout();
   }

   @Override
   public final void notifyParent(Widget child) {
      // Only marks the list for the measured pass; the call is not passed on to the base class.
      this.dirty2 = true;
   }

   public final Widget addEmptyChild() {
      return this.addNodeAfter((ViewNode)null, (ViewNode)null);
   }

   /**
    * Non-selectable children stay; next is read before a child is detached because detaching
    * unlinks it.
    */
   public void clearChildren() {
      Widget child = this.getFirstChild();

      while(child != null) {
         Widget next = child.next;
         if (child.isSelectable()) {
            this.detachChild(child);
         }

         child = next;
      }

   }

   /**
    * Scans from the end for the last selectable child; null when there is none.
    */
   public final Widget lastActiveChild() {
      for(Widget child = this.getLastChild(); child != null; child = child.prev) {
         if (child.isSelectable()) {
            return child;
         }
      }

      return null;
   }

   public final Widget firstActiveChild() {
      for(Widget child = this.getFirstChild(); child != null; child = child.next) {
         if (child.isSelectable()) {
            return child;
         }
      }

      return null;
   }

   /**
    * Like firstActiveChild, but the child must also be shown.
    */
   public final Widget firstInteractiveChild() {
      for(Widget child = this.getFirstChild(); child != null; child = child.next) {
         if (child.isSelectable() && child.isShown()) {
            return child;
         }
      }

      return null;
   }
}
