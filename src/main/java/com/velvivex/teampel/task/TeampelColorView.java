/*
 * Image view that fills itself with one RGB color, inset by a small margin. SetColor stores the
 * components and invalidates the view to trigger a redraw.
 */
package com.velvivex.teampel.task;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TeampelColorView  extends ImageView
{
	
	public TeampelColorView(Context context)
	{
	    super(context);
	}

	public TeampelColorView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	}

	public TeampelColorView(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	}
	
	void SetColor(int r, int g, int b) 
	{
		m_colorR = r;
		m_colorG = g;
		m_colorB = b;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// The clip insets m_shink (3) pixels on each side, so a 40x40 view paints a 34x34 square.
		// super.onDraw is never called, so no image content is drawn.
		canvas.clipRect(m_shink, m_shink, getWidth() - m_shink, getHeight() - m_shink);
		
		canvas.drawRGB(m_colorR, m_colorG, m_colorB);
	}
	
	private int m_colorR = 0;
	private int m_colorG = 0;
	private int m_colorB = 0;
	private int m_shink = 3;
}
