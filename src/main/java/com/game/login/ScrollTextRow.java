/*
 * A text row that scrolls up from just below infoPanel to the panel's top edge. The row starts
 * finished, so it counts as free. setText loads text wrapped to the panel width, and place puts
 * the row below the panel bottom and marks it unfinished. Each update then raises it 5 pixels
 * until it reaches the top, and draw paints it only while it is moving inside the panel.
 */
package com.game.login;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.widget.ReflowText;

/**
 * 提示滚动文本
 */
final class ScrollTextRow {
    public final void place(int index) {
        rowX = owner.infoPanel.getPosX();
        // The index adds an extra offset, so rows placed together start at different heights. A
        // panel at y 100 with a height of 60 puts index 0 at 161.
        rowY = owner.infoPanel.getPosY() + owner.infoPanel.getHeight() + 1 + index;
        scrolling = false;
        textPart.setPosition(rowX, rowY);
        finished = false;
    }

    public final void draw(ClippedBatch batch) {
        // The row is shown only once it has moved above the panel's bottom edge. In the example
        // that happens after the first update, at 156.
        if (scrolling && rowY < owner.infoPanel.getPosY() + owner.infoPanel.getHeight()) {
            // Translating by the offsets and then back again leaves the batch's transform
            // unchanged for later drawing.
            batch.translate(offsetX, offsetY);
            textPart.paint(batch);
            batch.translate(-offsetX, -offsetY);
        }
    }

    public final void setText(String text) {
        textPart.setText(text);
        int panelHeight = owner.infoPanel.height;
        offsetY = owner.infoPanel.posY;
        offsetX = owner.infoPanel.posX;
        textPart.setBounds(offsetX, offsetY, fontSize, panelHeight);
        textPart.setWidth(fontSize);
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void update() {
        if (!finished) {
            scrolling = true;
            // From 161, thirteen steps reach 96, at or below a stopY of 100. The fourteenth update
            // then sets finished.
            if (rowY > stopY) {
                rowY -= scrollStep;
                textPart.setPosition(rowX, rowY);
                offsetY = textPart.posY;
                offsetX = textPart.posX;
            }
            else {
                scrolling = false;
                finished = true;
            }
        }
    }

    private ReflowText textPart;
    private int fontSize;
    private int rowY;
    private int offsetX;
    private final int scrollStep;
    private boolean scrolling;
    private int rowX;
    private int offsetY;
    final RiskSceneController owner;
    private int stopY;
    private boolean finished;

    public ScrollTextRow(final RiskSceneController owner) {
        super();
        this.owner = owner;
        scrollStep = 5;
        textPart = new ReflowText();
        textPart.execute(GameConfig.textFontSize);
        stopY = owner.infoPanel.getPosY();
        fontSize = owner.infoPanel.getWidth();
        finished = true;
    }
}
