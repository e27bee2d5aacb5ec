/*
 * Receives SAX callbacks for the markup that ReflowText.reflow parses, and turns them into
 * laid-out children of its owner. Opening and closing b, i and u tags raise and lower depth
 * counters. Collected text goes to owner.layoutText, with bit flags built from those counters,
 * whenever a tag starts or ends. An a element becomes one PaddedWidget at its end tag, built from
 * the pending text, href and ct values, while img and anmt each add a single item at their start
 * tag. Each such item advances the owner's shared cursor and line width, and starts a new line
 * when wrapWidth is passed.
 */
package com.cyvetra.engine.widget;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;

final class MarkupHandler extends HandlerBase {
    /**
     * Nesting counters for open b, i and u elements; any non-zero counter turns its style bit on
     * in flushText.
     */
    short boldDepth = 0;
    short italicDepth = 0;
    short underlineDepth = 0;
    /**
     * Text not yet laid out; an a element uses it as its label, and any other tag boundary passes
     * it to layoutText.
     */
    String pendingText = null;
    /**
     * Script from the last href, applied to the next link widget and then cleared.
     */
    String pendingLink = null;
    /**
     * Name from a ct attribute of a or sp, used as the template control for links and text runs;
     * cleared when a or sp closes.
     */
    String pendingTip = null;
    final ReflowText owner;

    MarkupHandler(ReflowText reflowText) {
        this.owner = reflowText;
    }

    /**
     * Builds the style mask from the depth counters (bold 1, italic 2, underline 4), so bold
     * inside underline gives 5, then sends the pending text to the owner; with no pending text
     * nothing happens.
     */
    private void flushText() {
        if (this.pendingText != null) {
            int i = 0;
            if (this.boldDepth != 0) {
                i = 0 | 1;
            }
            if (this.italicDepth != 0) {
                i |= 2;
            }
            if (this.underlineDepth != 0) {
                i |= 4;
            }
            this.owner.layoutText(this.pendingText, i, this.pendingTip);
            this.pendingText = null;
        }
    }

    @Override
    public final void characters(char[] cArr, int i, int i2) {
        // Replaces the pending text with this chunk; it stays pending until the next tag boundary
        // or the end of an a element.
        this.pendingText = new String(cArr, i, i2);
    }

    @Override
    public final void endDocument() {
        // With trailingLine set, closes the last line and adds an empty zero-sized item at the new
        // cursor, pairing with the empty item startDocument adds.
        if (this.owner.trailingLine) {
            this.owner.newLine();
            TextItem textItem = new TextItem();
            textItem.setBounds(this.owner.cursorX, this.owner.cursorY, 0, 0);
            this.owner.addChild(textItem);
        }
    }

    @Override
    public final void endElement(String str) {
        PaddedWidget linkWidget;
        // Links are handled before flushText, so the pending text becomes the link's label instead
        // of a plain run.
        if ("a".equals(str)) {
            if (this.pendingTip != null) {
                // A control found by the ct name is copied as the link's look; otherwise a fresh
                // PaddedWidget gets a copy of the owner's text style.
                linkWidget = (PaddedWidget) com.cyvetra.engine.ui.UiLoader.getControlByName(this.pendingTip);
                if (linkWidget != null) {
                    linkWidget = (PaddedWidget) linkWidget.copyTo(null);
                }
            } else {
                linkWidget = null;
            }
            if (linkWidget == null) {
                linkWidget = new PaddedWidget();
                linkWidget.addChild(this.owner.copyStyle());
            }
            linkWidget.setText(this.pendingText);
            if (this.pendingLink != null) {
                linkWidget.setActivateScript(this.pendingLink);
                this.pendingLink = null;
            }
            int[] computeBounds = linkWidget.computeBounds();
            linkWidget.setSize(computeBounds[2], computeBounds[3]);
            ReflowText reflowText = this.owner;
            // Same wrap rule as img and anmt: add the width, and if the row passes wrapWidth,
            // start a new line and add the width again to the reset row. Example: wrapWidth 100,
            // lineWidth 80 and a link 30 wide give 110, so newLine runs, lineWidth becomes 30 and
            // the link sits at x 0.
            reflowText.lineWidth = linkWidget.getWidth() + reflowText.lineWidth;
            if (this.owner.lineWidth > this.owner.wrapWidth) {
                this.owner.newLine();
                reflowText = this.owner;
                reflowText.lineWidth = linkWidget.getWidth() + reflowText.lineWidth;
            }
            // cursorX still holds the end of the previous item; addChild then moves it to the new
            // lineWidth for the next item.
            linkWidget.setPosition(this.owner.cursorX, this.owner.cursorY);
            this.owner.addChild(linkWidget);
            this.pendingText = null;
            this.pendingTip = null;
            return;
        }
        // Closing any other tag first lays out the text collected inside it, while the styles that
        // tag set are still counted.
        flushText();
        if ("br".equals(str)) {
            this.owner.newLine();
        } else if ("b".equals(str)) {
            this.boldDepth = (short) (this.boldDepth - 1);
        } else if ("i".equals(str)) {
            this.italicDepth = (short) (this.italicDepth - 1);
        } else if ("u".equals(str)) {
            this.underlineDepth = (short) (this.underlineDepth - 1);
        } else if ("sp".equals(str)) {
            this.pendingTip = null;
        }
    }

    @Override
    public final void startDocument() {
        // Adds an empty leading item for a trailing-line label, paired with the one endDocument
        // adds.
        if (this.owner.trailingLine) {
            this.owner.addChild(new TextItem());
        }
    }

    @Override
    public final void startElement(String str, AttributeList attributeList) {
        // Text before an opening tag is laid out with the styles in force before this tag changes
        // them.
        flushText();
        if ("b".equals(str)) {
            this.boldDepth = (short) (this.boldDepth + 1);
        } else if ("i".equals(str)) {
            this.italicDepth = (short) (this.italicDepth + 1);
        } else if ("u".equals(str)) {
            this.underlineDepth = (short) (this.underlineDepth + 1);
        } else if ("a".equals(str)) {
            // Missing attributes leave the pending link and template values as they are.
            String value = attributeList.getValue("href");
            if (value != null) {
                this.pendingLink = value;
            }
            value = attributeList.getValue("ct");
            if (value != null) {
                this.pendingTip = value;
            }
        } else if ("img".equals(str)) {
            String value2 = attributeList.getValue("src");
            if (value2 != null) {
                // The image is sized from its own computeBounds before it is measured against the
                // row.
                TiledImage tiledImage = new TiledImage();
                tiledImage.setImagePath(value2);
                int[] bounds = tiledImage.computeBounds();
                tiledImage.setSize(bounds[2], bounds[3]);
                ReflowText reflowText = this.owner;
                reflowText.lineWidth = tiledImage.getWidth() + reflowText.lineWidth;
                if (this.owner.lineWidth > this.owner.wrapWidth) {
                    this.owner.newLine();
                    reflowText = this.owner;
                    reflowText.lineWidth = tiledImage.getWidth() + reflowText.lineWidth;
                }
                // Example for the offset below: a tallest item of 24 and an image 16 high place
                // the image 8 below cursorY; an image as tall or taller sits at cursorY.
                int i2 = this.owner.cursorX;
                int i3 = this.owner.cursorY;
                // Align the image with the bottom of the tallest item on the line
                tiledImage.setPosition(i2, (this.owner.maxLineHeight > bounds[3] ? this.owner.maxLineHeight - bounds[3] : 0) + i3);
                this.owner.addChild(tiledImage);
            }
        } else if ("anmt".equals(str)) {
            String value3 = attributeList.getValue("src");
            if (value3 != null) {
                // anmt adds a TextWidget whose text is the src value, placed by the same wrap rule
                // as images but always at cursorY.
                TextWidget imagePath = new TextWidget().setText(value3);
                int[] computeBounds = imagePath.computeBounds();
                imagePath.setSize(computeBounds[2], computeBounds[3]);
                ReflowText reflowText = this.owner;
                reflowText.lineWidth = imagePath.getWidth() + reflowText.lineWidth;
                if (this.owner.lineWidth > this.owner.wrapWidth) {
                    this.owner.newLine();
                    reflowText = this.owner;
                    reflowText.lineWidth = imagePath.getWidth() + reflowText.lineWidth;
                }
                imagePath.setPosition(this.owner.cursorX, this.owner.cursorY);
                this.owner.addChild(imagePath);
            }
        } else if ("sp".equals(str)) {
            // sp only sets the template name for the following text runs; its end tag clears it.
            String value4 = attributeList.getValue("ct");
            if (value4 != null) {
                this.pendingTip = value4;
            }
        }
    }
}
