/*
 * Keeps a tree of UI nodes linked through parent, first and last child, and previous and next
 * sibling pointers, and gives each node layout, painting, hit testing, focus search, property
 * access and stream loading. Layout flows downward: computeLayout or layoutChild turns the margin
 * fields into a rectangle, and setBounds stores it. When the rectangle changed or the node is
 * dirty, relayout clears the flag and calls layout on every child. Structural and visual changes
 * call markDirty, which sets the flag and climbs parents until it meets one already dirty.
 * Painting walks children first to last, while hit testing walks them last to first.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.ui.FocusController;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.util.Alignment;
import com.cyvetra.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Implements WidgetTable only to reach its shared name tables unqualified; the subclass hooks
 * below (onChildAdded, onRemoved, onDestroy and the rest) do nothing in this class.
 */
public class Widget implements WidgetTable {
    protected static final Alignment defaultAnchor;
    public String name;
    public Widget parent;
    public Widget prev;
    public Widget next;
    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * Meaning depends on the mode: in mode 1 left and right are margins from the parent's edges,
     * while in mode 0 right holds the width and left an offset from the anchor; top and bottom
     * work the same way vertically.
     */
    public short left;
    public short right;
    public short top;
    public short bottom;
    /**
     * Children form a doubly linked list from firstChild to lastChild through prev and next, and
     * this order is the paint order.
     */
    private Widget firstChild;
    private Widget lastChild;
    /**
     * Cached half of the size, refreshed by setSize and setBounds and used by findNextFocus to
     * find centres.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * Set from posX and posY by paintSelf just before translating, so the translation can be
     * undone with the same values.
     */
    private int offsetX;
    private int offsetY;

   static {
    defaultAnchor = Alignment.DEFAULT;
   }
    /**
     * An id of -1 never matches in execute or findVisibleById, even when -1 is the id being
     * searched for.
     */
    public int widgetId = -1;
    /**
     * Indexes tagNames; it is -1 when the widget was built from a tag name.
     */
    public final int type;
    public final String tagName;
    protected boolean visible = true;
    protected ViewNode listener = null;
    /**
     * Starts true so the first setBounds call always stores its values and lays out children, even
     * when they equal the zero defaults.
     */
    private boolean dirty = true;
    public Alignment anchor = defaultAnchor;
    /**
     * Once set, layout() no longer recomputes this widget from its parent; computeBounds sets it.
     */
    protected boolean layoutLocked = false;
    /**
     * Mode 1 stretches between the left and right margins; mode 0 takes its size from right and
     * its position from the anchor. Any other value leaves size and offset at zero in
     * computeLayout.
     */
    public byte horizontalMode = 1;
    public byte verticalMode = 1;
    // unit 0 is pixels, unit 1 is a fraction of the parent size in 1/1024 steps
    public byte leftUnit = 0;
    public byte rightUnit = 0;
    public byte topUnit = 0;
    public byte bottomUnit = 0;

    public Widget() {
        this(0);
    }

    /**
     * A type at or beyond the end of tagNames leaves tagName null.
     */
    public Widget(int controlType) {

        this.type = controlType;
        if (controlType < tagNames.length)
            this.tagName = tagNames[controlType];
        else {
            this.tagName = null;
        }
    }

    /**
     * A type of -1 tells copyTo to rebuild the copy from the tag name instead of a type.
     */
    public Widget(String controlName) {

        this.tagName = controlName;
        this.type = -1;
    }

    /**
     * Pre-order depth-first search by widgetId: this node first, then each child subtree in list
     * order, returning the first match or null; visibility is not checked.
     */
    private Widget execute(int idField) {
        Widget context = this;
        if (this.widgetId == -1 || this.widgetId != idField) {
            for (Widget child = this.firstChild; child != null; child = child.next) {
                context = child.execute(idField);
                if (context != null)
                    return context;
            }
            return null;
        }
        return context;
    }

    /**
     * Fetches the value stored under this widget's name from the listener and hands it to
     * setProperty under attributeNames[1]. Base setProperty acts only on Boolean values, so here a
     * value only changes visibility. A null value is passed on only when includeNull is true.
     */
    private void refreshValue(boolean includeNull) {
        if (this.listener != null && hasName()) {
            Object value = this.listener.getValue(this.name);
            if (value != null || includeNull) {
                setProperty(attributeNames[1], value);
            }
        }
    }

    public final Widget getFirstChild() {
        return this.firstChild;
    }

    public final Widget getLastChild() {
        return this.lastChild;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final boolean hasName() {
        return (this.name != null && !"".equals(this.name));
    }

    public final ViewNode getListener() {
        return this.listener;
    }

    /**
     * Tests only each child's own visible flag, not its ancestors'; returns null when no child is
     * visible or there are no children.
     */
    public final Widget getFirstVisibleChild() {
        Widget iteratorChild = this.firstChild;
        while (true) {
            if (iteratorChild != null) {
                if (iteratorChild.visible)
                    break;
                iteratorChild = iteratorChild.next;
                continue;
            }
            iteratorChild = null;
            break;
        }
        return iteratorChild;
    }

    public final void invalidate() {
        markDirty(this);
    }

    protected final void clearDirty() {
        this.dirty = false;
    }

    /**
     * computeLayout reads the parent's size, so this must only run on an attached widget; relayout
     * calls it only for children, which always have a parent.
     */
    public final void layout() {
        if (!this.layoutLocked)
            computeLayout(this.parent);
    }

    /**
     * Returns true only when a listener and a non-empty name exist; null values from the listener
     * are skipped, but the widget is still marked dirty.
     */
    public final boolean reload() {
        boolean ok = false;
        if (this.listener != null && hasName()) {
            refreshValue(false);
            markDirty(this);
            ok = true;
        }

        return ok;
    }

    public final void lockLayout() {
        this.layoutLocked = true;
    }

    /**
     * Walks only later siblings, never children or the parent; returns null when none is
     * selectable.
     */
    public final Widget getNextSelectable() {
        Widget iteratorChild = this.next;
        while (true) {
            if (iteratorChild != null) {
                if (iteratorChild.isSelectable())
                    break;
                iteratorChild = iteratorChild.next;
                continue;
            }
            iteratorChild = null;
            break;
        }
        return iteratorChild;
    }

    /**
     * Mirror of getNextSelectable, walking earlier siblings through prev.
     */
    public final Widget getPrevSelectable() {
        Widget iteratorChild = this.prev;
        while (true) {
            if (iteratorChild != null) {
                if (iteratorChild.isSelectable())
                    break;
                iteratorChild = iteratorChild.prev;
                continue;
            }
            iteratorChild = null;
            break;
        }
        return iteratorChild;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Arguments are a point, then a rectangle's left, top, width and height. A point outside the
     * half-open rectangle returns null: with left 10 and width 20, x 29 is inside and 30 is not.
     * Children are tested last to first so the one painted on top wins, using the point minus this
     * widget's position. This widget is returned when no child is hit.
     */
    public final Widget findChildAt(int idField, int availableSize, int parameters, int direction, int originX, int originY) {
        Widget context = this;
        Widget found = null;
        if (!this.visible || idField < parameters || availableSize < direction ||
                idField >= parameters + originX || availableSize >= direction + originY)
            return null;
        Widget child = this.lastChild;
        int childX = idField - this.posX;
        int childY = availableSize - this.posY;
        while (child != null) {
            Widget widget = child.hitTest(childX, childY);
            if (widget != null) {
                found = widget;
                break;
            }
            child = child.prev;
        }
        if (found != null) {
            context = found;
        }
        return context;
    }

    // Searches the tree for the focusable widget nearest to the reference in the given direction.
    public final Widget findNextFocus(Widget excluded, Widget reference, Widget best, boolean onParent, Alignment direction, boolean currentOnly, boolean includeChildren, boolean useCondition) {
        // Shown-ness gates both taking this node as a candidate and descending into or climbing
        // from it.
        boolean useRange = isShown();
        Widget iteratorChild = null;
        // This node is a candidate only when currentOnly is set, it is not the excluded widget,
        // not blocking, focusable and shown.
        if (currentOnly && excluded != this && !isBlocking() && isFocusable() && useRange) {
            boolean closer = false;
            // Distances are measured between centres: absolute position plus half size for the
            // reference, this node and the current best.
            if (reference != null && direction != null) {
                int absoluteX = reference.getAbsoluteX();
                absoluteX += reference.halfWidth;
                int absoluteY = reference.getAbsoluteY();
                absoluteY += reference.halfHeight;
                int selfAbsoluteX = getAbsoluteX();
                selfAbsoluteX += this.halfWidth;
                int selfAbsoluteY = getAbsoluteY();
                selfAbsoluteY += this.halfHeight;
                int currentDX = selfAbsoluteX - absoluteX;
                int currentDY = selfAbsoluteY - absoluteY;

                // Against an existing best, the candidate must be on the correct side, no farther
                // along the movement axis and not level with the reference. Example, direction
                // bottom, reference centre (50,50): best at (50,120) gives 0 and 70, sum 70; a
                // candidate at (60,100) gives 10 and 50, 50 ≤ 70 and downward, and 60 < 70, so it
                // replaces best.
                if (best != null) {
                    selfAbsoluteX = best.getAbsoluteX();
                    selfAbsoluteX += best.halfWidth;
                    selfAbsoluteY = best.getAbsoluteY();
                    selfAbsoluteY += best.halfHeight;
                    int bestDX = selfAbsoluteX - absoluteX;
                    int bestDY = selfAbsoluteY - absoluteY;

                    // For top, and in the horizontal branch for left, the candidate must also be
                    // no farther on the cross axis than best; bottom and right skip that check.
                    if (direction.isTop() || direction.isBottom()) {
                        if (Math.abs(currentDY) <= Math.abs(bestDY) && currentDY != 0) {
                            if ((direction.isBottom() && currentDY > 0) || (
                                    direction.isTop() && currentDY < 0 && Math.abs(currentDX) <= Math.abs(bestDX)))
                                closer = (Math.abs(currentDX) + Math.abs(currentDY) < Math.abs(bestDX) + Math.abs(bestDY));
                        }
                    } else if (Math.abs(currentDX) <= Math.abs(bestDX) && currentDX != 0) {
                        if ((direction.isRight() && currentDX > 0) || (
                                direction.isLeft() && currentDX < 0 && Math.abs(currentDY) <= Math.abs(bestDY)))
                            closer = (Math.abs(currentDX) + Math.abs(currentDY) < Math.abs(bestDX) + Math.abs(bestDY));
                    }
                } else if (direction.isTop() || direction.isBottom()) {
                    if (currentDY != 0 && ((direction.isBottom() && currentDY > 0) || (
                            direction.isTop() && currentDY < 0)))
                        closer = true;
                } else if (currentDX != 0 && ((direction.isRight() && currentDX > 0) || (
                        direction.isLeft() && currentDX < 0)))
                    closer = true;
            } else {
                // Without a reference or direction there is nothing to compare, so the first
                // candidate found wins immediately.
                return this;
            }

            if (closer) {
                iteratorChild = this;
            } else {
                iteratorChild = best;
            }
        } else if (includeChildren && useRange) {
            if (onParent) {
                iteratorChild = this.firstChild;
            } else {
                iteratorChild = this.lastChild;
            }
            if (iteratorChild != null) {
                iteratorChild = iteratorChild.findNextFocus(excluded, reference, best, onParent, direction, true, true, false);
                // Without a reference or direction, any child hit ends the search at once.
                if ((reference == null || direction == null) && iteratorChild != null)
                    return iteratorChild;
            } else {
                iteratorChild = best;
            }
        } else {
            iteratorChild = best;
        }
        // The search then continues through the next sibling when onParent is true, otherwise the
        // previous one, carrying the best found so far.
        if (excluded != this) {
            Widget sibling;
            if (onParent) {
                sibling = this.next;
            } else {
                sibling = this.prev;
            }
            if (sibling != null) {
                iteratorChild = sibling.findNextFocus(excluded, reference, iteratorChild, onParent, direction, true, true, false);
                if (iteratorChild != null)
                    return iteratorChild;
            }

            // Climbing asks the parent not to rescan its children but to test itself and its
            // siblings, and keeps useCondition so the climb continues to the root.
            if (useCondition && this.parent != null && useRange)
                iteratorChild = this.parent.findNextFocus(excluded, reference, iteratorChild, onParent, direction, true, false, true);
        }
        return iteratorChild;
    }

    /**
     * Reference must be null or already a child of this widget; otherwise nothing changes and this
     * widget is still returned. A child with another parent is detached first, which runs that
     * parent's onRemoved and the child's onDestroy. A null reference appends at the end; after
     * picks the side of reference.
     */
    public final Widget insertChild(Widget child, Widget reference, boolean after) {
        if (reference == null || reference.parent == this) {

            if (child.parent != null)
                child.removeFromParent();
            child.parent = this;
            if (this.lastChild == null) {
                this.firstChild = child;
                this.lastChild = child;
            } else {
                if (reference == null) {
                    reference = this.lastChild;
                    after = true;
                }
                if (after) {
                    Widget oldNext = reference.next;
                    reference.next = child;
                    child.prev = reference;
                    child.next = oldNext;
                    if (oldNext != null) {
                        oldNext.prev = child;
                    } else {
                        this.lastChild = child;
                    }
                } else {
                    Widget oldPrev = reference.prev;
                    reference.prev = child;
                    child.prev = oldPrev;
                    child.next = reference;
                    if (oldPrev != null) {
                        oldPrev.next = child;
                    } else {
                        this.firstChild = child;
                    }
                }
            }
            // Marks dirty before the hooks so layout runs again even if the hooks change nothing.
            markDirty(this);
            onChildAdded(child);
            child.onDetached(this);
        }

        return this;
    }

    /**
     * Positions this widget inside the given parent for an already chosen size, then stores the
     * result through setBounds.
     */
    public final void layoutChild(Widget parent, int controlWidth, int controlHeight) {
        int offsetY = 0;
        int offsetX = 0;
        if (horizontalMode == 1) {
            switch (leftUnit) {
                case 0:
                    offsetX = left;
                    break;
                case 1:
                    // Unit 1 scales by the parent size in 1/1024 steps: left 512 in a width of 200
                    // gives 512 * 200 >> 10 = 100.
                    offsetX = left * parent.getWidth() >> 10;
                    break;
            }
            int rightPx = 0;
            switch (rightUnit) {
                case 0:
                    rightPx = right;
                    break;
                case 1:
                    rightPx = right * parent.getWidth() >> 10;
                    break;
            }
            // Spare space is shared in proportion to the left margin. Parent width 200, width 100,
            // left 20 and right 60: total 80, spare 200 - 100 - 80 = 20, so x = 20 + 20 * 20 / 80
            // = 25; a negative result is clamped to 0.
            int totalMargin = offsetX + rightPx;
            if (totalMargin != 0)
                if ((offsetX += (parent.getWidth() - controlWidth - totalMargin) * offsetX / totalMargin) < 0)
                    offsetX = 0;
        } else if (horizontalMode == 0) {
            // Mode 0 starts from the anchor's position for this size, then moves the left offset
            // inward: added for left or centre anchors, subtracted for right anchors.
            offsetX = anchor.offsetX(parent.getWidth(), controlWidth);
            int leftPx = 0;
            switch (leftUnit) {
                case 0:
                    leftPx = left;
                    break;
                case 1:
                    leftPx = left * parent.getWidth() >> 10;
                    break;
            }
            if (anchor.isLeft() || anchor.isHCenter()) {
                offsetX += leftPx;
            } else if (anchor.isRight()) {
                offsetX -= leftPx;
            }
        }
        if (verticalMode == 1) {
            int offsetTop = 0;
            switch (topUnit) {
                case 0:
                    offsetTop = top;
                    break;
                case 1:
                    offsetTop = top * parent.getHeight() >> 10;
                    break;
            }
            int offsetBottom = 0;
            switch (bottomUnit) {
                case 0:
                    offsetBottom = bottom;
                    break;
                case 1:
                    offsetBottom = bottom * parent.getHeight() >> 10;
                    break;
            }
            // The vertical share matches the horizontal one, except that a negative result leaves
            // y at 0 rather than clamping the sum.
            int totalMargin = offsetTop + offsetBottom;
            if (totalMargin != 0) {
                if ((offsetTop += (parent.height - controlHeight - totalMargin) *
                        offsetTop / totalMargin) >= 0)
                    offsetY = offsetTop;
            } else {
                offsetY = offsetTop;
            }
        } else if (verticalMode == 0) {
            offsetY = anchor.offsetY(parent.getHeight(), controlHeight);
            int offsetTop = 0;
            switch (topUnit) {
                case 0:
                    offsetTop = top;
                    break;
                case 1:
                    offsetTop = top * parent.getHeight() >> 10;
                    break;
            }
            if (anchor.isTop() || anchor.isVCenter()) {
                offsetY += offsetTop;
            } else if (anchor.isBottom()) {
                offsetY -= offsetTop;
            }
        }

        setBounds(offsetX, offsetY, controlWidth, controlHeight);
    }

    /**
     * Attribute names are matched by position in attributeNames: 0 gives the id, 1 the name, 9 the
     * listener and 10 the host's focused widget. Any other name, or 10 without a host, gives null.
     */
    public Object getProperty(String attributeName) {
        if (attributeNames[0].equals(attributeName)) {
            return this.widgetId;
        }
        if (attributeNames[1].equals(attributeName)) {
            return this.name;
        }
        if (attributeNames[9].equals(attributeName)) {
            return this.listener;
        }
        if (attributeNames[10].equals(attributeName)) {
            FocusController controller = getHost();
            if (controller != null)
                return controller.getFocus();
        }
        return null;
    }

    /**
     * Creates the vector when null and appends this widget's visibility; restoreVisible takes
     * values back from the front, so they come out in the order they were added.
     */
    public Vector appendState(Vector state) {
        if (state == null)
            state = new Vector();
        state.addElement(Boolean.valueOf(this.visible));
        return state;
    }

    /**
     * Unlike setBounds this ignores the dirty flag, so equal sizes never trigger a relayout.
     */
    public void setSize(int controlWidth, int controlHeight) {
        if (this.width != controlWidth || this.height != controlHeight) {
            this.width = controlWidth;
            this.height = controlHeight;
            this.halfWidth = controlWidth / 2;
            this.halfHeight = controlHeight / 2;

            relayout();
        }
    }

    /**
     * Parameters are x, y, width and height in that order. A dirty widget always stores and
     * relayouts, which lets markDirty force a pass even when the rectangle is unchanged.
     */
    public void setBounds(int controlWidth, int controlHeight, int parentWidth, int parentHeight) {
        if (this.dirty || this.posX != controlWidth || this.posY != controlHeight ||
                this.width != parentWidth || this.height != parentHeight) {
            this.posX = controlWidth;
            this.posY = controlHeight;
            this.width = parentWidth;
            this.height = parentHeight;
            this.halfWidth = parentWidth / 2;
            this.halfHeight = parentHeight / 2;

            relayout();
        }
    }

    protected void paintChildren(ClippedBatch batch) {
        for (Widget child = this.firstChild; child != null; child = child.next)
            child.paint(batch);
    }

    protected void onChildRemoved(Widget child) {
    }

    /**
     * Stream order: short id, a flag then a UTF name, an unsigned byte length of bytes that are
     * read and ignored, then an unsigned byte child count. Each child is an unsigned type byte for
     * UiLoader.createControl followed by that child's readProperties data, appended in stream
     * order.
     */
    public void readTree(DataInputStream input) throws IOException {
        this.widgetId = input.readShort();
        if (input.readBoolean())
            this.name = input.readUTF();
        int dead = input.readUnsignedByte();
        byte[] aspectarray = new byte[dead];
        input.read(aspectarray);
        int count = input.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            Widget child = UiLoader.createControl(input.readUnsignedByte());
            child.readProperties(input);
            addChild(child);
        }
    }

    /**
     * Base widgets consume no keys.
     */
    public boolean onKey(byte keyCode) {
        return false;
    }

    /**
     * Bubbles the event up the parent chain; if no ancestor handles it, the parentless top widget
     * returns false.
     */
    public boolean dispatchEvent(byte viewName, int eventid, int xpos, float ypos, float position) {
        return (this.parent != null) ? this.parent.dispatchEvent(viewName, eventid, xpos, ypos, position) : false;
    }

    /**
     * The attribute name is ignored here; only a Boolean value is handled, and it sets visibility.
     */
    public boolean setProperty(String attrName, Object attrValue) {
        boolean result = false;
        if (attrValue instanceof Boolean) {
            setVisible(((Boolean) attrValue).booleanValue());
            result = true;
        }
        return result;
    }

    protected void onChildAdded(Widget child) {
    }

    /**
     * Runs onAttached when attach is true, otherwise onChildRemoved, on this node and each
     * descendant in pre-order, always passing the same widget argument.
     */
    protected void notifyChildren(Widget parent, boolean attach) {
        if (attach) {
            onAttached(parent);
        } else {
            onChildRemoved(parent);
        }
        for (Widget child = this.firstChild; child != null; child = child.next) {
            child.notifyChildren(parent, attach);
        }
    }

    public void setListener(ViewNode value) {
        this.listener = value;
    }

    /**
     * Tests against this widget's own rectangle in its parent's coordinates.
     */
    public Widget hitTest(int eventX, int eventY) {
        return findChildAt(eventX, eventY, this.posX, this.posY, this.width, this.height);
    }

    /**
     * Pre-order search like execute but by name; a widget with a null name never matches, and
     * neither does a null target.
     */
    public Widget findByName(String targetName) {
        Widget context = this;
        if (this.name == null || !this.name.equals(targetName)) {
            for (Widget child = this.firstChild; child != null; child = child.next) {
                context = child.findByName(targetName);
                if (context != null)
                    return context;
            }
            return null;
        }
        return context;
    }

    public void paint(ClippedBatch batch) {
        if (this.visible)
            paintSelf(batch);
    }

    protected void onAttached(Widget widget) {
    }

    /**
     * Unlike readTree the id is a single unsigned byte here; the layout fields follow in the same
     * order as readProperties, and visibility comes last.
     */
    public void readState(DataInputStream input) throws IOException {
        this.widgetId = input.readUnsignedByte();
        if (input.readBoolean())
            this.name = input.readUTF();
        input.read(new byte[input.readUnsignedByte()]);
        this.anchor = Alignment.fromValue(input.readByte());
        this.horizontalMode = input.readByte();
        this.leftUnit = input.readByte();
        this.left = input.readShort();
        this.rightUnit = input.readByte();
        this.right = input.readShort();
        this.verticalMode = input.readByte();
        this.topUnit = input.readByte();
        this.top = input.readShort();
        this.bottomUnit = input.readByte();
        this.bottom = input.readShort();
        // The count is a signed byte, so a value of 128 or more reads as negative and no entries
        // are read.
        byte entryCount = input.readByte();
        // entries of an int and a string are read and discarded
        for (int i = 0; i < entryCount; i++) {
            input.readInt();
            input.readUTF();
        }
        // Only the lowest bit of the byte carries visibility; the other bits are ignored.
        this.visible = ((input.readByte() & 0x1) == 1);
    }

    /**
     * Consumes the front element, which must be a Boolean; an empty vector makes elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public void restoreVisible(Vector state) {
        boolean flag = ((Boolean) state.elementAt(0)).booleanValue();
        state.removeElementAt(0);
        setVisible(flag);
    }

    /**
     * Marks dirty even when the flag does not change.
     */
    public void setVisible(boolean flag) {
        this.visible = flag;
        markDirty(this);
    }

    public boolean isFocusable() {
        return false;
    }

    /**
     * Moves without marking dirty or laying out children; their positions are relative, so they
     * follow through the paint translation.
     */
    public final void setPosition(int interScreen, int aSpeed) {
        if (this.posX != interScreen || this.posY != aSpeed) {
            this.posX = interScreen;
            this.posY = aSpeed;
        }
    }

    /**
     * Skips painting when the clip rectangle lies wholly outside this widget: posX 100 and width
     * 50 against a clip at x 0 with width 100 gives 0 + 100 ≤ 100, so nothing is drawn. A widget
     * of zero or negative size is never culled.
     */
    public void paintSelf(ClippedBatch batch) {
        int clipW = batch.getClipWidth();
        int clipH = batch.getClipHeight();
        int clipX = batch.getClipX();
        int clipY = batch.getClipY();
        if (this.width > 0 && this.height > 0 && (
                clipW + clipX <= this.posX || clipX >= this.posX + this.width ||
                        clipH + clipY <= this.posY || clipY >= this.posY + this.height))
            return;
        this.offsetY = this.posY;
        this.offsetX = this.posX;
        // Children paint in this widget's local coordinates, and the translation is undone
        // afterwards so siblings start from the parent's origin.
        batch.translate(this.offsetX, this.offsetY);
        paintChildren(batch);
        batch.translate(-this.offsetX, -this.offsetY);
    }

    protected void onDetached(Widget world) {
    }

    /**
     * Stream order: a flag then a UTF name, a visibility byte of which only bit 0 counts, an
     * unsigned byte length of ignored bytes, the anchor value, then mode, unit and short value for
     * left, right, top and bottom.
     */
    public void readProperties(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readBoolean())
            this.name = dataInputStream.readUTF();
        this.visible = ((dataInputStream.readByte() & 0x1) == 1);
        byte[] propdata = new byte[dataInputStream.readUnsignedByte()];
        dataInputStream.read(propdata);
        this.anchor = Alignment.fromValue(dataInputStream.readByte());
        this.horizontalMode = dataInputStream.readByte();
        this.leftUnit = dataInputStream.readByte();
        this.left = dataInputStream.readShort();
        this.rightUnit = dataInputStream.readByte();
        this.right = dataInputStream.readShort();
        this.verticalMode = dataInputStream.readByte();
        this.topUnit = dataInputStream.readByte();
        this.top = dataInputStream.readShort();
        this.bottomUnit = dataInputStream.readByte();
        this.bottom = dataInputStream.readShort();
    }

    public boolean isBlocking() {
        return false;
    }

    /**
     * Moves an existing child to the end of the list so it paints last and is hit-tested first;
     * nothing happens for null, a non-child or the child already last.
     */
    public void bringToFront(Widget value) {
        if (value != null && value.parent == this && this.lastChild != value) {

            if (this.firstChild == value)
                this.firstChild = value.next;
            if (this.lastChild == value)
                this.lastChild = value.prev;
            if (value.prev != null)
                value.prev.next = value.next;
            if (value.next != null) {
                value.next.prev = value.prev;
                value.next = null;
            }
            value.prev = null;
            // value is not the last child, so lastChild still points at the old tail after the
            // unlink.
            this.lastChild.next = value;
            value.prev = this.lastChild;
            this.lastChild = value;

            markDirty(this);
        }
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Copies name, visibility, anchor and the layout fields, then deep-copies children through
     * their own copyTo; id, listener, position and size are not copied. When holder is null a base
     * Widget with the same type, or tag for type -1, is built.
     */
    public Widget copyTo(Widget holder) {
        if (holder == null)
            if (this.type == -1) {
                holder = new Widget(this.tagName);
            } else {
                holder = new Widget(this.type);
            }
        holder.name = this.name;
        holder.visible = this.visible;
        holder.anchor = this.anchor;
        holder.horizontalMode = this.horizontalMode;
        holder.verticalMode = this.verticalMode;
        holder.leftUnit = this.leftUnit;
        holder.left = this.left;
        holder.topUnit = this.topUnit;
        holder.top = this.top;
        holder.rightUnit = this.rightUnit;
        holder.right = this.right;
        holder.bottomUnit = this.bottomUnit;
        holder.bottom = this.bottom;
        for (Widget child = this.firstChild; child != null; child = child.next)
            holder.addChild(child.copyTo(null));
        return holder;
    }

    /**
     * Appends as the last child, after the current tail.
     */
    public Widget addChild(Widget widget) {
        return insertChild(widget, this.lastChild, true);
    }

    /**
     * Matches by type, not id, and tests this widget first; returns null when no widget up to the
     * root has that type.
     */
    public final Widget findAncestor(int idField) {
        Widget context = this;
        while (context.type != idField) {
            if (context.parent == null) {
                context = null;
                break;
            }
            context = context.parent;
        }
        return context;
    }

    /**
     * Works out the size against the given parent first, then the position, then stores both
     * through setBounds.
     */
    public void computeLayout(Widget root) {
        int parentWidth = root.getWidth();
        int controlWidth = 0;
        if (this.horizontalMode == 1) {
            int leftPx = 0;
            switch (this.leftUnit) {
                case 0:
                    leftPx = this.left;
                    break;
                case 1:
                    leftPx = this.left * parentWidth >> 10;
                    break;
            }
            int rightPx = 0;
            switch (this.rightUnit) {
                case 0:
                    // In mode 1 the right margin is measured from the far edge: parent width 240,
                    // left 10 px and right 512 units gives 240 - 120 = 120 as the right edge, so
                    // the width is 120 - 10 = 110.
                    rightPx = parentWidth - this.right;
                    break;
                case 1:
                    rightPx = parentWidth - (this.right * parentWidth >> 10);
                    break;
            }
            controlWidth = rightPx - leftPx;
        } else if (this.horizontalMode == 0) {
            // In mode 0 the right field is the width itself, either in pixels or in 1/1024 of the
            // parent width.
            switch (this.rightUnit) {
                case 0:
                    controlWidth = this.right;
                    break;
                case 1:
                    controlWidth = this.right * parentWidth >> 10;
                    break;
            }
        }

        int controlHeight = 0;
        if (this.verticalMode == 1) {
            int topPx = 0;
            switch (this.topUnit) {
                case 0:
                    topPx = this.top;
                    break;
                case 1:
                    topPx = this.top * root.getHeight() >> 10;
                    break;
            }
            int bottomPx = 0;
            switch (this.bottomUnit) {
                case 0:
                    bottomPx = root.getHeight() - this.bottom;
                    break;
                case 1:
                    bottomPx = root.getHeight() - (this.bottom * root.getHeight() >> 10);
                    break;
            }
            controlHeight = bottomPx - topPx;
        } else if (this.verticalMode == 0) {
            switch (this.bottomUnit) {
                case 0:
                    controlHeight = this.bottom;
                    break;
                case 1:
                    controlHeight = this.bottom * root.getHeight() >> 10;
                    break;
            }
        }

        int[] pan = {controlWidth, controlHeight};
        controlWidth = pan[0];
        controlHeight = pan[1];
        parentWidth = root.getWidth();
        int offsetX = 0;
        // Unlike layoutChild, mode 1 here places the widget at its left margin with no sharing of
        // spare space.
        if (this.horizontalMode == 1) {
            switch (this.leftUnit) {
                case 0:
                    offsetX = this.left;
                    break;
                case 1:
                    offsetX = this.left * parentWidth >> 10;
                    break;
            }
        } else if (this.horizontalMode == 0) {
            offsetX = this.anchor.offsetX(parentWidth, controlWidth);
            int leftPx = 0;
            switch (this.leftUnit) {
                case 0:
                    leftPx = this.left;
                    break;
                case 1:
                    leftPx = this.left * parentWidth >> 10;
                    break;
            }
            if (this.anchor.isLeft() || this.anchor.isHCenter()) {
                offsetX = leftPx + offsetX;
            } else if (this.anchor.isRight()) {
                offsetX -= leftPx;
            }
        }

        int offsetY = 0;
        if (this.verticalMode == 1) {
            switch (this.topUnit) {
                case 0:
                    offsetY = this.top;
                    break;
                case 1:
                    offsetY = this.top * root.getHeight() >> 10;
                    break;
            }
        } else if (this.verticalMode == 0) {
            offsetY = this.anchor.offsetY(root.getHeight(), controlHeight);
            int topPx = 0;
            switch (this.topUnit) {
                case 0:
                    topPx = this.top;
                    break;
                case 1:
                    topPx = this.top * root.getHeight() >> 10;
                    break;
            }
            if (this.anchor.isTop() || this.anchor.isVCenter()) {
                offsetY = topPx + offsetY;
            } else if (this.anchor.isBottom()) {
                offsetY -= topPx;
            }
        }
        setBounds(offsetX, offsetY, controlWidth, controlHeight);
    }

    /**
     * Only this node's own match requires isShown; the descendant search goes through execute,
     * which compares ids alone.
     */
    public final Widget findVisibleById(int idField) {
        Widget context = this;
        if (this.widgetId == -1 || this.widgetId != idField || !isShown()) {
            for (Widget child = this.firstChild; child != null; child = child.next) {
                context = child.execute(idField);
                if (context != null)
                    return context;
            }
            return null;
        }
        return context;
    }

    /**
     * Unlinks this widget from its siblings, then marks the old parent dirty, runs the old
     * parent's onRemoved and finally this widget's onDestroy. Its own children stay attached to
     * it, and a widget without a parent is left unchanged.
     */
    public void removeFromParent() {
        if (this.parent != null) {
            if (((Widget) this.parent).firstChild == this)
                ((Widget) this.parent).firstChild = this.next;
            if (this.parent.lastChild == this)
                this.parent.lastChild = this.prev;
            if (this.prev != null)
                this.prev.next = this.next;
            if (this.next != null) {
                this.next.prev = this.prev;
                this.next = null;
            }
            this.prev = null;
            Widget oldparent = this.parent;
            this.parent = null;
            oldparent.markDirty(oldparent);
            oldparent.onRemoved(this);
            onDestroy();
        }
    }

    /**
     * A null name matches any named widget with a listener; unlike reload, null values are passed
     * on to setProperty.
     */
    public boolean refreshIfNamed(String name) {
        boolean result = true;
        if (this.listener == null || !hasName() || (name != null && !name.equals(this.name))) {
            result = false;
        } else {
            refreshValue(true);
            markDirty(this);
        }
        return result;
    }

    public void update() {
    }

    /**
     * Climbing stops at the first ancestor already dirty; the argument is passed up unchanged and
     * not otherwise used here.
     */
    protected void markDirty(Widget world) {
        this.dirty = true;
        if (this.parent != null && !this.parent.dirty)
            this.parent.markDirty(world);
    }

    protected void onRemoved(Widget widget) {
    }

    /**
     * Requires this widget and each ancestor to be visible; in this class a parentless widget
     * reports false.
     */
    public boolean isShown() {
        if (!this.visible)
            return false;
        if (this.parent != null)
            return this.parent.isShown();
        return false;
    }

    public boolean isScrollable() {
        return false;
    }

    public boolean hasVisibleAncestor() {
        if (this.parent != null)
            return this.parent.hasVisibleAncestor();
        return false;
    }

    /**
     * Clears dirty first so markDirty calls raised during child layout can climb through this
     * widget again.
     */
    public void relayout() {
        this.dirty = false;
        for (Widget child = this.firstChild; child != null; child = child.next)
            child.layout();
    }

    public void notifyParent(Widget child) {
        if (this.parent != null)
            this.parent.notifyParent(this);
    }

    /**
     * Locks layout on this widget and, through the recursion, on each descendant. Starts from an
     * all-zero array merged with each child's result by Utils.unionRect, puts this widget's
     * position into slots 0 and 1, and applies slots 2 and 3 as its size through setSize.
     */
    public int[] computeBounds() {
        this.layoutLocked = true;
        int[] bounds = new int[4];
        for (Widget child = this.firstChild; child != null; child = child.next) {
            Utils.unionRect(bounds, child.computeBounds());
        }
        bounds[0] = this.posX;
        bounds[1] = this.posY;
        setSize(bounds[2], bounds[3]);
        return bounds;
    }

    /**
     * Asks the listener of this widget and of each descendant, in pre-order, to remove that
     * widget.
     */
    public void notifyListener() {
        if (this.listener != null)
            this.listener.removeChild(this);
        for (Widget child = this.firstChild; child != null; child = child.next)
            child.notifyListener();
    }

    public ScreenManager getRoot() {
        if (this.parent != null)
            return this.parent.getRoot();
        return null;
    }

    /**
     * Strict: a widget is not its own descendant, and a null argument always gives false.
     */
    public final boolean isDescendantOf(Widget parent) {
        Widget context;
        for (context = this; context.parent != null; context = context.parent) {
            if (context.parent == parent)
                return true;
        }
        return false;
    }

    /**
     * Sums posX of this widget and each ancestor: a child at 5 inside a parent at 20 under a root
     * at 0 gives 25.
     */
    public int getAbsoluteX() {
        return (this.parent != null ? this.parent.getAbsoluteX() : 0) + this.posX;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * True when this widget or any ancestor is blocking, false otherwise.
     */
    public boolean isEnabledInTree() {
        if (!isBlocking() && this.parent != null)
            return this.parent.isEnabledInTree();
        return isBlocking();
    }

    public void removeAll() {
        if (this.firstChild != null) {

            for (Widget child = this.firstChild; child != null; ) {
                // The next link is saved before clearing it, since the loop would otherwise lose
                // its place.
                Widget tmp = child.next;
                child.parent = null;
                child.prev = null;
                child.next = null;

                // Each child gets onRemoved on this widget and its own onDestroy, but unlike
                // removeFromParent no per-child dirty marking; one markDirty follows the loop.
                onRemoved(child);
                child.onDestroy();
                child = tmp;
            }
            this.lastChild = null;
            this.firstChild = null;

            markDirty(this);
        }
    }

    @Override
    public String toString() {
        // Output looks like the default object text followed by ^tag=…^id=…^name=….
        return super.toString() + "^" +
                "tag" + "=" + this.tagName + "^" + "id" + "=" +
                this.widgetId + "^" + "name" + "=" + this.name;
    }

    protected void onDestroy() {
    }

    /**
     * Climbs to an ancestor that supplies a focus controller; in this class a parentless widget
     * returns null.
     */
    public FocusController getHost() {
        return ((this.parent != null) ? this.parent.getHost() : null);
    }

    public int getAbsoluteY() {
        return (this.parent != null ? this.parent.getAbsoluteY() : 0) + this.posY;
    }

}
