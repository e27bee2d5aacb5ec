package com.cyvetra.engine.scene;

/**
 * Element properties
 */

public final class ElementProps {
    private String name, text;
    private int x, y, width, height;
    private String fontName;

    public final String getName() {
        return name;
    }

    public final void setX(final int v) {
        x = v;
    }

    public final void setName(final String v) {
        name = v;
    }

    public final int getX() {
        return x;
    }

    public final void setY(final int v) {
        y = v;
    }

    public final void setText(final String t) {
        text = t;
    }

    public final int getY() {
        return y;
    }

    public final void setWidth(final int v) {
        width = v;
    }

    public final void setFontName(final String n) {
        fontName = n;
    }

    /** The point's type (first int of the map's point record, read by setWidth) */
    public final int getType() {
        return width;
    }

    public final void setHeight(final int v) {
        height = v;
    }

    /** The point's facing (second int of the map's point record, read by setHeight) */
    public final int getDirection() {
        return height;
    }
    
    /**
     * Returns the value set by setFontName
     */
    public final String getText() {
        return fontName;
    }

}
