/*
 * Places one marker on a map view. The constructor turns the kind string into a numeric type. draw
 * scales the marker's world position down by five and shifts it by the owning MapScene's offset.
 * It then takes the icon for that type from the scene, draws it centered, and draws any text as a
 * label above it. The scene owns all icons and offsets, so a marker holds only its position, text
 * and type.
 */
package com.game.actor;

import com.game.util.GameUtils;
import com.cyvetra.engine.core.ClippedBatch;

/**
 * Map Marker
 */
final class MapMarker
{
    private int x = 0;
    private int y = 0;
    private String kind;
    private String text;
    private int type;
    final MapScene owner;

    public MapMarker(final MapScene parent, int x, int y, String text, String kind)
    {
        this.owner = parent;
        this.x = x;
        this.y = y;
        this.text = text;
        this.kind = kind;

        // kind must be non-null. npc gives 1, tele 2, team 4, and mobs gives 3 with text or 5
        // without it; any other kind keeps 0, which draws no icon but still draws the label.
        if (kind.equals("npc"))
            this.type = 1;
        else if (kind.equals("mobs"))
            if (GameUtils.isEmptyString(text))
                this.type = 5;
            else this.type = 3;
        else if (kind.equals("team"))
            this.type = 4;
        else if (kind.equals("tele")) this.type = 2;
    }

    public final void draw(ClippedBatch batch)
    {
        // Example: world point (500, 250) with offset (20, 10) becomes map point (100, 50), then
        // screen point (120, 60).
        int mx = this.x / 5;
        int my = this.y / 5;

        // half size of the marker icon, and the marker position with the offset
        int w = this.owner.pointIcon1.getWidth() >> 1;
        // These half sizes come from pointIcon1 and are reused for types 1, 3, 4 and 5; type 2
        // centers on teleIcon's own size instead.
        int h = this.owner.pointIcon1.getHeight() >> 1;
        int x = (int) ( mx + this.owner.mapOffsetX );
        int y = (int) ( my + this.owner.mapOffsetY );

        // render the marker
        switch (this.type)
        {
            case 1:
            {
                if (this.owner.pointIcon1 != null)
                {
                    batch.draw(this.owner.pointIcon1.getRegion(), x - w, y - h);
                }
                break;
            }
            case 2:
            {
                if (this.owner.teleIcon != null)
                {
                    batch.draw(this.owner.teleIcon.getRegion(), x - this.owner.teleIcon.getWidth()/2, y - this.owner.teleIcon.getHeight()/2);
                }
                break;
            }
            case 3:
            {
                if (this.owner.pointIcon3 != null)
                {
                    batch.draw(this.owner.pointIcon3.getRegion(), x - w, y - h);
                }
                break;
            }
            case 4:
            {
                if (this.owner.pointIcon2 != null)
                {
                    batch.draw(this.owner.pointIcon2.getRegion(), x - w, y - h);
                }
                break;
            }
            case 5:
            {
                if (this.owner.pointIcon6 != null)
                {
                    batch.draw(this.owner.pointIcon6.getRegion(), x - w, y - h);
                }
                break;
            }
            default:
                break;
        }

        // render label
        if (!GameUtils.isEmptyString(this.text))
        {
            // The label moves left 9 per character and up 32, so a four-letter text starts 36 left
            // of the marker center.
            x = x - this.text.length() * 9;
            y -= 32;
            batch.drawText(this.text, x, y, com.badlogic.gdx.graphics.Color.WHITE);
        }
    }
}
