package com.velvivex.teampel.filelist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.velvivex.teampel.R;

/**
 * The button of a transfer row: its icon starts, pauses or cancels the transfer, and an arc round
 * the icon shows the percent done. setProgressPercent only stores the percent; callers invalidate.
 */
public class FileTransmitProgress extends ImageButton
{
	private int mPercent = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();

	public FileTransmitProgress(Context context)
	{
		this(context, null);
	}

	public FileTransmitProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3 * density);
		mPaint.setColor(context.getResources().getColor(R.color.filelist_progresscolor));
	}

	/**
	 * Values outside 0..100 are clamped.
	 */
	public void setProgressPercent(int percent)
	{
		mPercent = Math.max(0, Math.min(100, percent));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mPercent > 0)
		{
			float inset = mPaint.getStrokeWidth() / 2;
			float size = Math.min(getWidth(), getHeight()) - 2 * inset;
			float left = (getWidth() - size) / 2;
			float top = (getHeight() - size) / 2;
			mArcRect.set(left, top, left + size, top + size);
			// Clockwise from twelve o'clock.
			canvas.drawArc(mArcRect, -90, 360f * mPercent / 100, false, mPaint);
		}
	}
}
