/*
 * Displays one message image segment in the full image viewer. It holds a native reference to the
 * segment from setImageSegment until the view leaves the window. A download runs through one
 * ImageDownloadEvent listener, and while that listener sits in mDownloadEvent a download is
 * active. The listener's callbacks store progress, swap in the full image on completion, and drop
 * the listener on error, completion or cancel. setImageSegment must run before any of the
 * overridden getters, since they all read mImageSegment.
 */
package com.velvivex.teampel.mobilemessage;

import android.content.Context;
import android.util.AttributeSet;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFullImageViewer;

public class MobileMessageImageViewer extends TeampelFullImageViewer
{
	/**
	 * Non-null only while a download started by downloadImage is in flight. Every callback path
	 * except onProgress, and cancelDownloadImage, reset it to null, which lets a later
	 * downloadImage start a fresh download.
	 */
	private ImageDownloadEvent mDownloadEvent = null;
	private MobileMessageWrapper.MobileMessageSegment  mImageSegment;

	private class ImageDownloadEvent implements MobileMessageWrapper.IMobileMessageSegmentImageDownloadEvent
	{
		/**
		 * Last values passed to onProgress; getProgressPercent reads mPos and mTotal.
		 */
		public int mPos;
		public int mSpeed;
		public int mTotal;
		@Override
		public void onProgress(String fileName, int total, int pos, int speed)
		{
			mTotal = total;
			mPos = pos;
			mSpeed = speed;
			// While an animation runs the redraw is skipped, but the values above are still stored
			// for the next redraw.
			if (!isRunningInAnimation())
			{
				updateImageProgress();
			}
		}
		@Override
		public void onError(String fileName, int errorNum)
		{
			mDownloadEvent = null;
			onDownloadComplete(false);
		}
		@Override
		public void onComplete(String fileName, String path)
		{
			mDownloadEvent = null;
			// After completion the segment yields the full image, which replaces the thumbnail
			// pointer set in setImageSegment.
			long guiImageNativeID = mImageSegment.getImage();
			setImagePtr(guiImageNativeID);
			onDownloadComplete(true);
		}
		@Override
		public void onCanceled(String fileName)
		{
			mDownloadEvent = null;
			if (!isRunningInAnimation())
			{
				updateImageProgress();
			}
		}
	}
	public MobileMessageImageViewer(Context context)
	{
		super(context);
		setBackgroundColor(context.getResources().getColor(R.color.transparent));
		setFocusableInTouchMode(true);
	}
	public MobileMessageImageViewer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(context.getResources().getColor(R.color.transparent));
	}
	public MobileMessageImageViewer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setBackgroundColor(context.getResources().getColor(R.color.transparent));
	}
	public void setImageSegment(long segNativeID, float centerX, float centerY)
	{
		mImageSegment = new MobileMessageWrapper.MobileMessageSegment(segNativeID);
		// Paired with the release in onDetachedFromWindow.
		mImageSegment.addRef();
		long nativeImagePtr = mImageSegment.getImage();
		setImagePtr(nativeImagePtr);
		setImageInfo(centerX, centerY, mImageSegment.getThumbnailWidth(), mImageSegment.getThumbnailHeight(), false);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// A viewer leaves the window when it is discarded or queued for another segment, so the
		// reference taken in setImageSegment is given back here.
		mImageSegment.release();
	}

	@Override
	public long getThumbnailImagePtr()
	{
		return mImageSegment.getThumbnailImage();
	}
	@Override
	public boolean isDownloadingImage()
	{
		// Reports false when this viewer has no listener registered, whatever the segment's own
		// state.
		return mDownloadEvent == null ? false : mImageSegment.isDownloadingImage();
	}
	@Override
	public void downloadImage()
	{
		if (mDownloadEvent == null)
		{
			mDownloadEvent = new ImageDownloadEvent();
			mImageSegment.downloadImage(mDownloadEvent);
		}
	}
	@Override
	public void cancelDownloadImage()
	{
		if (mDownloadEvent != null)
		{
			mImageSegment.cancelDownloadImage(mDownloadEvent);
			mDownloadEvent = null;
		}
	}
	@Override
	public int getProgressPercent()
	{
		// Float division avoids integer truncation: pos 512 of total 2048 gives 0.25 * 100 = 25. A
		// total of 0 returns 0 instead of dividing by zero.
		return mDownloadEvent.mTotal != 0 ? Math.round(mDownloadEvent.mPos / (float)mDownloadEvent.mTotal * 100) : 0;
	}

}
