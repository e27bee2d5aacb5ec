/*
 * Draws and measures text with per-character images and falls back to a bitmap font. The
 * constructor reads a ".patn" map from characters to region names and loads the sibling ".tdpk"
 * pack that holds those regions. draw, measureWidth and measureHeight then check each character
 * against the map and use its pack region when one is found, else the font. release returns the
 * pack to ResourceCache and drops the map, and setFont swaps the fallback font.
 */
package com.cyvetra.engine.data;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.font.BitmapFont;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.util.Alignment;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class TextLayout {
    /**
     * Maps a Character to a region name in glyphs; null before loading and after release.
     */
    protected Hashtable charMap;
    private String label;
    String basePath;
    ResourcePack glyphs;
    private BitmapFont font;

    /**
     * Only a path ending in ".patn" loads anything; otherwise the error is logged and the map,
     * pack and font stay null.
     */
    public TextLayout(String patnPath) {
        if (Utils.isNullOrEmpty(patnPath)
                || !patnPath.endsWith(".patn")) {
            AppLog.error(this, "字库路径为空或者文件格式不對");
        } else {
            basePath = Utils.fileName(patnPath);
            loadCharMap(patnPath);
            // Example: "ui/num.patn" gives the pack path "ui/num.tdpk".
            int ext = patnPath.lastIndexOf('.');
            if (ext != -1) {
                String tdpkPath = patnPath.substring(0, ext).concat(".tdpk");
                glyphs = (ResourcePack) ResourceCache
                        .instance.load(tdpkPath, 2);
            }
            font = ParkerGame.getAtlas();
        }
    }

    private void loadCharMap(String patnPath) {
        if (charMap != null) {
            charMap.clear();
        } else {
            charMap = new Hashtable();
        }
        StreamSource streamSource = ResourceCache.findResourceStream(patnPath);
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(streamSource.getStream()), 512);

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines take the form char:name; a line with more than one colon, or one that
                // starts with a colon, is skipped, and only the first character of the key part is
                // used.
                String[] parts = line.split(":");
                if (parts.length == 2 && parts[0].length() != 0) {
                    charMap.put(Character.valueOf(parts[0].charAt(0)), parts[1]);
                }
            }
        } catch (Exception e) {
            // A read error keeps the entries read so far
        } finally {
            streamSource.close();
        }
    }

    /**
     * Sums advances per character: a mapped region adds its pixel width, and any other character
     * adds the font's width at this scale, truncated to int at each step.
     */
    public final int measureWidth(String text, int scale) {
        int totalWidth = 0;
        int textLength = text.length();

        for (int idx = 0; idx < textLength; idx++) {
            char currentChar = text.charAt(idx);
            String lookupKey = null;

            if (charMap != null) {
                lookupKey = (String) charMap.get(Character.valueOf(currentChar));
            }

            if (lookupKey == null) {
                totalWidth = (int) (totalWidth + font.computeBounds(String.valueOf(currentChar), scale).width);
            } else {
                TextureRegion region = glyphs.findRegion(lookupKey);
                if (region != null) {
                    totalWidth = region.getRegionWidth() + totalWidth;
                } else {
                    totalWidth = (int) (totalWidth + font.computeBounds(String.valueOf(currentChar), scale).width);
                }
            }
        }

        return totalWidth;
    }

    public final void release() {
        basePath = null;
        label = null;
        // The pack is handed back to the cache that loaded it before the reference is cleared.
        ResourceCache.instance.release(glyphs);
        glyphs = null;
        if (charMap != null) {
            charMap.clear();
            charMap = null;
        }
    }

    public final void setFont(BitmapFont customFont) {
        font = customFont;
    }

    public final void draw(ClippedBatch label, String text, int centerX, int centerY,
            Alignment alignment, int scale, Color hexValue) {
        if (text == null || alignment == null) {
            return;
        }

        // Without a map, a pack or an atlas, the font draws the whole string in one call.
        if (charMap == null || charMap.size() == 0 || glyphs == null) {
            label.drawText(font, text, centerX, centerY, scale, hexValue);
            return;
        }

        if (glyphs.atlas == null) {
            label.drawText(font, text, centerX, centerY, scale, hexValue);
            return;
        }

        int textLength = text.length();

        // centerX serves as a running left-edge cursor that each character's width advances.
        for (int idx = 0; idx < textLength; idx++) {
            char currentChar = text.charAt(idx);
            String lookupKey = (String) charMap.get(Character.valueOf(currentChar));
            TextureRegion region = glyphs.findRegion(String.valueOf(lookupKey));
            
            if (region != null) {
                int yOffset = 0;
                // scale acts as the box height: with scale 24 and a 16-pixel region, vertical
                // centering shifts by 4 and bottom alignment by 8.
                if (alignment.isVCenter()) {
                    yOffset = (scale - region.getRegionHeight()) / 2;
                } else if (alignment.isBottom()) {
                    yOffset = scale - region.getRegionHeight();
                }
                
                label.draw(region, centerX, yOffset + centerY);
                centerX = region.getRegionWidth() + centerX;
            } else {
                // Characters without a region are drawn one at a time with the font, in sequence
                // with the images.
                label.drawText(font, String.valueOf(currentChar), centerX, centerY, scale,
                        hexValue);
                centerX = (int) (centerX + font.computeBounds(String.valueOf(currentChar), scale).width);
            }
        }
    }

    /**
     * Returns the tallest item: region heights are taken as they are, and the font line height at
     * this size is rounded by adding 0.5 and truncating.
     */
    public final int measureHeight(String text, int lineHeight) {
        int maxHeight = 0;
        int textLength = text.length();

        for (int idx = 0; idx < textLength; idx++) {
            char currentChar = text.charAt(idx);
            String lookupKey = null;

            if (charMap != null) {
                lookupKey = (String) charMap.get(Character.valueOf(currentChar));
            }

            if (lookupKey == null) {
                // Example: a current max of 10 and a line height of 12.3 give (int)(12.3 + 0.5) =
                // 12, while a max of 20 stays 20.
                maxHeight = (int) ((maxHeight < font.getScaledLineHeight(lineHeight)
                        ? font.getScaledLineHeight(lineHeight) : maxHeight) + 0.5);
            } else {
                TextureRegion region = glyphs.findRegion(lookupKey);
                if (region != null) {
                    if (maxHeight < region.getRegionHeight()) {
                        maxHeight = region.getRegionHeight();
                    }
                } else {
                    maxHeight = (int) ((maxHeight < font.getScaledLineHeight(lineHeight)
                            ? font.getScaledLineHeight(lineHeight) : maxHeight) + 0.5);
                }
            }
        }

        return maxHeight;
    }
}
