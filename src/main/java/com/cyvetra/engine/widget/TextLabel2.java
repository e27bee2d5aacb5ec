package com.cyvetra.engine.widget;

import com.cyvetra.util.Alignment;
import com.cyvetra.engine.core.ClippedBatch;
import java.util.Hashtable;

/**
 * Single-line text label drawn with the default font or with a fixed-width bitmap font.
 */
public class TextLabel2 extends Widget {

    // Constructor that calls super class for usable TextLabel2 control type
    public TextLabel2() {
        super(8);
    }

    // strings and images for rendering the widget view
    private String text;
    private com.badlogic.gdx.graphics.g2d.TextureRegion font;

    // width and height of each glyph in the font image
    private int charWidth, charHeight;

    // maps each character to its glyph index in the font image
    protected Hashtable charIndex = null;

    @Override
    public final void paintSelf(ClippedBatch canvas) {
        // draws only when there is text
        if (text != null) {
            // pixel coordinates for correct paint positions
            String s = text;
            int vx = posX, vy = posY;

            if (font == null) {
                // draws the text from default font
                canvas.drawText(s, vx, vy);
            } else {
                // draws each character from the font image
                int len = s.length();
                for (int i = 0; i < len; i++) {
                    int code = ((Integer) charIndex.get(new Character(s.charAt(i)))).intValue();
                    int dstX = vx + i * charWidth;
                    canvas.drawSprite(font, code * charWidth, 0, charWidth, charHeight, 0, dstX, vy);
                }
            }
        }
    }

    @Override
    public final Widget addChild(Widget child) {
        // cannot add child
        return null;
    }

    @Override
    public final void relayout() {
        // offsets of the text inside the widget
        int absX = 0;
        int absY = 0;

        // if anchor is alignable
        Alignment align = anchor;
        if (align != null) {
            absX += align.offsetX(getWidth(), charWidth);
            absY += align.offsetY(getHeight(), charHeight);
        }
        setPosition(absX, absY);

        clearDirty();
    }
}
