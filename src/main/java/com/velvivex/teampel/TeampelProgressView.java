/*
 * Draws a blue 6px circular arc over the filedownloading image, sized by a percentage set through
 * setProgressPercent. onDraw clamps the value to 100 and draws only above 0, sweeping clockwise
 * from the top. setProgressPercent only stores the value, so callers must invalidate to redraw.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TeampelProgressView extends ImageView {	
	private int mPercent = 0;
	private Bitmap mBmp=null;
	private Paint mBmpPaint = null;
	private RectF mRectF = null;
	private final Rect mSrc = new Rect();
	
	public TeampelProgressView(Context context) {
		super(context);
		init(context);
	}
	
	public TeampelProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TeampelProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		
		mRectF = new RectF();
		
		mBmpPaint = new Paint();  
		mBmpPaint.setAntiAlias(true);  
		mBmpPaint.setStyle(Paint.Style.STROKE);  
		mBmpPaint.setStrokeWidth(6f);  
		mBmpPaint.setColor(Color.BLUE);  

		setImageResource( R.drawable.filedownloading);
		mBmp= BitmapFactory.decodeResource(getContext().getResources(),R.drawable.filedownloading);
		
		mSrc.left=0;
		mSrc.top=0;
		mSrc.right=mBmp.getWidth();
		mSrc.bottom=mBmp.getHeight();
	}
	
	public void setProgressPercent(int percent){
		mPercent = percent;
	}
	
	protected void DrawRight(Canvas canvas, int cx, int cy, int w, int h){
		// The radius is half the width minus half the stroke, so the 6px stroke stays inside the
		// view: w=100 gives r=47, and the stroke spans 44 to 50 from the centre.
		int r = (w/2) - (int)(6.0f / 2);
	
		// 3.6 degrees per percent, so 25 sweeps 90 degrees and 100 a full circle.
		float sweepAngle = 3.6f * mPercent;
		
		canvas.save();  	    
		mRectF.set(cx - r, cy - r, cx + r, cy + r ); 
		//横坐标正方形方向为0度，顺时针增加
		canvas.drawArc(mRectF, 270, sweepAngle, false, mBmpPaint);
		canvas.restore();
	
	
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Values above 100 are stored back as 100; zero and negative values draw no arc.
		if (mPercent>100){
			mPercent=100;
		}
		if (mPercent>0){
	         final int w=getWidth();
	         final int h=getHeight();  
	         
	         //圆心坐标
   			int cx = w/2;
			int cy = h/2;
	        DrawRight(canvas,cx,cy,w,h); // 绘制外圆 
		}
		
		
	}
}
