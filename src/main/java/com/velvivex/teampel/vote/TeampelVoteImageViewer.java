/*
 * Full-screen viewer for the image attached to one vote option. It is started through the static
 * showImageViewer, which keeps at most one viewer in the inherited msImageViewer slot.
 * setImageInfo asks the wrapper for the option's image, which may be a thumbnail or the full
 * picture, and onSetImageInfo sizes it. While attached, the viewer listens for vote file-download
 * events, tracks progress and swaps in the full image when the download finishes. On detach it
 * cancels the download and releases the image.
 */
package com.velvivex.teampel.vote;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velvivex.teampel.TeampelFullImageViewer;
import com.velvivex.teampel.activity.ZeonActivity;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

public class TeampelVoteImageViewer extends TeampelFullImageViewer
		implements
			TeampelVoteWrapper.IVoteEventHandler
{
	private static final String VOPTKEY_ISTHUM = "isthum";
	private static final String VOPTKEY_IMAGE = "img";
	private static final String VINFOKEY_POS = "pos";
	private static final String VINFOKEY_TOTAL = "total";
	private static final String VINFOKEY_ID = "guid";
	private static final String VINFOKEY_MD5 = "fullmd5";
	private static final String VINFOKEY_FIN = "fin";

	private long mVoteInfo = 0;
	private long mImagePtr = 0;
	private int mOptionIndex = 0;
	private int mTotal = 0;
	private int mPos = 0;
	private boolean mIsThumbnail = true;
	private boolean mIsComlete = false;

	public TeampelVoteImageViewer(Context context)
	{
		super(context);
		mHasAlpha = false;
	}

	public TeampelVoteImageViewer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mHasAlpha = false;
	}

	public TeampelVoteImageViewer(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		mHasAlpha = false;
	}

	public static boolean showImageViewer(Context context, long voteInfo,
			int optionIndex, int size)
	{
		// Returns false without showing anything while another viewer is already open.
		if (msImageViewer != null)
			return false;

		msImageViewer = new TeampelVoteImageViewer(context);
		TeampelVoteImageViewer imageViewer = (TeampelVoteImageViewer) msImageViewer;

		imageViewer.setVoteInfo(voteInfo, optionIndex);
		msImageViewer.show(0, 0, size, size);

		return true;
	}

	public void setVoteInfo(long voteInfo, int optionIndex)
	{
		mThumbnailFactor = 1;
		mVoteInfo = voteInfo;
		mOptionIndex = optionIndex;
		mIsComlete = false;
	}

	/**
	 * Centers the image horizontally on the screen, and vertically within height, which falls back
	 * to the screen height when 0. A thumbnail keeps its own size, while a full image is scaled to
	 * fit the screen but never enlarged. For example, a 2000x1000 image on a 1080x1920 screen
	 * clamps the height bound to 1000, and ratio min(0.54, 1) = 0.54 gives 1080x540 placed at top
	 * (1920-540)/2 = 690.
	 */
	@Override
	public void onSetImageInfo(float x, float y, int width, int height)
	{
		float density = GUIImageWrapper.getDensity();
		// default size of 64dp until an image is available
		float w = density * 64.0F;
		float screenWidth = ZeonActivity.mScreenWdith;
		float h = density * 64.0F;
		float screenHeight = ZeonActivity.mScreenHeight;
		if (0 != mImagePtr)
		{
			w = GUIImageWrapper.getPlatformWidth(mImagePtr);
			h = GUIImageWrapper.getPlatformHeight(mImagePtr);
			float ratio = 1;

			if (!mIsThumbnail)
			{
				if (w < screenWidth)
					screenWidth = w;
				if (h < screenHeight)
					screenHeight = h;

				float ratioW = screenWidth / w;
				float ratioH = screenHeight / h;

				ratio = (ratioW < ratioH) ? ratioW : ratioH;
			}

			w *= ratio;
			h *= ratio;
		}

		if (height == 0)
			height = ZeonActivity.mScreenHeight;

		float left = (ZeonActivity.mScreenWdith - w) / 2;
		float top = (height - h) / 2;
		mImageRectInit.set(left, top, left + w, top + h);
	}

	/**
	 * The single pointer is reported either as the full image or as the thumbnail, never both,
	 * according to mIsThumbnail.
	 */
	@Override
	public long getImagePtr()
	{
		return mIsThumbnail ? 0 : mImagePtr;
	}

	@Override
	public long getThumbnailImagePtr()
	{
		return mIsThumbnail ? mImagePtr : 0;
	}

	@Override
	protected void setImageInfo(float x, float y, int width, int height,
			boolean animate)
	{
		float density = GUIImageWrapper.getDensity();
		JniParameter info = TeampelVoteWrapper.getOptionImage(mVoteInfo,
				mOptionIndex, (int) (10000 * density));

		mIsThumbnail = 1 == info.getIntValue(VOPTKEY_ISTHUM);
		mImagePtr = info.getLongValue(VOPTKEY_IMAGE);

		// A thumbnail is laid out here directly, with a fresh rect and progress shown; a full
		// image goes through the base class path.
		if (mIsThumbnail)
		{
			mImageRectInit = new RectF();
			onSetImageInfo(x, y, width, height);
			updateImageDrawable();
			setAnimateIn(animate);
			updateImageProgress();
		}
		else
		{
			super.setImageInfo(x, y, width, height, animate);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		TeampelVoteWrapper.registerVoteEventHandler(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		TeampelVoteWrapper.cancelDownloadFile(mVoteInfo, mOptionIndex);
		TeampelVoteWrapper.unregisterVoteEventHandler(this);

		// The pointer came from getOptionImage and is released here, together with the cancelled
		// download and the removed handler.
		if (mImagePtr > 0)
			GUIImageWrapper.releaseGUIImage(mImagePtr);

		super.onDetachedFromWindow();
	}

	@Override
	public void onViewRemove()
	{
		super.onViewRemove();
		resetImageViewer();
	}

	@Override
	public void downloadImage()
	{
		TeampelVoteWrapper.downloadFile(mVoteInfo, mOptionIndex);
	}

	@Override
	public boolean isDownloadingImage()
	{
		// Once the final download event has arrived, the wrapper is no longer asked.
		return mIsComlete
				? false
				: TeampelVoteWrapper.isDownloading(mVoteInfo, mOptionIndex);
	}

	@Override
	public int getProgressPercent()
	{
		int progress = 0;
		// For example, 30 of 120 gives 25; with no total yet the result is 0.
		if (mTotal != 0)
			progress = Math.round((float) mPos / (float) mTotal * 100);
		return progress;
	}

	@Override
	public void onVoteListChanged(int code)
	{
		// Do nothing
	}

	@Override
	public void onVoteOptionsChanged(boolean updateList)
	{
		// Do nothing...
	}

	@Override
	public void onVoteOpResponse(int op, JniParameter para, int res)
	{
		// Do nothing
	}

	@Override
	public void onVoteFileDownload(JniParameter para, int res)
	{
		boolean hasimage = false;

		// Only events whose guid and md5 match this option's file are handled.
		if (TeampelVoteWrapper.isMyFile(mVoteInfo, mOptionIndex,
				para.getStringValue(VINFOKEY_ID),
				para.getStringValue(VINFOKEY_MD5)))
		{
			int fin = para.getIntValue(VINFOKEY_FIN);

			if (1 == fin)
			{
				if (res == 0)
				{
					JniParameter info = TeampelVoteWrapper.getOptionImage(
							mVoteInfo, mOptionIndex,
							(int) (10000.0F
									* GUIImageWrapper.getDensity()));

					// After a successful final event the image is re-read. The old pointer is
					// released only when a different one replaced it, and pos is set to total so
					// progress reads 100.
					long oldImagePtr = mImagePtr;
					mIsThumbnail = 1 == info.getIntValue(VOPTKEY_ISTHUM);
					mImagePtr = info.getLongValue(VOPTKEY_IMAGE);
					if (oldImagePtr > 0 && oldImagePtr != mImagePtr)
						GUIImageWrapper.releaseGUIImage(oldImagePtr);
					mPos = mTotal;

					hasimage = true;
				}

				// Completion is marked even on failure, with hasimage left false.
				mIsComlete = true;
				onDownloadComplete(hasimage);
			}
			else
			{
				mTotal = para.getIntValue(VINFOKEY_TOTAL);
				mPos = para.getIntValue(VINFOKEY_POS);
				updateImageProgress();
			}
		}
	}
}
