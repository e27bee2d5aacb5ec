/*
 * Loads a bitmap font from a text descriptor, then measures or draws strings with it at a
 * requested pixel size. The constructor parses the first info line into style fields and derives a
 * cache path beside the file. It then hands the same reader to FontData for the remaining lines; a
 * failure is logged and leaves data null. Measuring and drawing scale glyph metrics by the
 * requested size over the native size and fall back to '*' for missing characters. draw fills
 * texture coordinates on first use, and dispose releases the pages and clears the glyph tables.
 */
package com.cyvetra.engine.font;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;
import com.badlogic.gdx.graphics.Color;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 位图字体
 *
 *
 */
public final class BitmapFont implements Disposable {
    /**
     * 字号
     */
    int size = 1;
    String face, charset, cachePath;
    int bold, italic, unicode;
    int stretchH, smooth, antialias;
    int[] padding = new int[4], spacing = new int[2];

    /**
     * 字体文件
     */
    public FileHandle file;

    /**
     * Null when loading failed or after dispose; draw returns early in both cases.
     */
    FontData data;
    /**
     * Shared result reused by every computeBounds call, so a caller must copy it before measuring
     * again.
     */
    private final TextBounds bounds = new TextBounds();

    private Color tint = new Color(1f, 1f, 1f, 1f);
    private Glyph currentGlyph = null;

    public BitmapFont() {
    }

    public BitmapFont(FileHandle file) {
        this.file = file;
        // Strips only the last extension, so fonts/ui.fnt yields fonts/ui.tdpk and a path without
        // a dot just gains the suffix; FontData needs this value when it loads pages.
        int lastIndex = file.path().lastIndexOf(".");
        String path = lastIndex == -1 ? file.path() : file.path().substring(0, lastIndex);
        this.cachePath = path.concat(".tdpk");
        BufferedReader in = new BufferedReader(new InputStreamReader(file.read()), 512);
        try {
            String line = in.readLine();
            if (line == null) {
                throw new GdxRuntimeException("Invalid font file: " + file);
            }
            // The info line is space-split and each part is read by position as key=value, so at
            // least twelve parts are required; part zero, the line keyword, is skipped.
            String[] parts = line.split(" ");
            if (parts.length < 12) {
                throw new GdxRuntimeException("Invalid font file: " + file);
            }
            face = parts[1].split("=")[1];
            size = Integer.parseInt(parts[2].split("=")[1]);
            bold = Integer.parseInt(parts[3].split("=")[1]);
            italic = Integer.parseInt(parts[4].split("=")[1]);
            charset = parts[5].split("=")[1];
            unicode = Integer.parseInt(parts[6].split("=")[1]);
            stretchH = Integer.parseInt(parts[7].split("=")[1]);
            smooth = Integer.parseInt(parts[8].split("=")[1]);
            antialias = Integer.parseInt(parts[9].split("=")[1]);

            // More than four padding values, or more than two spacing values below, index past the
            // array and end up in the catch.
            String[] paddingParts = parts[10].split("=")[1].split(",");
            for (int i = 0; i < paddingParts.length; i++) {
                padding[i] = Integer.parseInt(paddingParts[i]);
            }

            String[] spacingParts = parts[11].split("=")[1].split(",");
            for (int i = 0; i < spacingParts.length; i++) {
                spacing[i] = Integer.parseInt(spacingParts[i]);
            }
            data = new FontData(this, in, file);
        } catch (Exception e) {
            // Any failure, including those thrown inside FontData, is only logged; data stays
            // null, which makes draw a no-op.
            AppLog.error(this, "加载字体文件:" + file.path() + "错误。" + e.getMessage());
        }
    }

    public final float getLineHeight() {
        return getScaledLineHeight(GameConfig.textFontSize);
    }

    /**
     * Example: native size 24 requested at 18 gives factor 0.75, so a descriptor line height of 32
     * becomes 24.
     */
    public final float getScaledLineHeight(int scaledSize) {
        return data.lineHeight * ((float) (1f * scaledSize / size));
    }

    /**
     * Sums each character's xadvance and scales once at the end. A missing glyph is replaced by
     * '*', or by the U+8BDD glyph for the ideographic space, and adds nothing if that fallback is
     * missing too. Example: advances 10 and 12 at native size 20 measured at 30 give width 33.
     */
    public final TextBounds computeBounds(CharSequence text, int scaledSize) {
        int width = 0;
        int n = text.length();
        Glyph g = null;
        char c = 'a';
        for (int i = 0; i < n; ) {
            c = text.charAt(i++);
            if ((g = data.getGlyph(c)) == null) {
                if (c == '\u3000') c = '\u8bdd';
                else c = '*';
                g = data.getGlyph(c);
            }
            if (g != null) {
                width += g.xadvance;
            }
        }
        float scale = 1f * scaledSize / size;
        bounds.width = width * scale;
        bounds.height = data.lineHeight * scale;
        return bounds;
    }

    public final void draw(ClippedBatch batch, CharSequence str, float x, float y, int scaledSize, Color t) {
        if (Utils.isNullOrEmpty(str.toString())) return;
        final int length = str.length();
        if (this.data == null) {
            return;
        }
        // Drawing needs every page region loaded; if any is missing the call draws nothing and
        // leaves the batch colour untouched.
        boolean refInvalid = data.pages == null;
        if (!refInvalid) {
            for (int i = 0; i < data.pages.length; i++) {
                if (data.pages[i] == null || data.pages[i].getRegion() == null) {
                    refInvalid = true;
                    break;
                }
            }
        }
        if (refInvalid) {
            return;
        }
        // Texture coordinates are filled on the first draw that finds all pages ready;
        // computeTexCoords sets computed only when it succeeds.
        if (!data.computed) {
            data.computeTexCoords();
        }

        // The caller's colour t tints every glyph, and the previous batch colour is restored at
        // the end.
        tint = batch.getColor();
        batch.setColor(t);

        final float scale = 1f * scaledSize / size;
        // At factor 1 the stored metrics are used as they are; the other branch multiplies
        // offsets, size and advance by the factor.
        if (scale == 1f && scale == 1f) {
            char c;
            for (int i = 0; i < length; i++) {
                c = str.charAt(i);
                currentGlyph = data.getGlyph(c);
                // When the font lacks the ideographic space, it is not replaced by '*' here, so
                // the branch below can advance without drawing.
                if (currentGlyph == null && c != '\u3000') {
                    c = '*';
                    currentGlyph = data.getGlyph(c);
                }
                if (currentGlyph != null) {
                    int pi = currentGlyph.page;
                    batch.draw(data.pages[pi].getRegion().getTexture(),
                            x + currentGlyph.xoffset, y + currentGlyph.yoffset, currentGlyph.width, currentGlyph.height,
                            currentGlyph.u, currentGlyph.v2, currentGlyph.u2, currentGlyph.v);
                    x += currentGlyph.xadvance * scale;
                } else if (c == '\u3000') {
                    // 全角空格只前进，不绘制
                    currentGlyph = data.getGlyph('\u8bdd');
                    if (currentGlyph != null) {
                        x += currentGlyph.xadvance * scale;
                    }
                }
            }
        } else {
            char c;
            for (int i = 0; i < length; i++) {
                c = str.charAt(i);
                currentGlyph = data.getGlyph(c);
                if (currentGlyph == null && c != '\u3000') {
                    c = '*';
                    currentGlyph = data.getGlyph(c);
                }
                if (currentGlyph != null) {
                    int pi = currentGlyph.page;
                    batch.draw(data.pages[pi].getRegion().getTexture(),
                            x + currentGlyph.xoffset * scale, y + currentGlyph.yoffset * scale, currentGlyph.width * scale, currentGlyph.height * scale,
                            currentGlyph.u, currentGlyph.v2, currentGlyph.u2, currentGlyph.v);
                    x += currentGlyph.xadvance * scale;
                } else if (c == '\u3000') {
                    currentGlyph = data.getGlyph('\u8bdd');
                    if (currentGlyph != null) {
                        x += currentGlyph.xadvance * scale;
                    }
                }
            }
        }
        batch.setColor(tint);
    }

    @Override
    public final void dispose() {
        // Releases each page's texture reference before dropping the glyph tables, then nulls data
        // so later draws return early; a second dispose does nothing because every step checks for
        // null.
        if (this.data != null) {
            FontData d = this.data;
            if (d.pages != null) {
                for (int i = 0; i < d.pages.length; i++) {
                    if (d.pages[i] != null) {
                        d.pages[i].release();
                        d.pages[i] = null;
                    }
                }
                d.pages = null;
            }
            if (d.glyphs != null) {
                for (int i = 0; i < d.glyphs.length; i++) {
                    if (d.glyphs[i] != null) {
                        for (int n = 0; n < d.glyphs[i].length; n++) {
                            if (d.glyphs[i][n] != null)
                                d.glyphs[i][n] = null;
                        }
                        d.glyphs[i] = null;
                    }
                }
                d.glyphs = null;
            }
            this.data = null;
        }
        this.cachePath = null;
        this.file = null;
    }

}
