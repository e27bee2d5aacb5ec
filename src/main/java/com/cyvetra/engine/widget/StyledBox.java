/*
 * Draws a line, a rectangle or an arc, chosen by widget type 13, 14 or 33, from style fields read
 * out of the serialized stream. readState and readProperties read the same per-type layout before
 * the superclass data, and copyTo carries the style fields over. paintChildren saves the batch
 * colour, draws with the border colour texture and the fill colour fillTexture, then restores the
 * saved colour. The box takes no children.
 */
package com.cyvetra.engine.widget;

import java.io.DataInputStream;
import java.io.IOException;

public class StyledBox extends Widget {
    /**
     * Line placement for type 13, from 0 to 7, read as one byte; other values draw nothing.
     */
    protected byte direction = 0;
    /**
     * Line thickness, or the number of nested outlines for rectangles and arcs; 0 or less draws no
     * border.
     */
    protected short borderWidth = 1;
    /**
     * Line or border colour; type 13 builds it with alpha, while types 14 and 33 build it without.
     */
    protected com.badlogic.gdx.graphics.Color texture;
    /**
     * Alpha from 0 to 255, shared by the line colour and the fill colour, whichever the type
     * reads.
     */
    protected short alpha = 255;
    protected com.badlogic.gdx.graphics.Color fillTexture;
    protected boolean hasBorder = false;
    protected boolean hasFill = false;
    /**
     * For rectangles these two are passed to the rounded fill and outline calls; when both are 0,
     * plain fillRect and drawRect are used instead.
     */
    protected short dashLength = 0;
    protected short dashGap = 0;
    /**
     * Arc start and sweep, passed straight to the arc calls; the sweep defaults to 360.
     */
    protected short startAngle = 0;
    protected short sweepAngle = 360;
    /**
     * Copy of the batch colour, taken at the start of paintChildren and set back at its end.
     */
    private com.badlogic.gdx.graphics.Color savedState;

    public StyledBox(int i) {
        super(i);
    }

    @Override
    public final void setBounds(int i, int i2, int i3, int i4) {
        super.setBounds(i, i2, i3, i4);
    }

    @Override
    public final void paintChildren(com.cyvetra.engine.core.ClippedBatch clippedBatch) {
        int i = 0;
        this.savedState = clippedBatch.getColor().cpy();
        switch (this.type) {
            // line
            case 13:
                // Without a positive width and a colour nothing is drawn, and the method returns
                // before any colour change.
                if (this.borderWidth > 0 && this.texture != null) {
                    clippedBatch.setColor(this.texture);
                    switch (this.direction) {
                        // Directions 0 and 1 are the two diagonals of the box: width 1 uses a
                        // plain line, thicker widths use drawThickLine.
                        case 0:
                            if (this.borderWidth != 1) {
                                clippedBatch.drawThickLine(0.0f, this.width, this.height, this.borderWidth);
                                break;
                            } else {
                                clippedBatch.drawLine(0.0f, 0.0f, this.width, this.height);
                                break;
                            }
                        case 1:
                            if (this.borderWidth != 1) {
                                clippedBatch.drawThickLine(this.height, this.width, 0.0f, this.borderWidth);
                                break;
                            } else {
                                clippedBatch.drawLine(0.0f, this.height, this.width, 0.0f);
                                break;
                            }
                        // Directions 2 to 4 are full-height bars at x 0, centred, or ending at x =
                        // width; 5 to 7 are full-width bars at y 0, centred, or ending at y =
                        // height.
                        case 2:
                            clippedBatch.fillRect(0.0f, 0.0f, this.borderWidth, this.height);
                            break;
                        case 3:
                            // Centring example: width 20 and borderWidth 4 put the bar at x 8,
                            // covering 8 to 12.
                            clippedBatch.fillRect((this.width >> 1) - (this.borderWidth / 2), 0.0f, this.borderWidth, this.height);
                            break;
                        case 4:
                            clippedBatch.fillRect(this.width - this.borderWidth, 0.0f, this.borderWidth, this.height);
                            break;
                        case 5:
                            clippedBatch.fillRect(0.0f, 0.0f, this.width, this.borderWidth);
                            break;
                        case 6:
                            clippedBatch.fillRect(0.0f, (this.height >> 1) - (this.borderWidth / 2), this.width, this.borderWidth);
                            break;
                        case 7:
                            clippedBatch.fillRect(0.0f, this.height - this.borderWidth, this.width, this.borderWidth);
                            break;
                    }
                    break;
                }
                return;
            // rectangle
            case 14:
                // The fill is drawn first, so the border rings land on top of it.
                if (this.hasFill) {
                    clippedBatch.setColor(this.fillTexture);
                    // Any non-zero dash value switches both the fill and the border to the rounded
                    // calls that take dashLength and dashGap.
                    if (this.dashLength == 0 && this.dashGap == 0) {
                        clippedBatch.fillRect(0.0f, 0.0f, this.width, this.height);
                    } else {
                        clippedBatch.fillRoundRectAtOrigin(this.width, this.height, this.dashLength, this.dashGap);
                    }
                }
                if (this.hasBorder && this.borderWidth > 0) {
                    clippedBatch.setColor(this.texture);
                    if (this.dashLength != 0 || this.dashGap != 0) {
                        // One outline per unit of borderWidth, each inset by one more unit.
                        // Example: borderWidth 2 on a 10 by 6 box draws 9 by 5 at 0,0 and 7 by 3
                        // at 1,1.
                        while (i < this.borderWidth) {
                            clippedBatch.drawRoundRect(i, i, (this.width - (i * 2)) - 1, (this.height - (i * 2)) - 1, this.dashLength, this.dashGap);
                            i++;
                        }
                        break;
                    } else {
                        while (i < this.borderWidth) {
                            clippedBatch.drawRect(i, i, (this.width - (i * 2)) - 1, (this.height - (i * 2)) - 1);
                            i++;
                        }
                        break;
                    }
                }
                break;
            // arc
            case 33:
                if (this.hasFill) {
                    clippedBatch.setColor(this.fillTexture);
                    // The fill arc spans the whole box with the same start and sweep as the border
                    // arcs.
                    clippedBatch.fillArcAtOrigin(this.width, this.height, this.startAngle, this.sweepAngle);
                }
                if (this.hasBorder && this.borderWidth > 0) {
                    clippedBatch.setColor(this.texture);
                    // The border is borderWidth nested arcs, inset the same way as the rectangle
                    // outlines.
                    while (i < this.borderWidth) {
                        clippedBatch.drawArc(i, i, (this.width - (i * 2)) - 1, (this.height - (i * 2)) - 1, this.startAngle, this.sweepAngle);
                        i++;
                    }
                    break;
                }
                break;
        }
        // Restores the colour for whatever the batch draws next; reached for every type except a
        // type 13 box with nothing to draw.
        clippedBatch.setColor(this.savedState);
    }

    public final void setStartAngle(short s) {
        this.startAngle = s;
    }

    @Override
    public final void readState(DataInputStream dataInputStream) throws IOException {
        // Layout for type 13: direction byte, width short, alpha unsigned byte, colour int.
        if (this.type == 13) {
            this.direction = dataInputStream.readByte();
            this.borderWidth = dataInputStream.readShort();
            this.alpha = (short) dataInputStream.readUnsignedByte();
            this.texture = com.cyvetra.util.Utils.colorFromRgba(dataInputStream.readInt(), this.alpha);
        } else if (this.type == 14 || this.type == 33) {
            // Types 14 and 33: a border flag with optional width and colour, a fill flag with
            // optional alpha and colour, then two shorts, which are dash values for 14 or angles
            // for 33. Other types read nothing here.
            this.hasBorder = dataInputStream.readBoolean();
            if (this.hasBorder) {
                this.borderWidth = dataInputStream.readShort();
                this.texture = com.cyvetra.util.Utils.colorFromRgb(dataInputStream.readInt());
            }
            this.hasFill = dataInputStream.readBoolean();
            if (this.hasFill) {
                this.alpha = (short) dataInputStream.readUnsignedByte();
                this.fillTexture = com.cyvetra.util.Utils.colorFromRgba(dataInputStream.readInt(), this.alpha);
            }
            if (this.type == 14) {
                this.dashLength = dataInputStream.readShort();
                this.dashGap = dataInputStream.readShort();
            } else if (this.type == 33) {
                this.startAngle = dataInputStream.readShort();
                this.sweepAngle = dataInputStream.readShort();
            }
        }
        // Superclass data follows the style fields in the stream.
        super.readState(dataInputStream);
    }

    public final void setSweepAngle(short s) {
        this.sweepAngle = s;
    }

    @Override
    public final void readProperties(DataInputStream dataInputStream) throws IOException {
        // Same layout as readState, field for field.
        if (this.type == 13) {
            this.direction = dataInputStream.readByte();
            this.borderWidth = dataInputStream.readShort();
            this.alpha = (short) dataInputStream.readUnsignedByte();
            this.texture = com.cyvetra.util.Utils.colorFromRgba(dataInputStream.readInt(), this.alpha);
        } else if (this.type == 14 || this.type == 33) {
            this.hasBorder = dataInputStream.readBoolean();
            if (this.hasBorder) {
                this.borderWidth = dataInputStream.readShort();
                this.texture = com.cyvetra.util.Utils.colorFromRgb(dataInputStream.readInt());
            }
            this.hasFill = dataInputStream.readBoolean();
            if (this.hasFill) {
                this.alpha = (short) dataInputStream.readUnsignedByte();
                this.fillTexture = com.cyvetra.util.Utils.colorFromRgba(dataInputStream.readInt(), this.alpha);
            }
            if (this.type == 14) {
                this.dashLength = dataInputStream.readShort();
                this.dashGap = dataInputStream.readShort();
            } else if (this.type == 33) {
                this.startAngle = dataInputStream.readShort();
                this.sweepAngle = dataInputStream.readShort();
            }
        }
        super.readProperties(dataInputStream);
    }

    @Override
    public final Widget copyTo(Widget widget) {
        // The target must be a StyledBox, and null creates one of the same type; the colour
        // objects are assigned, so the copy shares them by reference.
        StyledBox styledBox = (StyledBox) widget;
        if (styledBox == null) {
            styledBox = new StyledBox(this.type);
        }
        super.copyTo(styledBox);
        styledBox.direction = this.direction;
        styledBox.borderWidth = this.borderWidth;
        styledBox.texture = this.texture;
        styledBox.alpha = this.alpha;
        styledBox.fillTexture = this.fillTexture;
        styledBox.hasBorder = this.hasBorder;
        styledBox.hasFill = this.hasFill;
        styledBox.dashLength = this.dashLength;
        styledBox.dashGap = this.dashGap;
        styledBox.startAngle = this.startAngle;
        styledBox.sweepAngle = this.sweepAngle;
        return styledBox;
    }

    @Override
    public final Widget addChild(Widget widget) {
        // Adds nothing and returns null, so a StyledBox holds no children.
        return null;
    }
}
