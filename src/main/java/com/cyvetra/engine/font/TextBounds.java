package com.cyvetra.engine.font;

public final class TextBounds {
    /**
     * the width of rendered text in pixels
     **/
    public float width;

    /**
     * the height of rendered text in pixels
     **/
    public float height;

}
