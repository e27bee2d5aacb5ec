/*
 * Acts as a slider-style bar: a fixed-point value, clamped between 0 and FixedMath.one, sets the
 * width of a separate fill widget that is painted in among the children. A value arrives from a
 * pointer event (dispatchEvent turns the local x position into a fraction of the width), from a
 * "start/end" string in setProperty, or from setRange. Each of these paths goes through execute,
 * which snaps and clamps the value and, on a focusable bar with a key script, lets that command
 * reject the change. An accepted change calls relayout, which resizes fill, so fill must already
 * exist: readTree reads it, or copyTo copies it.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.FixedMath;
import java.io.DataInputStream;
import java.io.IOException;

public class ProgressBar extends TextItem {

    /**
     * Position among the children at which fill is painted; -1 means that no fill is read from the
     * stream and none is painted.
     */
    private int index;
    private String key;
    private Widget fill;
    /**
     * Integer range mirrored from value: rangeStart is recomputed as value * rangeEnd /
     * FixedMath.one after a pointer change.
     */
    private int rangeStart;
    private int rangeEnd;
    private int value;
    private int offset;
    /**
     * Smallest fill width in pixels; half of it is also added to the computed width in relayout.
     */
    private int step;

    public ProgressBar() {
        this(29);
    }

    private ProgressBar(int i) {
        super(i);
        this.index = -1;
        this.offset = 0;
        this.disable();
    }

    /**
     * Returns true only when the clamped value differs from the current one and the change is
     * kept; returns false for an unchanged value or a rejected command, leaving value as it was.
     */
    private boolean execute(int i) {
        boolean bool = true;
        if (i != this.value) {
            // A nonzero offset snaps i to a multiple of offset through div, ceil and mul before
            // clamping; with offset zero, i passes through unchanged.
            i = this.offset != 0 ? FixedMath.mul(FixedMath.ceil(FixedMath.div(i, this.offset)), this.offset) : i;
            int j = Math.min(FixedMath.one, Math.max(0, i));
            if (j != this.value) {
                if (this.isFocusable() && this.key != null) {
                    // the new value is kept only if the popup accepts it
                    i = this.value;
                    // The value is stored before the command is parsed with this widget, and i now
                    // holds the old value, so a rejected command can restore it.
                    this.value = j;
                    if (UiLoader.handleCommand(UiLoader.parseAction(this.key, this))) {
                        this.relayout();
                        return bool;
                    }
                    this.value = i;
                } else {
                    this.value = j;
                    this.relayout();
                    return bool;
                }
            }
        }
        bool = false;
        return bool;
    }

    @Override
    public final Object getProperty(String p0) {
        // Only the attribute name at index 5 is answered here, with value formatted from fixed
        // point; every other name goes to the superclass.
        return attributeNames[5].equals(p0) ? FixedMath.format(this.value) : super.getProperty(p0);
    }

    @Override
    protected final void paintChildren(ClippedBatch batch) {
        // mgr counts painted slots, including fill, so fill lands at slot index. With index 0,
        // fill paints before the first child. With two children and index 2, the loop ends at mgr
        // 2 and fill paints last. With index -1, it never paints.
        Widget child = this.getFirstChild();
        int mgr = 0;
        while (child != null) {
            if (mgr == this.index) {
                this.fill.paint(batch);
                mgr++;
            }
            child.paint(batch);
            child = child.next;
            mgr++;
        }
        if (mgr == this.index)
            this.fill.paint(batch);
        return;
    }

    @Override
    public final void readTree(DataInputStream dataInputStream) throws IOException {
        // The stream order is index, the enabled flag, an optional focusDisplay short, the
        // superclass tree, then step, then the fill's type byte and properties only when index is
        // not -1; the writer must use the same order.
        this.index = dataInputStream.readByte();
        this.readEnabled = dataInputStream.readBoolean();
        if (this.readEnabled)
            this.focusDisplay = dataInputStream.readShort();
        super.readTree(dataInputStream);
        this.step = dataInputStream.readShort();
        Widget child;
        if (this.index != -1) {
            child = UiLoader.createControl(dataInputStream.readUnsignedByte());
            child.readProperties(dataInputStream);
            this.fill = child;
        }
        return;
    }

    @Override
    public final boolean dispatchEvent(byte kind, int xp, int yp, float keyA, float keyB) {
        if (!this.isFocusable() || !this.isActive() || (kind != 20 && kind != 22))
            return super.dispatchEvent(kind, xp, yp, keyA, keyB);
        // Subtracting posX for this widget and each ancestor turns xp into an x relative to this
        // bar.
        for (Widget widget = this; widget != null; widget = widget.parent) {
            xp -= widget.posX;
            int localY = widget.posY;
        }
        // Example: a width of 200 and a local x of 50 give a quarter of FixedMath.one; with
        // rangeEnd 40, rangeStart becomes 10. rangeStart is only updated when execute accepted a
        // change.
        if (this.execute(FixedMath.div(FixedMath.toFixed(xp), FixedMath.toFixed(this.getWidth()))))
            this.rangeStart = this.value * this.rangeEnd / FixedMath.one;
        boolean handled = super.dispatchEvent(kind, xp, yp, keyA, keyB);
        // The event counts as consumed when the bar is scrollable, even if the superclass did not
        // handle it.
        return this.isScrollable() || handled;
    }

    @Override
    public final boolean setProperty(String name, Object value) {
        int mark0 = -1;
        if (value instanceof String) {
            // a value of the form "start/end" sets the range
            mark0 = ((String) value).indexOf(47);
            int mark1 = ((String) value).lastIndexOf(47);
            // Exactly one slash is required, and it must be neither the first nor the last
            // character; strings such as "/5", "5/" or "1/2/3" skip the range and only go to the
            // superclass.
            if (mark0 != -1 && mark0 == mark1 && mark0 != 0 && mark1 != (((String) value).length() - 1)) {
                // Any part after a dot is dropped before parsing, so "3.5/10.9" becomes
                // setRange(3, 10).
                String first = ((String) value).substring(0, mark0);
                int dot = first.indexOf(".");
                if (dot >= 0)
                    first = first.substring(0, dot);
                String second = ((String) value).substring(mark0 + 1);
                dot = second.indexOf(".");
                if (dot >= 0)
                    second = second.substring(0, dot);
                try {
                    this.setRange(Integer.parseInt(first), Integer.parseInt(second));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.setProperty(name, value);
    }

    @Override
    public final void readState(DataInputStream dataInputStream) throws IOException {
        // The leading short names a template control whose settings are copied in first, then four
        // flagged strings (text and the focus, select and activate scripts) may override them.
        Widget child = UiLoader.getControlById(dataInputStream.readShort());
        if (child != null)
            child.copyTo(this);
        if (dataInputStream.readBoolean())
            this.setText(dataInputStream.readUTF());
        if (dataInputStream.readBoolean())
            this.setFocusScript(dataInputStream.readUTF());
        if (dataInputStream.readBoolean())
            this.setSelectScript(dataInputStream.readUTF());
        if (dataInputStream.readBoolean())
            this.setActivateScript(dataInputStream.readUTF());
        super.readState(dataInputStream);
        return;
    }

    public final boolean setRange(int rs, int re) {
        boolean gf = false;
        // A negative start or an end of zero or less is refused without touching any field.
        if (rs < 0 || re <= 0)
            return gf;
        int rs_temp = this.rangeStart;
        this.rangeStart = rs;
        this.rangeEnd = re;
        // A start above the end is clamped to the end for the fraction only, so setRange(15, 10)
        // requests a full bar while rangeStart stays 15; if execute reports no change, rangeStart
        // is restored but the new rangeEnd remains.
        if (!this.execute(FixedMath.div(rs > re ? re : rs, re)))
            this.rangeStart = rs_temp;
        else
            gf = true;
        return gf;
    }

    @Override
    public final void readProperties(DataInputStream dataInputStream) throws IOException {
        // The template copy must come before the superclass read so the stream's own properties
        // override the template's.
        Widget child = UiLoader.getControlById(dataInputStream.readShort());
        if (child != null)
            child.copyTo(this);
        super.readProperties(dataInputStream);
        return;
    }

    @Override
    public final Widget copyTo(Widget widget) {
        ProgressBar progressBar = (ProgressBar) widget;
        if (progressBar == null)
            progressBar = new ProgressBar(this.type);
        super.copyTo(progressBar);

        Widget widget2 = null;
        // fill.copyTo(null) builds a fresh fill for the copy, so the two bars never share one fill
        // widget.
        progressBar.fill = this.fill != null ? this.fill.copyTo(widget2) : widget2;
        progressBar.index = this.index;
        progressBar.value = this.value;
        progressBar.offset = this.offset;
        progressBar.key = this.key;
        progressBar.rangeStart = this.rangeStart;
        progressBar.step = this.step;
        return progressBar;
    }

    @Override
    public final void relayout() {
        int size = 0;
        super.relayout();
        this.fill.computeLayout(this);
        // v3 is the fill's full width scaled by value. Example: a width of 100 at half value gives
        // 50, and with step 6 the size becomes 50 + 3 = 53.
        int v3 = FixedMath.mul(FixedMath.toFixed(this.fill.getWidth()), this.value);
        // a fill narrower than one whole pixel is widened to 1.1
        size = FixedMath.toInt((v3 != 0 && v3 < FixedMath.one) ? FixedMath.parse("1.1") : v3) + (this.step / 2);
        // The result is kept between step and the fill's full width, so a zero value still shows a
        // fill step pixels wide.
        if (size < this.step)
            size = this.step;
        if (size > this.fill.getWidth())
            size = this.fill.getWidth();
        this.fill.setSize(size, this.fill.height);
        return;
    }

    public final int getRangeStart() {
        return this.rangeStart;
    }
}
