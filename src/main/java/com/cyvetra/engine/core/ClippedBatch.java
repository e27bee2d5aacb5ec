/*
 * Extends libGDX's SpriteBatch so callers can draw in top-left-origin, y-down coordinates relative
 * to a movable offset. Every draw adds offsetX/offsetY and flips y against ParkerGame's screen
 * height before passing the result to the batch. Shape calls (rects, round rects, arcs, lines) end
 * the batch, draw through a ShapeDrawer in immediate mode, then begin the batch again, so they are
 * meant to be called between begin and end. Clipping is stored as a rectangle in offset-relative
 * coordinates and applied with the GL scissor test, and pending sprites are flushed before each
 * change. Colors set here are copied into the ShapeDrawer so sprites and shapes share one tint.
 */
package com.cyvetra.engine.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.cyvetra.engine.font.BitmapFont;
import com.cyvetra.util.Utils;

public final class ClippedBatch extends SpriteBatch 
{
	public ClippedBatch()
	{
		super();
		// The ShapeDrawer builds its renderer and projection from Gdx graphics here, so this batch
		// can only be created once libGDX graphics are running.
		shapes = new ShapeDrawer();
		
		
		// These are scratch objects: drawSprite reconfigures this one sprite on every call instead
		// of allocating a new one.
		sprite = new Sprite();
		region = new TextureRegion();
	}
	@Override
	public final void begin() 
	{
		super.begin();
	}
	@Override
	public final void setColor(float r, float g, float b, float a) 
	{
		super.setColor(r, g, b, a);
		colorR = r;
		colorG = g;
		colorB = b;
		colorA = a;
		
		// Shapes are drawn outside the batch, so they need their own copy of the color.
		shapes.setColor(r, g, b, a);
	}
	public final void drawRoundRect(float x, 
									float y, 
									float w, 
									float h, 
									float arc_w, 
									float arc_h)
	{
		// Ending the batch draws the queued sprites before the shape, which keeps draw order; the
		// begin at the end reopens the batch. Every shape method below follows this pattern.
		super.end();
		x += offsetX;
		y += offsetY;
		// This turns the top edge in y-down space into the bottom edge in GL's y-up space. With
		// screen height 480, offsetY 20, y 100 and h 50 the result is 480 - 120 - 50 = 310.
		y  = ParkerGame.getInstance().getScreenHeight() - y - h;
		shapes.drawRoundRect(x, y, w, h, arc_w, arc_h);
		super.begin();
	}
	public final void drawArc(float x, float y, float width, float height, int start, int arc)
	{
		super.end();
		
		// Wraps the start angle into 0..360, so -30 becomes 330 and 725 becomes 5; a start of
		// exactly 360 is kept as 360.
		int startArc = start;
		while(startArc > 360)startArc -= 360;
		while(startArc < 0)startArc += 360;
		
		// Clamps the sweep to one full turn in either direction; the sign picks the direction in
		// ShapeDrawer.
		int arcLength = arc;
		arcLength = arcLength > 360 ? 360 : arcLength;
		arcLength = arcLength < -360 ? -360 : arcLength;
		
		x += offsetX;
		y += offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - height;
		shapes.drawArc(x, y, width, height, startArc, arcLength);
		
		super.begin();
	}
	public final void fillArcAtOrigin(float width, float height, int start, int arc)
	{
		super.end();
		int startArc = start;
		while(startArc > 360)startArc -= 360;
		while(startArc < 0)startArc += 360;
		
		int arcLength = arc;
		arcLength = arcLength > 360 ? 360 : arcLength;
		arcLength = arcLength < -360 ? -360 : arcLength;
		
		// The local origin is (0, 0), so the pie's bounding box starts at the current offset.
		float x = 0;
		float y = 0;
		
		x += offsetX;
		y += offsetY;
		
		y  = ParkerGame.getInstance().getScreenHeight() - y - height;
		shapes.fillArc(x, 
					   y, 
					   width, 
					   height, 
					   startArc,
					   arcLength);
		
		super.begin();
	}
	public final void translate(int x, int y)
	{
		// Offsets accumulate while the stored clip moves the opposite way, so the clip keeps its
		// absolute place. For example, clipX 10 followed by translate(4, 0) gives clipX 6, and 6
		// plus the new offset equals 10 plus the old offset. The GL scissor box is not touched
		// until setClip runs again.
		offsetX += x;
		offsetY += y;
		
		clipX -= x;
		clipY -= y;
	}
	public final void setClip(int x, int y, int width, int height)
	{
		// The unclamped request is stored, so the getters return what the caller asked for, not
		// the box GL receives.
		clipX = x;
		clipY = y;
		
		clipWidth = width;
		clipHeight = height;
		
		// A negative origin is moved to 0 by shrinking the size: setClip(-5, 2, 20, 10) scissors
		// from x 0 with width 15. An empty result collapses both sizes to 0, so the scissor
		// rejects every pixel.
		if(x < 0)
		{
			width += x;
			x = 0;
		}
		if(y < 0)
		{
			height += y;
			y = 0;
		}
		if(width <= 0 || height <= 0)
		{
			width = 0;
			height = 0;
		}

		// Draws the queued sprites under the old scissor before the new box takes effect.
		flush();
		
		x += offsetX;
		y += offsetY;
		
		y = ParkerGame.getInstance().getScreenHeight() - y - height;
		
		// Logical pixels are mapped to framebuffer pixels through the screen scale and screen
		// offset fields; the int casts truncate toward zero.
		Gdx.gl.glScissor((int)(x * screenScaleX) + screenOffsetX, 
					(int)(y * screenScaleY) + screenOffsetY, 
					(int)(width * screenScaleX), 
					(int)(height * screenScaleY));

		Gdx.gl.glEnable(GL_SCISSOR_TEST);
	}
	@Override
	public final void setColor(Color tint) 
	{
		super.setColor(tint);
		colorR = tint.r;
		colorG = tint.g;
		colorB = tint.b;
		colorA = tint.a;
		
		shapes.setColor(colorR, colorG, colorB, colorA);
	}
	@Override
	public final void draw(TextureRegion region, float x, float y) 
	{
		// The region is drawn at its pixel size times scaleX/scaleY, while the y flip subtracts
		// the unscaled region height.
		x += offsetX;
		y += offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - region.getRegionHeight();
		super.draw(region, x, y, region.getRegionWidth() * scaleX, region.getRegionHeight() * scaleY);
	} 
	@Override
	public final void draw(TextureRegion region, float x, float y, float width, float height) 
	{
		x += offsetX;
		y += offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - height;
		super.draw(region, x, y, width * scaleX, height * scaleY);
	} 
	@Override
	public final void draw(TextureRegion region,  
						   float x, 
						   float y,
						   float originX, 
						   float originY, 
						   float width, 
						   float height,
						   float scaleX, 
						   float scaleY, 
						   float rotation) 
	{
		x += offsetX;
		y += offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - height;
		// The caller's scale is multiplied by this batch's scaleX/scaleY.
		super.draw(region, x, y, originX, originY, width, height, scaleX * this.scaleX, scaleY * this.scaleY, rotation);
	} 
	public final void drawSprite(TextureRegion region, int sx, int sy, int sw, int sh, int flip, float dx, float dy)
	{
		// This short form uses no extra scale, no extra rotation and full opacity.
		drawSprite(region, sx, sy, sw, sh, flip, dx, dy, 1.0f, 1.0f, 0.0f, 1.0f);
	}
	public final void drawSprite(TextureRegion region, int sx, int sy, int sw, int sh, int flip, float dx, float dy, float sx_scale, float sy_scale, float angle, float alpha)
	{
		// A null region draws nothing.
		if(region == null)
			return;

		// sx, sy, sw and sh select a sub-rectangle of the region. The sprite size uses their
		// absolute values, while the y flip below uses sh as given.
		sprite.setRegion(region, sx, sy, sw, sh);
		sprite.setSize(Math.abs(sw), Math.abs(sh));
		// Putting the origin at the center makes scale, mirror and rotation act around the
		// sprite's middle.
		sprite.setOrigin(sprite.getWidth() / 2f, sprite.getHeight() / 2f);
		
		float x, y;
		x = dx + offsetX;
		y = dy + offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - sh;
		
		sprite.setPosition(x, y);
		sprite.setScale(sx_scale, sy_scale);
		sprite.setRotation(0f);
		
		// Each transform is a horizontal mirror, a fixed negative rotation, or both; negative
		// angles turn clockwise on screen. A flip value not listed here leaves the sprite
		// unmirrored at rotation 0.
		switch(flip)
        {
            case TRANS_NONE:
                break;

            case TRANS_MIRROR_ROT180:
                sprite.flip(true, false);
                sprite.setRotation(-180f);
                break;
                
            case TRANS_MIRROR:
                sprite.flip(true, false);
                break;

            case TRANS_ROT180:
                sprite.setRotation(-180f);
                break;
                
            case TRANS_MIRROR_ROT270:
                sprite.flip(true, false);
                sprite.setRotation(-270f);
                break;
                
            case TRANS_ROT90:
                sprite.setRotation(-90f);
                break;

            case TRANS_ROT270:
                sprite.setRotation(-270f);
                break;	
                
            case TRANS_MIRROR_ROT90:
                sprite.flip(true, false);
                sprite.setRotation(-90f);
                break;
        }
		
		// The caller's angle is added on top of the transform. When alpha is not 1, Sprite.draw
		// with an alpha argument scales the sprite's alpha for this draw only.
		sprite.rotate(angle);
		if(alpha == 1.0f)
			sprite.draw(this);
		else
			sprite.draw(this, alpha);
		sprite.getVertices();
	}
	@Override public final void draw(Texture texture, float x, float y, float width, float height, float u, float v, float u2, float v2)
	{
		x += offsetX;
		y += offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - height;
		super.draw(texture, x, y, width * this.scaleX, height * this.scaleY, u, v, u2, v2);
	}
	/**
	 * The vertices pass through unchanged, with no offset, flip or scale, so they must already be
	 * in batch coordinates.
	 */
	@Override public final void draw (Texture texture, float[] spriteVertices, int offset, int count)
	{
		super.draw(texture, spriteVertices, offset, count);
	}
	public final void drawText(BitmapFont font,
							   String text,
							   float x, 
							   float y, 
							   int textRow,
							   Color fontTint)
	{
		// A null font is a silent no-op. x and y reach the font unchanged, so any offset or flip
		// is left to BitmapFont.draw.
		if(font != null)
			font.draw(this, text, x, y, textRow, fontTint);
	}
	public final void drawText(String text, float x, float y)
	{
		// Uses the color Utils.colorFromRgb(0) returns, with GameConfig.textFontSize as the row
		// argument.
		Color textRgb = Utils.colorFromRgb(0);
		drawText(text, x, y, GameConfig.textFontSize, textRgb);
	}
	public final void drawText(String text, float x, float y, int textRowCount, Color fontTint)
	{
		// The font is whatever ParkerGame.getAtlas() returns; if that is null, nothing is drawn.
		drawText(ParkerGame.getAtlas(), 
				 text, 
				 x, 
				 y,
				 textRowCount,
				 fontTint);
	}
	public final void drawText(String text, float x, float y, Color fontTint)
	{
		drawText(text, x, y, GameConfig.textFontSize, fontTint);
	}
	@Override
	public final void end() 
	{
		super.end();
	}
	public final void fillRect(float x, float y, float width, float height)
	{	
		super.end();
		
		x += offsetX;
		y += offsetY;
		
		y = ParkerGame.getInstance().getScreenHeight() - y - height;
		shapes.fillRect(x, y, width, height);
		
		super.begin();
	}
	public final void setOffset(int x, int y)
	{
		// Unlike translate, this is absolute: it replaces the offset with the origin plus (x, y)
		// and leaves the clip alone.
		offsetX = originX + x;
		offsetY = originY + y;
	}
	public final void drawRect(float x, float y, float width, float height)
	{
		super.end();
		
		x += offsetX;
		y += offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - height;
		shapes.drawRect(x, y, width, height);
		
		super.begin();
	}
	public final boolean intersectClip(int width, int height)
	{
		// Intersects the stored clip with (0, 0, width, height) in the same offset-relative space.
		// The result's first four entries are applied through setClip as x, y, width and height.
		// The method returns true in every case.
		final int[] writeClip = new int[]{clipX, clipY, clipWidth, clipHeight};
		final int[] vCanvas = new int[]{0, 0, width, height};
		final int[] clipSection = Utils.intersectRect(vCanvas, writeClip);
		
		setClip(clipSection[0], clipSection[1], clipSection[2], clipSection[3]);
		return true;
	}
	public final void fillRoundRectAtOrigin(float width, float height, float arc_w, float arc_h)
	{
		super.end();
		float x = 0, y = 0;
		
		x += offsetX;
		y += offsetY;
		y  = ParkerGame.getInstance().getScreenHeight() - y - height;
		shapes.fillRoundRect(x, y, width, height, arc_w, arc_h);
		
		super.begin();
	}
	public final void resetOffset()
	{
		offsetX = originX;
		offsetY = originY;
	}
	public final void drawLine(float startX, float startY, float endX, float endY)
	{
		super.end();
		startX  += offsetX;
		startY  += offsetY;
		endX    += offsetX;
		endY    += offsetY;
		// Each endpoint is flipped without subtracting a height, because a line has no extent:
		// with screen height 480, y 100 becomes 380.
		startY = ParkerGame.getInstance().getScreenHeight() - startY;
		endY   = ParkerGame.getInstance().getScreenHeight() - endY;
		shapes.drawLine(startX, startY, endX, endY);
		super.begin();
	}
	public final int getOffsetX()
	{
		return offsetX;
	}
	// The line always starts at x = 0 of the current offset
	public final void drawThickLine(float startY, float endX, float endY, float width)
	{
		super.end();
		float startX = 0;
		startX  += offsetX;
		startY  += offsetY;
		endX    += offsetX;
		endY    += offsetY;
		// The line width is not restored afterwards, so it stays in effect for later GL line
		// drawing.
		Gdx.gl.glLineWidth(width);
		startY = ParkerGame.getInstance().getScreenHeight() - startY;
		endY   = ParkerGame.getInstance().getScreenHeight() - endY;
		shapes.drawLine(startX, startY, endX, endY);
		super.begin();
	}
	public final int getOffsetY()
	{
		return offsetY;
	}
	public final int getClipX() 
	{
		return clipX;
	}
	public final int getClipY() 
	{
		return clipY;
	}
	public final int getClipWidth() 
	{
		return clipWidth;
	}
	public final int getClipHeight() 
	{
		return clipHeight;
	}
	public final void resetClip() 
	{
		// The clip is set to minus the origin so that it lands on absolute 0 while the offset
		// equals the origin, and its size is the whole screen. The flush before the scissor is
		// disabled keeps already queued sprites clipped.
		clipX = -originX;
		clipY = -originY;
		
		clipWidth = ParkerGame.getInstance().getScreenWidth();
		clipHeight = ParkerGame.getInstance().getScreenHeight();
		
		flush();
		Gdx.gl.glDisable(GL_SCISSOR_TEST);
	}
	public static final int[][] rotations = new int[][]{
		{ 0,  1,  2,  3,  4,  5,  6,  7},
		{ 1,  0,  3,  2,  5,  4,  7,  6},	
		{ 2,  3,  0,  1,  6,  7,  4,  5},	
		{ 3,  2,  1,  0,  7,  6,  5,  4},
		
		{ 4,  6,  5,  7,  0,  2,  1,  3}, 	
		{ 5,  7,  4,  6,  1,  3,  0,  2}, 
		{ 6,  4,  7,  5,  2,  0,  3,  1},	
		{ 7,  5,  6,  4,  3,  1,  2,  0}};

	/**
	 * These are the values drawSprite's flip argument understands.
	 */
	public static final int TRANS_NONE = 0;
	public static final int TRANS_MIRROR_ROT180 = 1;
	public static final int TRANS_MIRROR = 2;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_MIRROR_ROT270 = 4;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;
	public static final int TRANS_MIRROR_ROT90 = 7;

	/**
	 * The GL capability passed to glEnable and glDisable to switch scissor testing on and off.
	 */
	private static final int GL_SCISSOR_TEST = 3089;
	
	/**
	 * The clip fields hold the last requested clip in offset-relative units. The origin fields are
	 * the base used by setOffset, resetOffset and resetClip. The screen offset fields shift the
	 * scissor into framebuffer pixels.
	 */
	private int clipX, clipY, 
			    clipWidth, clipHeight, 
			    offsetX, offsetY, 
			    originX, originY,
			    screenOffsetX, screenOffsetY;
	/**
	 * scaleX and scaleY scale sizes in the draw overrides but not in drawSprite. The color fields
	 * copy the last color that was set.
	 */
	private float scaleX = 1.0f, scaleY = 1.0f,
				  colorR = 1.0f, colorG = 1.0f, colorB = 1.0f, colorA = 1.0f,
				  screenScaleX = 1.0f, screenScaleY = 1.0f;
	TextureRegion region;
	Sprite sprite;
	private ShapeDrawer shapes;
}
