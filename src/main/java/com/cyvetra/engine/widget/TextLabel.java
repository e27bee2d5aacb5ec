/*
 * Draws a line of text with an optional shadow or outline style, aligned inside the widget's box,
 * and scrolls it sideways when it is wider than the box. The shown string is pendingText when set,
 * otherwise label; setText replaces label, clears pendingText and invalidates the widget. relayout
 * measures the string with either the optional TextLayout or the bitmap font, places it through
 * wrapMode, and when the text overflows schedules a TextScroller that moves textX back and forth
 * on the shared TaskWorker. The attach and child-removed hooks stop or restart that task, and
 * notifyListener releases the TextLayout.
 */
package com.cyvetra.engine.widget;

import com.badlogic.gdx.graphics.Color;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.TextLayout;
import com.cyvetra.engine.font.BitmapFont;
import com.cyvetra.engine.font.TextBounds;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.util.Alignment;
import com.cyvetra.util.Utils;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TextLabel extends Widget {

    /**
     * Bitmap font used to draw and measure text whenever no TextLayout is set.
     */
    protected BitmapFont fontSet;
    /**
     * Selects the drawing style in paintSelf: 0 and 4 draw the text plainly, 1 adds a drop shadow,
     * 2 a four-way outline and 3 an eight-way outline.
     */
    protected byte style;
    protected Alignment wrapMode;
    protected Color color;
    protected int baseX;
    protected Color shadowColor;
    protected String text;
    protected String label;
    /**
     * Holds the font size that readState, readProperties or execute picks; it is passed as the
     * size to every draw and measure call.
     */
    protected int align;
    /**
     * textX as placed by the last relayout; onAttached returns the scrolling text to this
     * position.
     */
    private int startX;
    protected int textX;
    protected int textY;

    /**
     * Optional layout built from layoutText; when present it draws and measures the text instead
     * of fontSet.
     */
    private TextLayout textFont;
    private String layoutText;

    private Task scroller;
    private String pendingText;
    private boolean visible3;

    /**
     * Step of one pixel, +1 or -1, that TextScroller adds to textX on each tick.
     */
    int direction;
    TextBounds textBounds;

    public TextLabel() {
        this(16);
    }

    public TextLabel(int i) {
        super(i);
        this.style = (byte) 0;
        this.text = "";
        this.label = null;
        this.color = Color.WHITE;
        this.shadowColor = Color.WHITE;
        this.wrapMode = Alignment.DEFAULT;
        this.fontSet = ParkerGame.getAtlas();
        this.pendingText = null;
        this.visible3 = true;
        this.direction = 1;
        this.textBounds = null;
    }

    private void setTextLayout(TextLayout newFont) {
        this.textFont = newFont;
        if (newFont != null)
            newFont.setFont(this.fontSet);
    }

    /**
     * An empty or null string drops the layout, so drawing and measuring fall back to fontSet.
     */
    private TextLabel setLabelText(String instr) {
        this.layoutText = instr;
        if (instr == null || instr.length() == 0)
            setTextLayout((TextLayout) null);
        else
            setTextLayout(new TextLayout(instr));
        return this;
    }

    private String resolveText() {
        return this.pendingText != null ? this.pendingText : this.label;
    }

    @Override
    public final Object getProperty(String key) {
        // Only the attribute name at index 6 returns label here; every other name goes to the
        // superclass.
        return attributeNames[6].equals(key) ? this.label : super.getProperty(key);
    }

    @Override
    public final Vector appendState(Vector state) {
        // label is appended after the superclass's entries, and restoreVisible reads it back in
        // the same order.
        Vector state2 = super.appendState(state);
        state2.addElement(this.label);
        return state2;
    }

    public final void execute(int size) {
        this.align = size;
    }

    @Override
    public void paintSelf(ClippedBatch batch) {
        String text = this.resolveText();
        if (text != null) {
            if (this.textFont != null) {
                this.textFont.draw(batch, text, this.textX, this.textY, this.wrapMode, this.align, this.color);
            } else {
                byte style = this.style;
                int x = this.textX;
                int y = this.textY;
                switch (style) {
                    case 0: {
                        batch.drawText(this.fontSet, text, x, y, this.align, this.color);
                        break;
                    }
                    case 1: {
                        // Style 1 draws the shadow one pixel down and right, then falls through
                        // into case 4 to draw the text on top. A style outside 0 to 4 draws
                        // nothing.
                        batch.drawText(this.fontSet, text, x + 1, y + 1, this.align, this.shadowColor);
                    }
                    case 4: {
                        batch.drawText(this.fontSet, text, x, y, this.align, this.color);
                        break;
                    }
                    case 2: {
                        // The shadow copies are drawn first so the main colour stays on top of the
                        // outline.
                        batch.drawText(this.fontSet, text, x - 1, y, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x + 1, y, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x, y - 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x, y + 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x, y, this.align, this.color);
                        break;
                    }
                    case 3: {
                        batch.drawText(this.fontSet, text, x - 1, y - 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x - 1, y, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x - 1, y + 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x, y - 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x, y + 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x + 1, y - 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x + 1, y, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x + 1, y + 1, this.align, this.shadowColor);
                        batch.drawText(this.fontSet, text, x, y, this.align, this.color);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected final void onChildRemoved(Widget w) {
        if (this.scroller != null) {
            // The scroller is removed and scheduled again, so it restarts from the current textX
            // and direction.
            TaskWorker.instance.removeJob(this.scroller, 0);
            TaskWorker.instance.schedule(this.scroller, 0);
        }
    }

    @Override
    public final boolean setProperty(String key, Object value) {
        // A null, a String or an Integer replaces the text whatever the key is, and the call
        // returns true; any other value type goes to the superclass.
        boolean bl = true;
        if (value == null) {
            this.setText((String) null);
        } else if (value instanceof String) {
            this.setText((String) value);
        } else if (value instanceof Integer) {
            this.setText(((Integer) value).toString());
        } else
            bl = super.setProperty(key, value);
        return bl;
    }

    public final void setColor(int color) {
        this.color = Utils.colorFromRgb(color);
    }

    @Override
    protected final void onAttached(Widget widget) {
        if (this.scroller != null) {
            // Stopping the scroller and putting textX back at startX makes a reattached label
            // start from the aligned position, moving in the +1 direction.
            TaskWorker.instance.removeJob(this.scroller, 0);
            this.textX = this.startX;
            this.direction = 1;
        }
    }

    @Override
    public void readState(DataInputStream dataInputStream) throws IOException {
        // The stream order is style, one ignored byte, the size kind, a custom size, the wrap
        // mode, the text, the colour, the shadow colour and the layout text, then the superclass
        // data.
        byte styleId = dataInputStream.readByte();
        dataInputStream.readByte();
        byte sizeKind = dataInputStream.readByte();
        byte customSize = dataInputStream.readByte();
        this.align = GameConfig.defaultFontSize;
        // Size kind 1 picks the medium size, 2 the large size and 3 the custom byte from the
        // stream; any other kind keeps the default size.
        switch (sizeKind) {
            case 1:
                this.align = GameConfig.mediumFontSize;
                break;
            case 2:
                this.align = GameConfig.largeFontSize;
                break;
            case 3:
                this.align = ((int) customSize);
                break;
        }
        this.style = styleId;
        this.fontSet = ParkerGame.getAtlas();
        this.wrapMode = Alignment.fromValue(dataInputStream.readByte());
        String value = dataInputStream.readUTF();
        this.text = value;
        // An empty string leaves label as it was; readProperties instead assigns label directly,
        // so there an empty string clears it.
        if (!"".equals(value))
            this.setText(value);
        this.color = Utils.colorFromRgb(dataInputStream.readInt());
        this.shadowColor = Utils.colorFromRgb(dataInputStream.readInt());
        this.setLabelText(dataInputStream.readUTF());
        super.readState(dataInputStream);
    }

    @Override
    public final void restoreVisible(Vector state) {
        super.restoreVisible(state);
        // The superclass consumes its own entries first, so element 0 is the label stored by
        // appendState.
        String value = (String) state.elementAt(0);
        state.removeElementAt(0);
        this.setText(value);
    }

    @Override
    public void readProperties(DataInputStream dataInputStream) throws IOException {
        byte styleId = dataInputStream.readByte();
        dataInputStream.readByte();
        byte align = dataInputStream.readByte();
        byte customSize = dataInputStream.readByte();
        this.align = GameConfig.defaultFontSize;
        switch (align) {
            case 1:
                this.align = GameConfig.mediumFontSize;
                break;
            case 2:
                this.align = GameConfig.largeFontSize;
                break;
            case 3:
                this.align = ((int) customSize);
                break;
        }
        this.style = styleId;
        this.fontSet = ParkerGame.getAtlas();
        this.wrapMode = Alignment.fromValue(dataInputStream.readByte());
        String value = dataInputStream.readUTF();
        this.label = value;
        this.text = this.label;
        if (!"".equals(value))
            this.setText(value);
        this.color = Utils.colorFromRgb(dataInputStream.readInt());
        this.shadowColor = Utils.colorFromRgb(dataInputStream.readInt());
        this.setLabelText(dataInputStream.readUTF());
        super.readProperties(dataInputStream);
    }

    public void setText(String text) {
        this.label = text;
        this.pendingText = null;
        this.invalidate();
    }

    @Override
    public Widget copyTo(Widget widget) {
        TextLabel textLabel = (TextLabel) widget;
        if (textLabel == null)
            textLabel = new TextLabel(this.type);
        super.copyTo(textLabel);
        textLabel.style = this.style;
        textLabel.fontSet = this.fontSet;
        textLabel.color = this.color;
        textLabel.label = this.label;
        textLabel.text = this.text;
        textLabel.shadowColor = this.shadowColor;
        textLabel.align = this.align;
        textLabel.baseX = this.baseX;
        textLabel.wrapMode = this.wrapMode;
        // A new TextLayout is built from layoutText for the copy only when this label currently
        // has one, so the two labels never share a layout.
        textLabel.setLabelText(this.textFont != null ? this.layoutText : null);
        return textLabel;
    }

    protected final void setPendingText(String s) {
        this.pendingText = s;
    }

    @Override
    public void relayout() {
        int offWidth;
        int textHeight;
        int height = this.getHeight();
        this.textX = 0;
        this.textY = 0;
        String s = this.resolveText();
        if (s != null) {
            Alignment wrapMode = this.wrapMode;
            // textBounds is always measured with fontSet, even when a TextLayout gives the width
            // and height used for placement.
            this.textBounds = this.fontSet.computeBounds(s, this.align);
            if (this.textFont != null)
                offWidth = this.textFont.measureWidth(s, this.align);
            else
                offWidth = (int) this.textBounds.width;
            if (this.textFont != null)
                textHeight = this.textFont.measureHeight(s, this.align);
            else
                textHeight = (int) this.textBounds.height;
            int width = this.getWidth();
            if (wrapMode != null) {
                // wrapMode turns the box size and text size into offsets from the top-left corner,
                // which was reset to 0 above.
                this.textX += wrapMode.offsetX(width, offWidth);
                this.textY += wrapMode.offsetY(height, textHeight);
            }
            this.startX = this.textX;
            if (this.scroller != null) {
                // Any earlier scroller is dropped, so a label never runs more than one scroller at
                // a time.
                TaskWorker.instance.removeTask(this.scroller);
                this.scroller = null;
            }
            // text wider than the label scrolls back and forth
            if (offWidth > width) {
                // Example: a width of 100, a text width of 160 and textX 0 give an overflow of 60,
                // minX -60 and maxX 0, which is the range the text travels between.
                int offWidth1 = offWidth - width;
                int minX = Math.min(this.textX, -offWidth1);
                this.direction = 1;
                this.scroller = new TextScroller(this, minX, offWidth1 + minX);
                // The scroller is scheduled only when visible3 is false or the widget is enabled
                // in the tree; otherwise it is created but not started.
                if (!this.visible3 || this.isEnabledInTree())
                    TaskWorker.instance.schedule(this.scroller, 0);
            }
        }
        this.clearDirty();
    }

    @Override
    public int[] computeBounds() {
        // Sizes the widget to label measured with the atlas font; with a null label, the current
        // width and height are kept and returned.
        this.lockLayout();
        int[] bounds = new int[]{this.posX, this.posY, this.width, this.height};
        if (this.label != null) {
            this.textBounds = ParkerGame.getAtlas().computeBounds(this.label, this.align);
            bounds[2] = (int) this.textBounds.width;
            bounds[3] = (int) this.textBounds.height;
        }
        this.setSize(bounds[2], bounds[3]);
        return bounds;
    }

    @Override
    public final void notifyListener() {
        super.notifyListener();
        if (this.textFont != null) {
            // With the layout released, later draws and measurements use fontSet, although
            // layoutText is kept.
            this.textFont.release();
            this.textFont = null;
        }
    }

    public final String getText() {
        return this.label;
    }

    public final void resetShadow() {
        this.shadowColor = Utils.colorFromRgb(0);
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(super.toString())).append("^txt=").append(this.label).toString();
    }
}
