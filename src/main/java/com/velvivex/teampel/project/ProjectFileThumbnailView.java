/*
 * ImageView that shows a project file thumbnail from either a resource or a native GUI image
 * handle, and draws a light grey one-pixel border, inset by one pixel, on top of the image. For
 * native images it switches to matrix scaling and recomputes the image matrix both when the image
 * is set and whenever the view size changes, centring the image and scaling it about the view
 * centre.
 */
package com.velvivex.teampel.project;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvivex.teampel.imageview.GUIDrawable;

public class ProjectFileThumbnailView extends ImageView {

	private final static int THUMBNAIL_SIZE = 160;

	private Drawable mImage;
	private Paint	mPaint;
	public ProjectFileThumbnailView(Context context)
	{
		super(context);
		initialize();
	}

	public ProjectFileThumbnailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public ProjectFileThumbnailView(Context context, AttributeSet attrs,int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize()
	{
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(Color.rgb(232, 232, 232));
	}

	private void UpdateImageMatrix(Drawable d)
	{
		// getWidth() and THUMBNAIL_SIZE are both ints, so the quotient is taken before conversion
		// to float: a width of 320 gives 2.0, and a width of 240 gives 1.0.
		float scaleRate = getWidth() / THUMBNAIL_SIZE;
		// Half the spare space, rounded: a 200-pixel-wide view and a 160-pixel drawable give
		// (200-160)*0.5+0.5 = 20.5, so an offset of 20.
		int offsetX = (int)((getWidth() - d.getIntrinsicWidth()) * 0.5f + 0.5f);
		int offsetY = (int)((getHeight() - d.getIntrinsicHeight()) * 0.5f + 0.5f);

		Matrix mMatrix = new Matrix();
		mMatrix.setTranslate(offsetX, offsetY);
		Matrix mMatrix2 = new Matrix();
		mMatrix2.setScale(scaleRate, scaleRate, getWidth()/2, getHeight()/2);

		// The translation is applied first, then the scale about the view centre.
		mMatrix.postConcat(mMatrix2);

		setImageMatrix(mMatrix);
	}

	@Override
	public void setImageResource(int id)
	{
		Drawable d;
		try
		{
			d = getResources().getDrawable(id);
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		super.setImageDrawable(d);
		mImage = d;
		setScaleType(ScaleType.CENTER);

		if(getScaleType() == ScaleType.MATRIX && getWidth() > 0)
		{
			UpdateImageMatrix(mImage);
		}
	}

	public void setGUIImage(long nativeGUIImage)
	{
		Drawable d = new GUIDrawable(nativeGUIImage);
		setImageDrawable(d);
		mImage = d;
		setScaleType(ScaleType.MATRIX);

		if(getScaleType() == ScaleType.MATRIX && getWidth() > 0)
		{
			UpdateImageMatrix(mImage);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if(getScaleType() == ScaleType.MATRIX)
		{
			UpdateImageMatrix(mImage);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int saveCount = canvas.getSaveCount();
		canvas.save();

		canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, mPaint);

		canvas.restoreToCount(saveCount);
	}

}
