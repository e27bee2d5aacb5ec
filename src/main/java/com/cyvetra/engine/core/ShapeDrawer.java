/*
 * Draws lines, rectangles, rounded rectangles and pie-shaped arcs with libGDX's
 * ImmediateModeRenderer20 in GL's y-up pixel space, using one renderer begin/end per shape. Each
 * primitive enables blending, starts the renderer with the shared orthographic projection and a
 * primitive type, emits each vertex with the current color, then ends. Because of this, no other
 * batch may be drawing at the same time; ClippedBatch ends its SpriteBatch first. Curves come from
 * a precomputed table of 72 unit-circle points, so every angle resolves to a 5-degree step.
 */
package com.cyvetra.engine.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.Matrix4;

public final class ShapeDrawer 
{
	public ShapeDrawer()
	{
		// The renderer is set up with no normals, a color per vertex and no texture coordinates.
		renderer = new ImmediateModeRenderer20(false, true, 0);
		
		final int half = 36;
		// Unit circle points every 5 degrees, stored as x, y pairs
		circleCoords = new float[2 * (2 * (half))];
		float degree = 0;
		float x, y;
		// i steps through floats two at a time while j counts points, giving 72 points from 0 to
		// 355 degrees in 144 floats.
		for (int i = 0, j = 0;
			 j < 2 * (half); 
			 i += 2, j += 1) {
			x =  (float)Math.cos(Math.toRadians(degree));
			y =  (float)Math.sin(Math.toRadians(degree));
			circleCoords[i + 0] = (x);
			circleCoords[i + 1] = (y);
			degree += 5;
		}
	}
	public final void setColor(final float red, 
							   final float green,
							   final float blue,
							   final float alpha)
	{
		this.red   = red;
		this.green = green;
		this.blue  = blue;
		this.alpha = alpha;
	}
	public final void drawArc(final float x, 
							  final float y, 
							  final float width, 
							  final float height, 
							  final int start, 
							  final int arc)
	{ 
		// Blending is left enabled on return.
		Gdx.gl.glEnable(GL_BLEND);
	    renderer.begin(projection, GL_LINE_LOOP);
	    
	    
	    // These are the center and radii of the ellipse inscribed in the box.
	    final float x2     = x + width / 2f;
	    final float y2 	   = y + height / 2f;
	    final float width2 = width / 2f;
	    final float height2 = height / 2f;
	    
	    // Picks the start point index. A start of 90 gives 18 * 2 = 36, the 90-degree pair, and
	    // integer division drops any remainder below 5 degrees. The double modulo keeps negative
	    // starts in range: -10 gives -4, then 140, the 350-degree pair.
	    int i = (((start / 5) * 2) % circleCoords.length + circleCoords.length) % circleCoords.length;
	    renderer.color(red, green, blue, alpha);
	    // The center is the first vertex, so the line loop also draws both radii and outlines a
	    // pie slice.
	    renderer.vertex(x2, y2, 0);
	    
	    boolean sign = arc >= 0;
	    final int absArc = Math.abs(arc);
	    int fillArc;    
	    if(sign == true) {
	    	
	    	// A positive sweep emits arc/5 + 1 points counterclockwise. An arc of 90 emits 19
	    	// points from start to start+90, and an arc of 360 wraps back to the start point.
	    	fillArc = absArc / 5;
	    	
			for (int j = 0; j <= fillArc; j++) {
				renderer.color(red, green, blue, alpha);
				renderer.vertex((circleCoords[i + 0] * width2)  + x2, (circleCoords[i + 1] * height2) + y2, 0);
				
				i += 2;
				i %= circleCoords.length;
			}

		} else {
			
			// A negative sweep walks the table backwards, clockwise, wrapping from index 0 to the
			// last pair at 142. fillArc is negative here, so the loop counts down to it.
			fillArc = -absArc / 5;

			for (int j = 0; j >= fillArc; j--) {
				renderer.color(red, green, blue, alpha);
				renderer.vertex((circleCoords[i + 0] * width2) + x2, (circleCoords[i + 1] * height2) + y2, 0);
				
				i -= 2;
				if(i < 0) i = (circleCoords.length - 2);
			}
		}
	    renderer.end();
	}
	public final void drawRoundRect(final float x,
								    final float y,
								    final float width,
								    final float height,
								    final float am_x, 
								    final float am_y)
	{
		Gdx.gl.glEnable(GL_BLEND);
	    renderer.begin(projection, GL_LINE_LOOP);
	
		// The corner centers sit am_x in from the sides and am_y in from the top and bottom; xc,
		// yc is the top-right center in this y-up space.
		final float xc = x + width - am_x;
		final float yc = y + height - am_y;
		// baseStride runs on continuously through all four runs, and the last run reads up to
		// index 143, the end of the table. Each iteration emits two neighbouring points, so
		// interior points appear twice.
		int baseStride = 0;
		
		// Corner arcs use am_x as the radius on both axes
		for (int i = 0; i < 17; i++, baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xc, (circleCoords[baseStride + 1] * am_x) + yc, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xc, (circleCoords[baseStride + 3] * am_x) + yc, 0);
		}
	
		// The second run continues from 85 degrees around the top-left center, and the jump from
		// the last point of the first run forms the top edge.
		float xt = x + am_x;
		for (int i = 17; i < 35; i++,  baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yc, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yc, 0);
		}
		
		// The third run covers about 175 to 265 degrees around the bottom-left center; the jump
		// before it forms the left edge.
		final float yt = y + am_y;
		for (int i = 35; i < 53; i++, baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt, 0);
		}
		
		// The last run covers about 265 to 355 degrees around the bottom-right center, and the
		// loop's closing segment back to the first vertex forms the right edge.
		xt = x + width - am_x;
		for (int i = 53; i < 71; i++, baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt, 0);
		}
		renderer.end();
	}
	public final void drawRect(final float x, 
			 				   final float y,
			 				   final float width,
			 				   final float height)
	{

		// Each edge is drawn as its own line batch, so one rectangle costs four begin/end pairs.
		this.drawLine(x, y, x + width, y);
		this.drawLine(x + width, y, x + width, y + height);
		this.drawLine(x, y + height, x + width, y + height);
		this.drawLine(x, y, x, y + height);
	}
	public final void drawLine(final float x1, 
							   final float y1, 
							   final float x2, 
							   final float y2)
	{		
		Gdx.gl.glEnable(GL_BLEND);
	    renderer.begin(projection, GL_LINES);

        // The renderer takes a color per vertex, so a color call must come before each vertex.
        renderer.color(red, green, blue, alpha);
        renderer.vertex(x1, y1, 0);
        
        renderer.color(red, green, blue, alpha);
        renderer.vertex(x2, y2, 0);

	    renderer.end();
	}
	public final void fillArc(final float x, 
							  final float y, 
							  final float width, 
							  final float height, 
							  final int start, 
							  final int arc)
	{
		Gdx.gl.glEnable(GL_BLEND);
	    // Builds a triangle fan around the center from the same rim points drawArc walks, so an
	    // arc of 360 gives a fully filled ellipse.
	    renderer.begin(projection, GL_TRIANGLE_FAN);
	    
	    final float x2     = x + width / 2f;
	    final float y2 	   = y + height / 2f;
	    final float width2 = width / 2f;
	    final float height2 = height / 2f;
	    
	    int i = (((start / 5) * 2) % circleCoords.length + circleCoords.length) % circleCoords.length;
	    renderer.color(red, green, blue, alpha);
	    renderer.vertex(x2, y2, 0);
	    
	    boolean sign = arc >= 0;
	    final int absArc = Math.abs(arc);
	    int fillArc;
	    if(sign == true) {
	    	
	    	fillArc = absArc / 5;

			for (int j = 0; j <= fillArc; j++) {
				renderer.color(red, green, blue, alpha);
				renderer.vertex((circleCoords[i + 0] * width2) + x2, (circleCoords[i + 1] * height2) + y2, 0);
				i += 2;
				i %= circleCoords.length;
			}

		} else {

			fillArc = -absArc / 5;
			
			for (int j = 0; j >= fillArc; j--) {
				renderer.color(red, green, blue, alpha);
				renderer.vertex((circleCoords[i + 0] * width2) + x2, (circleCoords[i + 1] * height2) + y2, 0);
				i -= 2;
				if(i < 0) i = (circleCoords.length - 2);
			}
		}
		
	    renderer.end();
	}
	public final void fillRoundRect(final float x,
								    final float y,
								    final float width,
								    final float height,
								    final float am_x, 
								    final float am_y)
	{
		Gdx.gl.glEnable(GL_BLEND);
	    // Uses the same vertex path as drawRoundRect, fanned from its first vertex, which covers
	    // the shape as long as the outline is convex.
	    renderer.begin(projection, GL_TRIANGLE_FAN);
	
		final float xc = x + width - am_x;
		final float yc = y + height - am_y;
		int baseStride = 0;
		
		// Corner arcs use am_x as the radius on both axes
		for (int i = 0; i < 17; i++, baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xc, (circleCoords[baseStride + 1] * am_x) + yc, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xc, (circleCoords[baseStride + 3] * am_x) + yc, 0);
		}
	
		float xt = x + am_x;
		for (int i = 17; i < 35; i++,  baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yc, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yc, 0);
		}
		
		final float yt = y + am_y;
		for (int i = 35; i < 53; i++, baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt, 0);
		}
		
		xt = x + width - am_x;
		for (int i = 53; i < 71; i++, baseStride += 2) {
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt, 0);
			
			renderer.color(red, green, blue, alpha);
			renderer.vertex((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt, 0);
		}
		renderer.end();
	}
	public final void fillRect(final float x, 
			 				   final float y,
			 				   final float width,
			 				   final float height)
	{
		Gdx.gl.glEnable(GL_BLEND);
	    // The four corners, given counterclockwise as a fan, form two triangles.
	    renderer.begin(projection, GL_TRIANGLE_FAN);

        renderer.color(red, green, blue, alpha);
        renderer.vertex(x, y, 0);
        
        renderer.color(red, green, blue, alpha);
        renderer.vertex(x + width, y, 0);
        
        renderer.color(red, green, blue, alpha);
        renderer.vertex(x + width, y + height, 0);
        
        renderer.color(red, green, blue, alpha);
        renderer.vertex(x, y + height, 0);
	    
	    renderer.end();
	}
	/**
	 * Raw GL enum values for the primitive types passed to renderer.begin and for the blend
	 * capability passed to glEnable.
	 */
	private static final int GL_LINES = 1;
	private static final int GL_LINE_LOOP = 2;
	private static final int GL_TRIANGLE_FAN = 6;
	private static final int GL_BLEND = 3042;

	/**
	 * The color applied to every vertex. All four parts are 0 until setColor is called.
	 */
	private float red, green, blue, alpha;
	private float[] circleCoords;
	private ImmediateModeRenderer20 renderer;
	/**
	 * A pixel projection with y pointing up, built once from the Gdx.graphics width and height
	 * when the drawer is created.
	 */
	private final Matrix4 projection = new Matrix4().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
}
