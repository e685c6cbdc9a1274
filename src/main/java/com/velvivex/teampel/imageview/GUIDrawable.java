package com.velvivex.teampel.imageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a native GUI image. The drawable holds its own reference to the image, released by
 * recylce(). Its intrinsic size is the platform size divided by the density, so a viewer that
 * scales it by the density shows it pixel for pixel.
 */
public class GUIDrawable extends Drawable {
	/**
	 * False tells the view system that the image covers its bounds without transparency.
	 */
	public boolean mHasAlpha = true;

	protected long mNativeGUIImage;
	protected int mFrame = 0;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Takes a reference of its own, so the caller may release its handle afterwards.
	 */
	public GUIDrawable(long nativeGUIImage) {
		mNativeGUIImage = nativeGUIImage;
		if (0 != mNativeGUIImage) {
			GUIImageWrapper.addrefGUIImage(mNativeGUIImage);
		}
	}

	public GUIDrawable(String filePath) {
		mNativeGUIImage = GUIImageWrapper.createGUIImage(filePath);
	}

	public long getNativeGUIImage() {
		return mNativeGUIImage;
	}

	/**
	 * Drops the image reference. The drawable draws nothing afterwards.
	 */
	public void recylce() {
		if (0 != mNativeGUIImage) {
			GUIImageWrapper.releaseGUIImage(mNativeGUIImage);
			mNativeGUIImage = 0;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (0 == mNativeGUIImage) {
			return;
		}
		Bitmap bm = GUIImageWrapper.getPlatformBitmap(mNativeGUIImage, mFrame);
		if (null != bm) {
			// A full-image viewer draws it through its own matrix without setting bounds; it then
			// takes its intrinsic size.
			Rect dst = getBounds();
			if (dst.isEmpty()) {
				dst = new Rect(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
			}
			canvas.drawBitmap(bm, null, dst, mPaint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		if (0 == mNativeGUIImage) {
			return 0;
		}
		return Math.round(GUIImageWrapper.getPlatformWidth(mNativeGUIImage) / GUIImageWrapper.getDensity());
	}

	@Override
	public int getIntrinsicHeight() {
		if (0 == mNativeGUIImage) {
			return 0;
		}
		return Math.round(GUIImageWrapper.getPlatformHeight(mNativeGUIImage) / GUIImageWrapper.getDensity());
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return mHasAlpha ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
	}
}
