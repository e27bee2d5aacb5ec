/*
 * Draws a bar above a unit: a background frame plus a fill frame picked by key and cut in width to
 * the current hp share. The constructor loads four regions from one texture pack into a table
 * keyed by region name; ui_blood_11 serves as the background and as the source for getWidth and
 * getHeight, and dispose releases every loaded reference.
 */
package com.game.actor;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.util.Utils;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BloodBar {
    private final String atlasPath = "other/ui_blood.tdpk";
    private final String fullBarKey = "ui_blood_11";
    private Hashtable frames;

    public BloodBar() {
        this.frames = new Hashtable();
        TextureRef texRed = ResourceCache.instance.getPackRegion("ui_blood_12", "other/ui_blood.tdpk");
        TextureRef texYellow = ResourceCache.instance.getPackRegion("ui_blood_13", "other/ui_blood.tdpk");
        TextureRef texGreen = ResourceCache.instance.getPackRegion("ui_blood_14", "other/ui_blood.tdpk");
        TextureRef texBlue = ResourceCache.instance.getPackRegion("ui_blood_11", "other/ui_blood.tdpk");
        this.frames.put("ui_blood_12", texRed);
        this.frames.put("ui_blood_13", texYellow);
        this.frames.put("ui_blood_14", texGreen);
        this.frames.put("ui_blood_11", texBlue);
    }

    /**
     * Falls back to 8 when the background region is unavailable, as getWidth falls back to 60.
     */
    public final int getHeight() {
        TextureRef tex = (TextureRef) this.frames.get("ui_blood_11");
        TextureRegion region = tex != null ? tex.getRegion() : null;
        return region != null ? region.getRegionHeight() : 8;
    }

    /**
     * An empty or null key draws nothing; a key not in the table draws only the background. The
     * frame is centred on x zero, so a 60-wide background starts at -30, and its y is the unit
     * node's top plus yOffset.
     */
    public final void drawBlood(ClippedBatch batch, BaseUnit unit, String color, int maxHp, int currentHp, int yOffset) {
        if (!Utils.isNullOrEmpty(color)) {
            int unitTopY = unit.getNode().getTop();
            TextureRef bgTex = (TextureRef) this.frames.get("ui_blood_11");
            TextureRef fillTex = (TextureRef) this.frames.get(color);
            TextureRegion fillRegion = fillTex != null ? fillTex.getRegion() : null;
            TextureRegion bgRegion;
            int adjustedX;
            if (bgTex != null) {
                bgRegion = bgTex.getRegion();
                int halfWidth = -bgTex.getWidth() / 2;
                adjustedX = halfWidth + 0;
            } else {
                bgRegion = null;
                adjustedX = 0;
            }

            int drawX = 0 + adjustedX;
            int drawY = unitTopY + yOffset;
            if (bgRegion != null) {
                batch.draw(bgRegion, drawX, drawY);
            }

            if (fillRegion != null) {
                // Using the larger of maxHp and currentHp keeps the fill within the frame; a
                // 58-pixel fill at 25 of 100 hp is 58*25/100 = 1450/100 = 14 pixels after integer
                // division.
                int effectiveMax = maxHp < currentHp ? currentHp : maxHp;
                int fillWidth = fillRegion.getRegionWidth() * currentHp / effectiveMax;
                // The fill starts one pixel right of the frame's left edge.
                batch.drawSprite(fillRegion, 0, 0, fillWidth, fillRegion.getRegionHeight(), 0, drawX + 1, drawY);
            }

        }
    }

    public final int getWidth() {
        TextureRegion region;
        TextureRef tex = (TextureRef) this.frames.get("ui_blood_11");
        if (tex != null) {
            region = tex.getRegion();
        } else {
            region = null;
        }

        return region != null ? region.getRegionWidth() : 60;
    }

    /**
     * The table is nulled afterwards, so a second call does nothing and the bar must not be drawn
     * again.
     */
    public final void dispose() {
        if (this.frames != null) {
            Enumeration mapKeys = this.frames.keys();

            while (mapKeys.hasMoreElements()) {
                String key = (String) mapKeys.nextElement();
                TextureRef texRef = (TextureRef) this.frames.get(key);
                if (texRef != null) {
                    texRef.release();
                }
            }

            this.frames = null;
        }
    }
}
