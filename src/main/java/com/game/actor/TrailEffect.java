/*
 * Animates a two-part text, textValue then textKey, along a precomputed list of points relative to
 * its owner. The constructor sets a start point from the unit's height and the text width, and
 * buildPath fills the points for the chosen mode. Each advance call steps one point, and render
 * draws both parts at the current point. After the last point the text holds for holdMillis before
 * isFinished turns true; a mode outside 1 to 3 leaves points null, so render and advance do
 * nothing.
 */
package com.game.actor;

import android.graphics.Point;

import com.game.util.GameUtils;
import com.game.util.GlyphFont;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.util.Utils;

import java.util.ArrayList;

/**
 * Trail Line Effect
 */
public final class TrailEffect
{
    private ArrayList points;  // of Points
    private int pointIndex;
    private boolean finished;
    private float baseX, baseY;
    private String spriteKey;
    private String textKey;
    private String textValue;
    private String targetKey;
    private int mode = 0;  //   1=Vertical  2=Curve  3=Scatter
    private Long lastArrivalTime;
    private int holdMillis;


    public TrailEffect(String sKey, String text, String target,String tKey, int mode, final BaseUnit user)
    {
        this.spriteKey = sKey;
        this.textValue = text;
        this.textKey = tKey;
        this.targetKey = target;
        this.mode = mode;
        this.finished = false;
		this.holdMillis = 500;
        this.pointIndex = 0;
		// Start y is the node height, reduced by the ride offset when a player is riding.
		this.baseY = (float) user.getNode().getHeight();
        if ( user instanceof PlayerUnit && ( (PlayerUnit) user ).isRiding())
        {
            this.baseY -= ( (PlayerUnit) user ).getRideOffset();
        }

        com.cyvetra.engine.font.TextBounds textFontSize = GlyphFont.INSTANCE.measureText(tKey,target);
        // baseX is minus half the total width of both parts, which centers the text on x 0; widths
        // 40 and 60 give baseX -50.
        final int centerX = ( (int) textFontSize.width + GlyphFont.textWidth(text,sKey) ) / 2;
        this.baseX = - centerX;

        this.buildPath();
    }

    private void buildPath()
    {
        int offsetX, offsetY;
        switch (this.mode)
        {
            case /* Vertical */ 1:
            {
                if (this.points == null)
                {
                    this.points = new ArrayList();
                }
                offsetY = (int) this.baseY;
                // Five points, each 10 above the last: from baseY 100 they run 90, 80, 70, 60, 50
                // at a fixed x.
                for (int i = 0; i < 5; ++i)
                {
                    offsetY -= 10;
                    this.points.add(new Point((int) this.baseX, offsetY));
                }
                break;
            }
            case /* Curve */ 2:
            {
                Point[] cps = new Point[4];
                cps[0] = new Point((int) this.baseX, (int) this.baseY);
                cps[3] = new Point((int) this.baseX + 100, (int) this.baseY);
                // Both inner control points are the same apex, 50 right of and 230 above the
                // start, and the end lies 100 right at the start height.
                cps[1] = new Point((int) this.baseX + 50, (int) this.baseY - 230);
                cps[2] = cps[1];
                this.points = Utils.bezierPoints(cps);
                break;
            }
            case /* Scatter */ 3:
            {
                if (this.points == null)
                {
                    this.points = new ArrayList();
                }
                
                offsetX = (int) this.baseX;
                offsetY = (int) this.baseY;
                // Ten points drift right and up by random steps, so each trail differs.
                for (int i = 0; i < 10; ++i)
                {
                    offsetX += GameUtils.randomInt(6, 12);
                    offsetY -= GameUtils.randomInt(3, 6);
                    this.points.add(new Point(offsetX, offsetY));
                }
                break;
            }
            default:
                break;
        }
    }

    public final void render(ClippedBatch clippedBatch)
    {
        if (this.finished || this.points == null)
            return;

        Point coor;
        // Once pointIndex passes the end, the last point is reused, which holds the text in place.
        if (this.pointIndex < this.points.size())
        {
            coor = (Point) this.points.get(this.pointIndex);
        }
        else coor = (Point) this.points.get(this.points.size() - 1);

        if (!Utils.isNullOrEmpty(this.textValue))
        {
            GlyphFont.INSTANCE.drawWideText(clippedBatch,this.textValue,this.spriteKey, (int) coor.x, (int) coor.y);
        }

        if (!Utils.isNullOrEmpty(this.textKey))
        {
             GlyphFont.INSTANCE.drawText(clippedBatch, this.textKey, this.targetKey,(int) coor.x + GlyphFont.textWidth(this.textValue,this.spriteKey), (int) coor.y);
        }
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    public final void advance()
    {
        /* Advance to the next point */
        if (this.points == null)
            return;
        if (this.pointIndex < this.points.size())
        {
            ++this.pointIndex;
            // The arrival time is stamped on reaching the last index. For 5 points that is index
            // 4, and the hold is measured on later calls once the index has reached 5.
            if (this.pointIndex == this.points.size() - 1)
            {
                this.lastArrivalTime = System.currentTimeMillis();
            }
        }
        else
        {
            // Hold a short period on last position
            if ( (int) ( System.currentTimeMillis() - this.lastArrivalTime ) >= this.holdMillis)
            {
                this.finished = true;
            }
        }
    }
}
