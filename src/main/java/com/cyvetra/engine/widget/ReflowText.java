/*
 * Lays out a label as wrapped rows of child widgets inside a content widget, optionally reading
 * inline markup. reflow resets the layout cursor, then either splits the whole label with
 * layoutText or parses it as XML, with MarkupHandler calling back into layoutText, newLine,
 * copyStyle and addChild. Those methods share the cursor fields: items go at cursorX and cursorY,
 * lineWidth tracks the running row width against wrapWidth, and maxLineHeight sets how far newLine
 * moves down. computeBounds then sizes content from its children, growing this widget when content
 * is taller. Reflow runs from setWidth, or from computeLayout after setText.
 */
package com.cyvetra.engine.widget;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ReflowText extends TextLabel {
    /**
     * Holds every laid-out item; this class's addChild adds here rather than to the label itself.
     */
    protected Widget content;
    /**
     * Layout cursor shared with MarkupHandler: cursorX is the left edge for the next item,
     * lineWidth the row width measured so far, and maxLineHeight the tallest item on the row.
     */
    int wrapWidth;
    int cursorX;
    int cursorY;
    int lineWidth;
    int maxLineHeight;
    /**
     * Read from serialized data; it makes MarkupHandler add an empty item at the start and another
     * on a fresh line at the end.
     */
    boolean trailingLine;
    private boolean useMarkup;
    /**
     * Starts at 1 on each reflow and grows by one per newLine, so it counts rows; resolveText
     * returns it.
     */
    private int pageCount;
    private boolean textChanged;
    private boolean clipTop;

    public ReflowText() {
        this(3);
    }

    private ReflowText(int i) {
        super(i);
        this.useMarkup = true;
        this.trailingLine = false;
        this.pageCount = 0;
        this.clipTop = true;
        this.content = new Widget();
        // super.addChild is needed here because this class's addChild routes widgets into content.
        super.addChild(this.content);
    }

    /**
     * Builds the widget for one text run: a copy of the control named by str when that lookup
     * succeeds, otherwise a new TextElement carrying a copy of this label's style. Either way the
     * result is disabled.
     */
    private TextElement setLabelText(String str) {
        TextElement textElement;
        if (str != null) {
            textElement = (TextElement) com.cyvetra.engine.ui.UiLoader.getControlByName(str);
            if (textElement != null) {
                textElement = (TextElement) textElement.copyTo(null);
            }
        } else {
            textElement = null;
        }
        if (textElement == null) {
            textElement = new TextElement();
            textElement.addChild(copyStyle());
        }
        textElement.disable();
        return textElement;
    }

    private void reflow() {
        this.textChanged = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.lineWidth = 0;
        this.maxLineHeight = 0;
        this.pageCount = 1;
        this.content.removeAll();
        // Cursor state and content are cleared before this check, so an empty label or a width of
        // zero or less leaves no items and a row count of 1.
        if (this.label == null || this.label.length() == 0 || this.wrapWidth <= 0) {
            return;
        }
        // Without markup, the whole label is one plain run with no style bits.
        if (!this.useMarkup) {
            layoutText(this.label, 0, null);
            computeBounds();
            return;
        }
        // Wrap the label in a root element and turn line breaks into <br/> tags
        String replaceAll = new StringBuffer("<t>").append(this.label).append("</t>").toString().replaceAll("\\n", "<br/>");
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // Parsers without these features are used as they are
            }
            // Exceptions are caught below, so items added before a parse error stay and
            // computeBounds still runs.
            factory.newSAXParser().parse(new ByteArrayInputStream(replaceAll.getBytes("UTF-8")), new MarkupHandler(this));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            com.cyvetra.util.AppLog.logException("reflow.parse", e3);
        }
        computeBounds();
    }

    final void newLine() {
        this.cursorX = 0;
        // An empty row still advances by one line height, taken from the atlas at the configured
        // text size.
        this.cursorY += this.maxLineHeight != 0 ? this.maxLineHeight : (int) com.cyvetra.engine.core.ParkerGame.getAtlas().getScaledLineHeight(com.cyvetra.engine.core.GameConfig.textFontSize);
        this.lineWidth = 0;
        this.maxLineHeight = 0;
        this.pageCount++;
    }

    /**
     * Copies this label's visual fields onto a fresh TextLabel, used as the style child of link
     * and run widgets.
     */
    final TextLabel copyStyle() {
        TextLabel textLabel = new TextLabel();
        textLabel.style = this.style;
        textLabel.color = this.color;
        textLabel.shadowColor = this.shadowColor;
        textLabel.wrapMode = this.wrapMode;
        textLabel.align = this.align;
        textLabel.baseX = this.baseX;
        return textLabel;
    }

    @Override
    public final void paintChildren(com.cyvetra.engine.core.ClippedBatch clippedBatch) {
        clippedBatch.translate(this.content.posX, this.content.posY);
        // The visible band runs from clipY to clipY + clipHeight, in content coordinates after the
        // translation.
        int clipY = clippedBatch.getClipY();
        int clipHeight = clipY + clippedBatch.getClipHeight();
        Widget firstChild = this.content.getFirstChild();
        while (firstChild != null) {
            // With clipTop, any child overlapping the band is painted; otherwise only children
            // lying wholly inside it. Example: with a band from 0 to 100, a child at y 90 that is
            // 20 high is painted only with clipTop.
            if (this.clipTop && firstChild.posY + firstChild.getHeight() >= clipY && firstChild.posY < clipHeight) {
                firstChild.paint(clippedBatch);
            } else if (!this.clipTop && firstChild.posY >= clipY && firstChild.posY + firstChild.getHeight() <= clipHeight) {
                firstChild.paint(clippedBatch);
            }
            firstChild = firstChild.next;
        }
        // Undoes the translation so later drawing is not offset.
        clippedBatch.translate(-this.content.posX, -this.content.posY);
    }

    /**
     * Splits str into pieces that fit the rest of the row, measuring one character at a time with
     * i3, and adds each piece as a TextElement. When str2 names a template, its label child's
     * align value replaces this label's for measuring.
     */
    public final void layoutText(String str, int i, String str2) {
        int i2 = 0;
        char[] toCharArray = str.toCharArray();
        int i3 = this.align;
        TextElement textElement;
        if (!com.cyvetra.util.Utils.isNullOrEmpty(str2)) {
            textElement = setLabelText(str2);
            if (textElement.getLabelChild() != null) {
                i3 = textElement.getLabelChild().align;
            }
            textElement.relayout();
        }
        // Each pass takes characters until the row passes wrapWidth; the first character on an
        // empty row is always kept, so a glyph wider than wrapWidth still moves the loop on.
        // Example: wrapWidth 50, characters 10 wide, an empty row and abcdefg: the sixth character
        // brings lineWidth to 60, so abcde is added, newLine resets the row and fg follows.
        while (i2 != toCharArray.length) {
            int i4 = i2;
            int length = toCharArray.length;
            int startWidth = this.lineWidth;
            for (; i4 < length; i4++) {
                this.lineWidth += com.cyvetra.engine.core.ParkerGame.getAtlas().computeBounds(new StringBuilder().append(toCharArray[i4]).toString(), i3).width;
                // When the row already has content and the first character overflows, the piece is
                // empty; it is still added and the row wraps, so that character starts the next
                // row.
                if (this.lineWidth > this.wrapWidth && (i4 > i2 || startWidth > 0)) {
                    break;
                }
            }
            String str3 = new String(toCharArray, i2, i4 - i2);
            TextElement element = setLabelText(str2);
            element.setText(str3);
            if (!(i == 0 || element.getLabelChild() == null)) {
                element.getLabelChild();
            }
            int[] computeBounds = element.computeBounds();
            element.setBounds(this.cursorX, this.cursorY, computeBounds[2], computeBounds[3]);
            addChild(element);
            // The overflowing character's width was already counted, but newLine resets lineWidth
            // to 0 before the next piece is measured.
            if (this.lineWidth > this.wrapWidth) {
                newLine();
            }
            i2 = i4;
        }
    }

    @Override
    protected final void notifyChildren(Widget widget, boolean z) {
    }

    @Override
    public final void readTree(DataInputStream dataInputStream) throws IOException {
        super.readTree(dataInputStream);
    }

    @Override
    public final void readState(DataInputStream dataInputStream) throws IOException {
        // Stream order is this flag first, then the superclass data; readProperties reads the same
        // layout.
        this.trailingLine = dataInputStream.readBoolean();
        super.readState(dataInputStream);
    }

    public final void setWidth(int i) {
        this.wrapWidth = i;
        // Reflows at once with the new width, while setText waits for computeLayout.
        reflow();
    }

    @Override
    public final void readProperties(DataInputStream dataInputStream) throws IOException {
        this.trailingLine = dataInputStream.readBoolean();
        super.readProperties(dataInputStream);
    }

    @Override
    public final void setText(String str) {
        super.setText(str);
        // Marks the text for reflow on the next computeLayout; layoutLocked is cleared alongside.
        this.textChanged = true;
        this.layoutLocked = false;
    }

    @Override
    public final Widget copyTo(Widget widget) {
        ReflowText reflowText = (ReflowText) widget;
        if (reflowText == null) {
            // A null target gets a new ReflowText of the same type, which builds its own content
            // widget.
            reflowText = new ReflowText(this.type);
        }
        super.copyTo(reflowText);
        return reflowText;
    }

    @Override
    public final Widget addChild(Widget widget) {
        // Callers add the item's width to lineWidth before this call, so cursorX ends at the
        // item's right edge, which is the left edge of the next item. Example: with lineWidth 0, a
        // 30-wide image placed at x 0 leaves cursorX at 30.
        this.maxLineHeight = Math.max(this.maxLineHeight, widget.getHeight());
        this.cursorX = this.lineWidth;
        return this.content.addChild(widget);
    }

    @Override
    public final void computeLayout(Widget widget) {
        // Reflow runs only after setText; the width from the superclass layout becomes the wrap
        // width.
        if (this.textChanged) {
            super.computeLayout(widget);
            this.wrapWidth = getWidth();
            reflow();
        }
    }

    @Override
    public final void relayout() {
        // Content shorter than the label is aligned by the wrapMode offsets; taller content is
        // pinned at the origin.
        if (this.content.height < this.height) {
            this.content.setPosition(this.wrapMode.offsetX(this.width, this.content.width), this.wrapMode.offsetY(this.height, this.content.height));
        } else {
            this.content.setPosition(0, 0);
        }
        clearDirty();
    }

    @Override
    public final int[] computeBounds() {
        // Children's bounds are merged with Utils.unionRect; the returned x and y are then
        // replaced by this widget's position.
        lockLayout();
        int[] iArr = new int[4];
        Widget firstChild = this.content.getFirstChild();
        while (firstChild != null) {
            com.cyvetra.util.Utils.unionRect(iArr, firstChild.computeBounds());
            firstChild = firstChild.next;
        }
        iArr[0] = this.posX;
        iArr[1] = this.posY;
        // Taller content stretches this widget's height and notifies the parent; otherwise content
        // is realigned through relayout.
        if (iArr[3] > this.height) {
            this.content.setSize(iArr[2], iArr[3]);
            setSize(this.width, iArr[3]);
            if (this.parent != null) {
                this.parent.notifyParent(this);
            }
        } else {
            this.content.setSize(iArr[2], iArr[3]);
            relayout();
        }
        return iArr;
    }

    /** Back to the game's text size: a ReflowText made in code has no size until one is set */
    public final void reset() {
        this.align = com.cyvetra.engine.core.GameConfig.textFontSize;
    }

    public final int resolveText() {
        return this.pageCount;
    }
}
