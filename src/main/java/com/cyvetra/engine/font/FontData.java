/*
 * Parses the common, page and char sections of a text font descriptor that follow the info line.
 * It loads each page's texture region through ResourceCache and stores glyph metrics in a table
 * indexed by character. computeTexCoords fills glyph texture coordinates once every page has a
 * region, after which glyphs from getGlyph can be drawn. The constructor needs the reader
 * positioned after the info line and a font whose cachePath is already set.
 */
package com.cyvetra.engine.font;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.data.TextureRef;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

public final class FontData {
    /**
     * Two-level table: 128 buckets of 512 slots cover every char value, and a bucket is created
     * only when a glyph lands in it.
     */
    public Glyph[][] glyphs;
    boolean computed;
    final BitmapFont font;
    float lineHeight;
    int base, scaleW, scaleH, pageCount, packed;
    String[] pageNames;
    TextureRef[] pages;

    public FontData(BitmapFont font, BufferedReader in, FileHandle file) {
        this.font = font;
        this.glyphs = new Glyph[128][];
        try {
            computed = false;

            String line = in.readLine();
            if (line == null) {
                throw new GdxRuntimeException("Invalid font file: " + file);
            }
            String[] parts = line.split(" ");
            if (parts.length < 7) {
                throw new GdxRuntimeException("Invalid font file: " + file);
            }
            // The common line is read by position like the info line, and pageCount sizes both
            // page arrays.
            lineHeight = Integer.parseInt(parts[1].split("=")[1]);
            base = Integer.parseInt(parts[2].split("=")[1]);
            scaleW = Integer.parseInt(parts[3].split("=")[1]);
            scaleH = Integer.parseInt(parts[4].split("=")[1]);
            pageCount = Integer.parseInt(parts[5].split("=")[1]);
            packed = Integer.parseInt(parts[6].split("=")[1]);

            pageNames = new String[pageCount];
            pages = new TextureRef[pageCount];

            for (int i = 0; i < pageCount; i++) {
                line = in.readLine();
                if (line == null) {
                    throw new GdxRuntimeException("Invalid font file: " + file);
                }
                if (!line.startsWith("page")) {
                    throw new GdxRuntimeException("Invalid font file: " + file);
                }
                parts = line.split(" ");
                if (parts.length < 3) {
                    throw new GdxRuntimeException("Invalid font file: " + file);
                }
                // Pages are stored at their declared id, not in file order; an id outside
                // 0..pageCount-1 raises an exception that reaches BitmapFont's catch.
                int page = Integer.parseInt(parts[1].split("=")[1]);
                pageNames[page] = parts[2].split("=")[1].replaceAll("\"", "").trim();
                pages[page] = ResourceCache.instance.getPackRegionWithMode(pageNames[page], font.cachePath, 1);
            }
            String line2 = in.readLine();
            parts = line2.split(" ");
            parts = parts[1].split("=");
            // Reads up to the declared count plus one lines, skipping lines that do not start with
            // "char " and stopping early at end of input.
            int numChars = Integer.parseInt(parts[1]);
            for (int i = 0; i <= numChars; i++) {
                line = in.readLine();
                if (line == null) {
                    return;
                }
                if (line.startsWith("char ")) {
                    Glyph glyph = new Glyph();
                    // Splitting on both space and '=' yields keyword, key, value, key, value, so
                    // each bare nextToken call skips a key and the field order is fixed.
                    StringTokenizer tokens = new StringTokenizer(line, " =");
                    tokens.nextToken();
                    tokens.nextToken();
                    int ch = Integer.parseInt(tokens.nextToken());
                    // Ids above 65535 are dropped because no char lookup can reach them; example:
                    // id 1000 goes to bucket 1000/512 = 1, slot 1000 & 0x1ff = 488.
                    if (ch <= 65535) {
                        Glyph[] page = this.glyphs[ch / 512];
                        if (page == null) {
                            this.glyphs[ch / 512] = page = new Glyph[512];
                        }
                        page[ch & 0x1ff] = glyph;
                        tokens.nextToken();
                        glyph.srcX = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        glyph.srcY = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        glyph.width = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        glyph.height = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        glyph.xoffset = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        glyph.yoffset = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        glyph.xadvance = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        glyph.page = Integer.parseInt(tokens.nextToken());
                    }
                }
            }
        } catch (IOException e) {
            // Only I/O errors stop here; parse and format errors propagate to BitmapFont's
            // constructor.
            e.printStackTrace();
        }
    }

    // 根据各页纹理区域计算字形的纹理坐标
    void computeTexCoords() {
        // Caches per page the reciprocal texture size and the region's origin, then converts each
        // glyph's pixel rectangle. Example: texture 512 wide, region u 0.5, srcX 64 and width 32
        // give u 0.625 and u2 0.6875.
        if (pages != null) {
            float[] rW = new float[pages.length], rH = new float[pages.length], rX = new float[pages.length],
                    rY = new float[pages.length];
            for (int i = 0; i < pages.length; i++) {
                if (pages[i] == null ||
                        pages[i].getRegion() == null) {
                    // Leaving computed false lets a later draw try again once the missing region
                    // has loaded.
                    return;
                }
                rW[i] = 1f / pages[i].getRegion().getTexture().getWidth();
                rH[i] = 1f / pages[i].getRegion().getTexture().getHeight();
                rX[i] = pages[i].getRegion().getU();
                rY[i] = pages[i].getRegion().getV();
            }
            // font.data refers to this object once BitmapFont's constructor has assigned it, which
            // happens before any draw.
            for (Glyph[] array : font.data.glyphs) {
                if (array == null) continue;
                for (Glyph g : array) {
                    if (g == null) continue;
                    g.u = rX[g.page] + g.srcX * rW[g.page];
                    g.u2 = rX[g.page] + (g.srcX + g.width) * rW[g.page];
                    g.v = rY[g.page] + g.srcY * rH[g.page];
                    g.v2 = rY[g.page] + (g.srcY + g.height) * rH[g.page];
                }
            }
            computed = true;
        }
    }

    public final Glyph getGlyph(char ch) {
        // A char is at most 65535, so the bucket index always falls within 0..127; null means the
        // font has no glyph for that character.
        Glyph[] page = this.glyphs[ch / 512];
        return page != null ? page[ch & 0x1ff] : null;
    }
}
