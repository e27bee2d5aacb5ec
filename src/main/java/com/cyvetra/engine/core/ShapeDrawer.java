package com.cyvetra.engine.core;

import com.badlogic.gdx.graphics.glutils.e;

public final class ShapeDrawer 
{
	public ShapeDrawer()
	{
		renderer = new e();
		
		final int half = 36;
		// Unit circle points every 5 degrees, stored as x, y pairs
		circleCoords = new float[2 * (2 * (half))];
		float degree = 0;
		float x, y;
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
		com.badlogic.gdx.g.f.glEnable(GL_BLEND);
	    renderer.a(GL_LINE_LOOP);
	    
	    
	    final float x2     = x + width / 2f;
	    final float y2 	   = y + height / 2f;
	    final float width2 = width / 2f;
	    final float height2 = height / 2f;
	    
	    int i = (start / 5) * 2;
	    renderer.a(red, green, blue, alpha);
	    renderer.a(x2, y2);
	    
	    boolean sign = arc >= 0;
	    final int absArc = Math.abs(arc);
	    int fillArc;    
	    if(sign == true) {
	    	
	    	fillArc = absArc / 5;
	    	
			for (int j = 0; j <= fillArc; j++) {
				renderer.a(red, green, blue, alpha);
				renderer.a((circleCoords[i + 0] * width2)  + x2, (circleCoords[i + 1] * height2) + y2);
				
				i += 2;
				i %= circleCoords.length;
			}

		} else {
			
			fillArc = -absArc / 5;

			for (int j = 0; j >= fillArc; j--) {
				renderer.a(red, green, blue, alpha);
				renderer.a((circleCoords[i + 0] * width2) + x2, (circleCoords[i + 1] * height2) + y2);
				
				i -= 2;
				if(i < 0) i = (circleCoords.length - 2);
			}
		}
	    renderer.a();
	}
	public final void drawRoundRect(final float x,
								    final float y,
								    final float width,
								    final float height,
								    final float am_x, 
								    final float am_y)
	{
		com.badlogic.gdx.g.f.glEnable(GL_BLEND);
	    renderer.a(GL_LINE_LOOP);
	
		final float xc = x + width - am_x;
		final float yc = y + height - am_y;
		int baseStride = 0;
		
		// Corner arcs use am_x as the radius on both axes
		for (int i = 0; i < 17; i++, baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xc, (circleCoords[baseStride + 1] * am_x) + yc);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xc, (circleCoords[baseStride + 3] * am_x) + yc);
		}
	
		float xt = x + am_x;
		for (int i = 17; i < 35; i++,  baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yc);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yc);
		}
		
		final float yt = y + am_y;
		for (int i = 35; i < 53; i++, baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt);
		}
		
		xt = x + width - am_x;
		for (int i = 53; i < 71; i++, baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt);
		}
		renderer.a();
	}
	public final void drawRect(final float x, 
			 				   final float y,
			 				   final float width,
			 				   final float height)
	{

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
		com.badlogic.gdx.g.f.glEnable(GL_BLEND);
	    renderer.a(GL_LINES);

        renderer.a(red, green, blue, alpha);
        renderer.a(x1, y1);
        
        renderer.a(red, green, blue, alpha);
        renderer.a(x2, y2);

	    renderer.a();
	}
	public final void fillArc(final float x, 
							  final float y, 
							  final float width, 
							  final float height, 
							  final int start, 
							  final int arc)
	{
		com.badlogic.gdx.g.f.glEnable(GL_BLEND);
	    renderer.a(GL_TRIANGLE_FAN);
	    
	    final float x2     = x + width / 2f;
	    final float y2 	   = y + height / 2f;
	    final float width2 = width / 2f;
	    final float height2 = height / 2f;
	    
	    int i = (start / 5) * 2;
	    renderer.a(red, green, blue, alpha);
	    renderer.a(x2, y2);
	    
	    boolean sign = arc >= 0;
	    final int absArc = Math.abs(arc);
	    int fillArc;
	    if(sign == true) {
	    	
	    	fillArc = absArc / 5;

			for (int j = 0; j <= fillArc; j++) {
				renderer.a(red, green, blue, alpha);
				renderer.a((circleCoords[i + 0] * width2) + x2, (circleCoords[i + 1] * height2) + y2);
				i += 2;
				i %= circleCoords.length;
			}

		} else {

			fillArc = -absArc / 5;
			
			for (int j = 0; j >= fillArc; j--) {
				renderer.a(red, green, blue, alpha);
				renderer.a((circleCoords[i + 0] * width2) + x2, (circleCoords[i + 1] * height2) + y2);
				i -= 2;
				if(i < 0) i = (circleCoords.length - 2);
			}
		}
		
	    renderer.a();
	}
	public final void fillRoundRect(final float x,
								    final float y,
								    final float width,
								    final float height,
								    final float am_x, 
								    final float am_y)
	{
		com.badlogic.gdx.g.f.glEnable(GL_BLEND);
	    renderer.a(GL_TRIANGLE_FAN);
	
		final float xc = x + width - am_x;
		final float yc = y + height - am_y;
		int baseStride = 0;
		
		// Corner arcs use am_x as the radius on both axes
		for (int i = 0; i < 17; i++, baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xc, (circleCoords[baseStride + 1] * am_x) + yc);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xc, (circleCoords[baseStride + 3] * am_x) + yc);
		}
	
		float xt = x + am_x;
		for (int i = 17; i < 35; i++,  baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yc);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yc);
		}
		
		final float yt = y + am_y;
		for (int i = 35; i < 53; i++, baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt);
		}
		
		xt = x + width - am_x;
		for (int i = 53; i < 71; i++, baseStride += 2) {
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 0] * am_x) + xt, (circleCoords[baseStride + 1] * am_x) + yt);
			
			renderer.a(red, green, blue, alpha);
			renderer.a((circleCoords[baseStride + 2] * am_x) + xt, (circleCoords[baseStride + 3] * am_x) + yt);
		}
		renderer.a();
	}
	public final void fillRect(final float x, 
			 				   final float y,
			 				   final float width,
			 				   final float height)
	{
		com.badlogic.gdx.g.f.glEnable(GL_BLEND);
	    renderer.a(GL_TRIANGLE_FAN);

        renderer.a(red, green, blue, alpha);
        renderer.a(x, y);
        
        renderer.a(red, green, blue, alpha);
        renderer.a(x + width, y);
        
        renderer.a(red, green, blue, alpha);
        renderer.a(x + width, y + height);
        
        renderer.a(red, green, blue, alpha);
        renderer.a(x, y + height);
	    
	    renderer.a();
	}
	private static final int GL_LINES = 1;
	private static final int GL_LINE_LOOP = 2;
	private static final int GL_TRIANGLE_FAN = 6;
	private static final int GL_BLEND = 3042;

	private float red, green, blue, alpha;
	private float[] circleCoords;
	private e renderer;
}
