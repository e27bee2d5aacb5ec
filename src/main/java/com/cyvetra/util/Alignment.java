package com.cyvetra.util;

/**
 * Anchor of a box inside another: a set of flags read as one byte from the UI files
 * (the J2ME Graphics anchor bits). With no horizontal flag a box sits left, with no
 * vertical flag it sits at the top.
 */
public final class Alignment {
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int TOP = 16;
    private static final int BOTTOM = 32;

    /** Top left. */
    public static final Alignment DEFAULT = new Alignment(TOP | LEFT);
    /** Bottom left. */
    public static final Alignment ALTERNATE = new Alignment(BOTTOM | LEFT);

    private final int flags;

    private Alignment(int flags) {
        this.flags = flags;
    }

    public static Alignment fromValue(int value) {
        value &= 0xFF;
        if (value == DEFAULT.flags)
            return DEFAULT;
        if (value == ALTERNATE.flags)
            return ALTERNATE;
        return new Alignment(value);
    }

    public boolean isHCenter() {
        return (flags & HCENTER) != 0;
    }

    public boolean isRight() {
        return !isHCenter() && (flags & RIGHT) != 0;
    }

    public boolean isLeft() {
        return !isHCenter() && !isRight();
    }

    public boolean isVCenter() {
        return (flags & VCENTER) != 0;
    }

    public boolean isBottom() {
        return !isVCenter() && (flags & BOTTOM) != 0;
    }

    public boolean isTop() {
        return !isVCenter() && !isBottom();
    }

    /** Left edge of a box of width inner placed in a width of outer. */
    public int offsetX(int outer, int inner) {
        if (isHCenter())
            return (outer - inner) / 2;
        return isRight() ? outer - inner : 0;
    }

    /** Top edge of a box of height inner placed in a height of outer. */
    public int offsetY(int outer, int inner) {
        if (isVCenter())
            return (outer - inner) / 2;
        return isBottom() ? outer - inner : 0;
    }
}
