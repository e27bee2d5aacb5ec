/*
 * Draws numbers and short strings from bitmap glyph strips in the artfigure pack. loadAll fills
 * the shared INSTANCE with texture regions keyed by name, a map from the twelve characters 0–9,
 * '+' and '-' to strip cells, and two character-position grids taken from PacketHandler. The
 * measuring and drawing methods only read these maps, so loadAll must run before any of them.
 * drawText slices a one-row strip into twelve equal cells, while drawWideText picks fixed-size
 * cells from a grid.
 */
package com.game.util;

import android.graphics.Point;

import com.game.core.PacketHandler;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.util.Utils;

import java.util.Hashtable;

public final class GlyphFont
{
	/**
	 * Created eagerly, but its maps stay null until loadAll runs.
	 */
	public static GlyphFont INSTANCE = new GlyphFont();
        private Hashtable textures;
        private Hashtable digitIndexMap;
        private Hashtable glyphPositions;
        private Hashtable colorGlyphPositions;

        /**
         * textWidth reads the two cell widths here, while drawWideText repeats the same sizes as
         * literal values.
         */
        public final int wideCellWidth = 40;
        public final int wideCellHeight = 40;
        public final int narrowCellWidth = 30;
        public final int cellHeight = 40;

        public static void loadAll() {
                TextureRef textRef = ResourceCache.instance.getPackRegionWithMode("artfigure1", "other/artfigure.tdpk", 1);
                TextureRef textRef2 = ResourceCache.instance.getPackRegionWithMode("artfigure2", "other/artfigure.tdpk", 1);
                TextureRef textRef3 = ResourceCache.instance.getPackRegionWithMode("artfigure3", "other/artfigure.tdpk", 1);
                TextureRef textRef4 = ResourceCache.instance.getPackRegionWithMode("artfigure4", "other/artfigure.tdpk", 1);
                TextureRef textRef5 = ResourceCache.instance.getPackRegionWithMode("artfigure5", "other/artfigure.tdpk", 1);
                TextureRef textRef6 = ResourceCache.instance.getPackRegionWithMode("artfigure6", "other/artfigure.tdpk", 1);

                TextureRef textRef7 = ResourceCache.instance.getPackRegionWithMode("zhanli1", "other/artfigure.tdpk", 1);
                TextureRef textRef8 = ResourceCache.instance.getPackRegionWithMode("zhanli2", "other/artfigure.tdpk", 1);

                TextureRef textRef9 = ResourceCache.instance.getPackRegionWithMode("artfigure8", "other/artfigure.tdpk", 1);
                TextureRef textRef10 = ResourceCache.instance.getPackRegionWithMode("artfigure7", "other/artfigure.tdpk", 1);
                TextureRef textRef11 = ResourceCache.instance.getPackRegionWithMode("zhanli0", "other/artfigure.tdpk", 1);

                // Each map is created only if it is still null, so calling loadAll again
                // overwrites entries in the existing maps.
                if (INSTANCE.textures == null) {
                        INSTANCE.textures = new Hashtable();
                }
                INSTANCE.textures.put("artfigure1", textRef);
                INSTANCE.textures.put("artfigure2", textRef2);
                INSTANCE.textures.put("artfigure3", textRef3);
                INSTANCE.textures.put("artfigure4", textRef4);
                INSTANCE.textures.put("artfigure5", textRef5);
                INSTANCE.textures.put("artfigure6", textRef6);
                INSTANCE.textures.put("zhanli1", textRef7);
                INSTANCE.textures.put("zhanli2", textRef8);
                INSTANCE.textures.put("artfigure8", textRef9);
                INSTANCE.textures.put("artfigure7", textRef10);
                INSTANCE.textures.put("zhanli0", textRef11);


                if (INSTANCE.digitIndexMap == null) {
                        INSTANCE.digitIndexMap = new Hashtable();
                }

                // The array order fixes each cell index: '0' is cell 0, '9' is cell 9, '+' is 10
                // and '-' is 11, matching the division of the strip width by 12 in the drawing
                // code.
                char[] gameLevelDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-'};
                for (int i = 0; i < gameLevelDigit.length; i++) {
                    INSTANCE.digitIndexMap.put(gameLevelDigit[i], i);
                }

                if (INSTANCE.glyphPositions == null) {
                    INSTANCE.glyphPositions = new Hashtable();
                }

                char[][] layout = PacketHandler.glyphRows;
                for (int i = 0; i < layout.length; i++) {
                    for (int j = 0; j < layout[i].length; j++) {
                        // Point x holds the column and y the row; a character listed twice keeps
                        // its last position.
                        INSTANCE.glyphPositions.put(layout[i][j], new Point(j, i));
                    }
                }

                if (INSTANCE.colorGlyphPositions == null) {
                    INSTANCE.colorGlyphPositions = new Hashtable();
                }

                char[][] colorLayout = PacketHandler.colorGlyphRows;
                for (int i = 0; i < colorLayout.length; i++) {
                    for (int j = 0; j < colorLayout[i].length; j++) {
                        INSTANCE.colorGlyphPositions.put(colorLayout[i][j], new Point(j, i));
                    }
                }
        }

        /**
         * Computes width from fixed cell sizes without reading any texture: "123" is 90 for every
         * strip except artfigure8, where it is 120. Returns 0 for empty text or an empty name.
         */
        public static int textWidth(String text, String texname)
        {
                if (Utils.isNullOrEmpty(texname) || Utils.isNullOrEmpty(text)) return 0;

                int width = INSTANCE.narrowCellWidth;
                if (texname.equals("artfigure8")) {
                        width = INSTANCE.wideCellWidth;
                }

                return width * text.length();
        }

        /**
         * Measures from the loaded region itself: a 360-pixel-wide strip gives 30-pixel cells, so
         * "12" is 60 wide and as tall as the strip. An unknown name or a missing region leaves
         * both values at 0.
         */
        public com.cyvetra.engine.font.TextBounds measureText(String text, String texname) {
                com.cyvetra.engine.font.TextBounds bounds = new com.cyvetra.engine.font.TextBounds();

                bounds.width = 0;
                bounds.height = 0;

                if (Utils.isNullOrEmpty(texname) || Utils.isNullOrEmpty(text)) return bounds;

                TextureRef textRef = (TextureRef)textures.get(texname);
		if (textRef != null) {
			com.badlogic.gdx.graphics.g2d.TextureRegion texture = textRef.getRegion();
			
			if (texture != null) {
				int width = texture.getRegionWidth() / 12;
				int height = texture.getRegionHeight();
				
				bounds.width = (float)(width * text.length());
				bounds.height = (float)height;
			}
		}
				
                return bounds;
        }

        /**
         * Returns null for an empty name or for one that loadAll did not register.
         */
        public com.badlogic.gdx.graphics.g2d.TextureRegion getTexture(String texname) {
                if (Utils.isNullOrEmpty(texname)) return null;

                TextureRef textRef = (TextureRef)textures.get(texname);
                com.badlogic.gdx.graphics.g2d.TextureRegion texture = null;
                if (textRef != null) {
                        texture = textRef.getRegion();
                }

                return texture;
        }

        public void drawText(ClippedBatch batch, String text, String texname, float left, float top) {
                if (Utils.isNullOrEmpty(texname) || Utils.isNullOrEmpty(text)) return;

                TextureRef textRef = (TextureRef)textures.get(texname);
                if (textRef != null) {
                    com.badlogic.gdx.graphics.g2d.TextureRegion texture = textRef.getRegion();
                    if (texture != null) {
                            // The strip holds twelve equal cells, one for each entry of
                            // digitIndexMap.
                            int width = texture.getRegionWidth() / 12;
                            int height = texture.getRegionHeight();

                            for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);

                                    // maps the character to its cell index in the texture
                                    int filterIndex = (Integer)(digitIndexMap.get(new Character(ch)));
                                    // Text may contain only digits, '+' and '-'; any other
                                    // character has no index, and unboxing the missing value
                                    // throws. For example, '3' in a 360-pixel strip gives
                                    // textureLeft 90.
                                    int textureLeft = width * filterIndex;

                                    // The destination x grows by one cell width per character, so
                                    // the text runs rightward from left.
                                    batch.drawSprite(texture, textureLeft, 0, width, height, 0, left + width * i, top);
                            }
                    }
                }
        }

        /**
         * Cells are 30 by 40 pixels, or 40 wide for artfigure8. Each character's cell comes from
         * its row and column in glyphPositions, or in colorGlyphPositions for artfigure7.
         */
        public void drawWideText(ClippedBatch batch, String text, String texname, float left, float top) {
                if (Utils.isNullOrEmpty(texname) || Utils.isNullOrEmpty(text)) return;

                TextureRef textRef = (TextureRef)textures.get(texname);
                if (textRef != null) {
                    com.badlogic.gdx.graphics.g2d.TextureRegion texture = textRef.getRegion();
                    if (texture != null) {
                            int width = 30;
                            if (texname.equals("artfigure8")) {
                                width = 40;
                            }
                            int textureLeft = 0;
                            if (texname.equals("artfigure8")) textureLeft = width;
                        
                            int height = 40;
                            for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);

                                    Point point = (Point)glyphPositions.get(ch);
                                    if (texname.equals("artfigure7")) {
                                            point = (Point)colorGlyphPositions.get(ch);
                                    }
                                    // A character missing from the chosen grid gives a null point
                                    // here, and the access throws.
                                    int row = point.y;
                                    int col = point.x;

                                    // For example, a character at row 1, column 2 with 30-pixel
                                    // cells passes 60 and 40 as the cell offsets.
                                    batch.drawSprite(texture, col * width, row * height, width, height, 0, left + width * i, top);
                            }
                    }
                }
        }
}
