/*
 * Full-screen image viewer that covers the activity content, draws one native image (still or
 * animated) or a loading/failed placeholder, and lets the user pan, pinch and double-tap to zoom.
 * A single shared instance is created through getImageViewer, placed by show, and animated from
 * the tapped rectangle to a centred, fitted rectangle once the view has a size. All drawing goes
 * through mImageRectSrc (image coordinates) and mImageRectCur (screen coordinates), which
 * updateRects rebuilds whenever either is cleared. A single tap animates back to the start
 * rectangle, then either hands off to the owning multi-image viewer or removes itself and releases
 * the native image.
 */
package com.velvivex.teampel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.imageview.GUIDrawable;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.GifDrawable;
import com.velvivex.teampel.imageview.ImageViewTimer;

public class TeampelFullImageViewer extends FrameLayout implements ImageViewTimer.IOnTimer {

	/**
	 * Shared instance: created lazily by getImageViewer, cleared by hideImageViewer (which also
	 * hides it) or resetImageViewer (which does not); isShowing only tests whether it is set.
	 */
	protected static TeampelFullImageViewer msImageViewer;

	public static void hideImageViewer(boolean isAnimate) {
		if (null != msImageViewer) {
			msImageViewer.hide(isAnimate);
			msImageViewer = null;
		}
	}

	public static void resetImageViewer() {
		if (null != msImageViewer) {
			msImageViewer = null;
		}
	}

	public static boolean isShowing() {
		return (null != msImageViewer);
	}

	public static TeampelFullImageViewer getImageViewer(Context context) {
		if (null == msImageViewer) {
			msImageViewer = new TeampelFullImageViewer(context);
		}
		return msImageViewer;
	}

	/**
	 * Alpha flags copied into each still or GIF drawable that updateImageDrawable builds.
	 */
	protected boolean mHasAlpha = true;
	protected boolean mGifHasAlpha = false;
	private long mNativeImagePtr;
	/**
	 * Placeholder scale divisor: with no native image the source rectangle is the start rectangle
	 * times this, so the placeholder is drawn at half its start size.
	 */
	protected int mThumbnailFactor = 2;
	private TeampelFullImagesViewer mImagesViewer;

	public void setImagesViewer(TeampelFullImagesViewer value) {
		mImagesViewer = value;
	}

	private GUIDrawable mImageDrawable;
	private Drawable mDrawable;

	protected RectF mImageRectSrc;
	protected RectF mImageRectCur;
	protected RectF mImageRectInit;
	protected RectF mImageRectFini;

	protected boolean mIsAnimateIn = false;

	private boolean mIsDownloadFailed;

	private FullImagesChangedListener mImagesChangedListener;

	protected ObjectAnimator mInAnimator;
	protected ObjectAnimator mOutAnimator;
	private MyAnimatorListener mAnimatorListener = new MyAnimatorListener();

	/**
	 * Needs the context to be a ZRealActivity whose top fake activity is a TeampelFakeActivity, or
	 * the casts throw. The in-animation starts later, in onSizeChanged, once the added view has a
	 * non-zero size.
	 */
	public void show(float x, float y, int width, int height) {
		final ZRealActivity activity = (ZRealActivity) getContext();
		final TeampelFakeActivity fakeActivity = (TeampelFakeActivity) activity
				.getTopFakeActivity();
		fakeActivity.hideSoftInput();
		{
			setImageInfo(x, y, width, height, true);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			activity.addContentView(this, lp);
			requestFocus();
		}
	}

	/**
	 * The owning multi-image viewer is told before the animation starts and again when it ends;
	 * without an owner the view removes itself instead.
	 */
	public void hide(boolean isAnimate) {
		if (null != mImagesViewer) {
			mImagesViewer.onImageViewerWillHide(this, isAnimate);
		}

		if (isAnimate) {
			animateOut();
		} else {
			if (null != mImagesViewer) {
				mImagesViewer.onImageViewerDidHide(this);
			} else {
				onViewRemove();
			}
		}
	}

	/**
	 * Clears both rectangles so updateRects builds them again; if the view has no size yet they
	 * stay null until onSizeChanged.
	 */
	public void setAnimateIn(boolean isAnimateIn) {
		mIsAnimateIn = isAnimateIn;

		mImageRectSrc = null;
		mImageRectCur = null;
		updateRects();
	}

	/**
	 * Fits the native image's aspect ratio inside the given box, keeping the top-left corner.
	 * Example: box 100x100, image 400x200 gives s = min(0.25, 0.5) = 0.25, so the rectangle
	 * becomes 100x50.
	 */
	public void onSetImageInfo(float left, float top, int width, int height) {
		this.mImageRectInit = new RectF();
		this.mImageRectInit.set(left, top, left + width, top + height);

		if (0 != mNativeImagePtr) {
			final float w = GUIImageWrapper.getPlatformWidth(mNativeImagePtr);
			final float h = GUIImageWrapper.getPlatformHeight(mNativeImagePtr);
			final float s = Math.min(mImageRectInit.width() / w,
					mImageRectInit.height() / h);
			mImageRectInit.right = left + s * w;
			mImageRectInit.bottom = top + s * h;
		}
	}

	public void setImageByPath(String filePath) {
		mNativeImagePtr = GUIImageWrapper.createGUIImage(filePath);
	}

	private boolean mNeedResetImageViewer = false;

	public void setNeedResetImageViewer(boolean needResetImageViewer) {
		this.mNeedResetImageViewer = needResetImageViewer;
	}

	/**
	 * Takes a reference on the native image; the pointer is released once in onViewRemove or
	 * onDetachedFromWindow, whichever runs first, because both reset it to 0.
	 */
	public void setImagePtr(long nativeImagePtr) {
		mNativeImagePtr = nativeImagePtr;
		if (0 != mNativeImagePtr) {
			JavaNativeWrapper.NativeInterfaceAddRef(mNativeImagePtr);
		}
	}

	/**
	 * Ends a hide when no multi-image viewer owns this view: detach, release the native image, and
	 * clear the shared instance only if asked to.
	 */
	public void onViewRemove() {

		final ViewGroup parent = (ViewGroup) getParent();
		if (null != parent) {
			parent.removeView(this);
		}
		if (0 != mNativeImagePtr) {
			GUIImageWrapper.releaseGUIImage(mNativeImagePtr);
			mNativeImagePtr = 0;
		}
		if (mNeedResetImageViewer) {
			resetImageViewer();
		}
	}

	public long getImagePtr() {
		return mNativeImagePtr;
	}

	/**
	 * The methods from here to getProgressPercent return no thumbnail, never download, and report
	 * 0 progress, so in this class a missing image always falls back to the placeholder drawable.
	 */
	public long getThumbnailImagePtr() {
		return 0;
	}

	public void downloadImage() {

	}

	public boolean isDownloadingImage() {
		return false;
	}

	public void cancelDownloadImage() {

	}

	public int getProgressPercent() {
		return 0;
	}

	/**
	 * A null animator counts as running, because animateIn is only created once the view has a
	 * size; until then a requested in-animation is treated as pending.
	 */
	protected boolean isRunningInAnimation() {
		return mIsAnimateIn
				&& (null == mInAnimator || mInAnimator.isRunning() == true);
	}

	/**
	 * For a placeholder, the passed size is swapped for the drawable's intrinsic size around the
	 * same centre. Example: box at (10,20) sized 100x60 has centre (60,50); a 48x48 drawable gives
	 * left 36, top 26.
	 */
	protected void setImageInfo(float left, float top, int width, int height,
			boolean isAnimateIn) {
		updateImageDrawable();

		if (null != mDrawable) {
			final float cx = left + width * 0.5f;
			final float cy = top + height * 0.5f;
			width = mDrawable.getIntrinsicWidth();
			height = mDrawable.getIntrinsicHeight();
			left = cx - width * 0.5f;
			top = cy - height * 0.5f;
		}

		this.mImageRectInit = new RectF();
		onSetImageInfo(left, top, width, height);
		setAnimateIn(isAnimateIn);

		updateImageProgress();
	}

	/**
	 * On success during the in-animation nothing is rebuilt here; the animation-end listener sees
	 * that the drawable's native pointer differs from getImagePtr and rebuilds then.
	 */
	protected void onDownloadComplete(boolean succeeded) {
		this.mIsDownloadFailed = !succeeded;

		if (succeeded) {
			if (isRunningInAnimation() == false) {
				updateImageDrawable();

				this.mImageRectSrc = null;
				this.mImageRectCur = null;
				updateRects();

				invalidate();

				updateImageProgress();
			}
		} else {
			// The failed-image placeholder only replaces the current drawable when there is no
			// thumbnail to keep showing.
			if (0 == getThumbnailImagePtr()) {
				updateImageDrawable();

				invalidate();
			}

			updateImageProgress();
			Toast.makeText(getContext(), R.string.chat_image_download_failed,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks the full image first, then the thumbnail, then the failed or loading placeholder. The
	 * old drawable is recycled under the same lock that onTimer holds, so the timer never advances
	 * a recycled GIF.
	 */
	protected void updateImageDrawable() {
		synchronized (this) {
			if (null != mImageDrawable) {
				mImageDrawable.recylce();
				mImageDrawable = null;
			}
		}
		mDrawable = null;
		long guiImageNativeID = getImagePtr();
		if (0 != guiImageNativeID) {
			if (GUIImageWrapper.isGif(guiImageNativeID)) {
				final GifDrawable gif = new GifDrawable(guiImageNativeID);
				gif.mHasAlpha = mGifHasAlpha;
				mImageDrawable = gif;
				gif.start();
				// GIF frames are advanced by the shared timer calling onTimer at the GIF's
				// duration.
				ImageViewTimer.sharedTimer().addObject(this,
						(long) gif.getDuration());
			} else {
				mImageDrawable = new GUIDrawable(guiImageNativeID);
				mImageDrawable.mHasAlpha = mHasAlpha;
			}
		} else {
			guiImageNativeID = getThumbnailImagePtr();
			if (0 != guiImageNativeID) {
				if (GUIImageWrapper.isGif(guiImageNativeID)) {
					final GifDrawable gif = new GifDrawable(guiImageNativeID);
					gif.mHasAlpha = mGifHasAlpha;
					mImageDrawable = gif;
					gif.start();
					ImageViewTimer.sharedTimer().addObject(this,
							(long) gif.getDuration());
				} else {
					mImageDrawable = new GUIDrawable(guiImageNativeID);
					mImageDrawable.mHasAlpha = mHasAlpha;
				}
			} else {
				if (mIsDownloadFailed) {
					mDrawable = getContext().getResources().getDrawable(
							R.drawable.msg_img_fail);
				} else {
					mDrawable = getContext().getResources().getDrawable(
							R.drawable.msg_img_loading);
				}
				if (null != mDrawable) {
					// Placeholder bounds start at 0,0 so the drawable sits in source coordinates,
					// like the native image, and getImageMatrix can place both the same way.
					mDrawable.setLevel(0);
					mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
							mDrawable.getIntrinsicHeight());
				}
			}
		}
	}

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureListener mGestureListener = new GestureListener();
	private boolean mGestureHandled;
	private boolean mScaling;
	private boolean mScrolled;

	/**
	 * Both detectors share one listener; long press is disabled, so holding a finger still never
	 * fires a gesture.
	 */
	protected void setGestureEnabled(boolean toEnable) {
		if (toEnable) {
			if (null == mScaleGestureDetector) {
				mScaleGestureDetector = new ScaleGestureDetector(getContext(),
						mGestureListener);
			}
			if (null == mGestureDetector) {
				mGestureDetector = new GestureDetector(getContext(),
						mGestureListener);
				mGestureDetector.setIsLongpressEnabled(false);
			}
		} else {
			mScaleGestureDetector = null;
			mGestureDetector = null;
		}
	}

	/**
	 * ObjectAnimator finds setInAnimatorFraction by the property name, so the name and setter must
	 * stay in step.
	 */
	private void animateIn() {
		final PropertyValuesHolder pvhIF = PropertyValuesHolder.ofFloat(
				"inAnimatorFraction", 0, 1);
		mInAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvhIF);
		mInAnimator.addListener(mAnimatorListener);
		mInAnimator.setDuration(500);
		mInAnimator.start();
	}

	private void animateOut() {
		final PropertyValuesHolder pvhOF = PropertyValuesHolder.ofFloat(
				"outAnimatorFraction", 0, 1);
		mOutAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvhOF);
		mOutAnimator.addListener(mAnimatorListener);
		mOutAnimator.setDuration(500);
		mOutAnimator.start();
	}

	/**
	 * Rebuilds the current rectangle from the start rectangle every frame, then grows it toward
	 * the fitted scale and moves its centre toward the view centre while the background fades in.
	 * Example: start width 100 over a 400-wide source gives s1 = 0.25; with a fitted s2 = 0.5, the
	 * factor is 1.5 at fraction 0.5 and 2 at 1, ending 200 wide. When s1 is at least s2 only the
	 * move happens.
	 */
	protected void setInAnimatorFraction(float fraction) {
		final Matrix mtx = new Matrix();

		final float s2 = calcMinScaleFactor();
		final float s1 = calcScaleFactor(mImageRectInit);

		this.mImageRectCur.set(
				mImageRectInit.centerX() - mImageRectInit.width() / 2f,
				mImageRectInit.centerY() - mImageRectInit.height() / 2f,
				mImageRectInit.centerX() + mImageRectInit.width() / 2f,
				mImageRectInit.centerY() + mImageRectInit.height() / 2f);

		if (s1 < s2) {
			final float s = 1f + (s2 / s1 - 1f) * fraction;
			mtx.setScale(s, s, this.mImageRectCur.centerX(),
					this.mImageRectCur.centerY());
		}

		final float xx = (getWidth() / 2 - this.mImageRectCur.centerX())
				* fraction;
		final float yy = (getHeight() / 2 - this.mImageRectCur.centerY())
				* fraction;
		mtx.postTranslate(xx, yy);

		mtx.mapRect(this.mImageRectCur);

		final int ra = Math.round(255 * fraction);
		final int color = Color.argb(ra, 0, 0, 0);
		setBackgroundColor(color);

		invalidate();
	}

	/**
	 * Shrinks from the scale of mImageRectFini back to the start scale and moves toward the start
	 * centre while the background fades out; mImageRectFini is taken from mImageRectCur on the
	 * first frame.
	 */
	protected void setOutAnimatorFraction(float fraction) {
		if (null == mImageRectFini) {
			mImageRectFini = this.mImageRectCur;
		}
		final Matrix mtx = new Matrix();

		final float s2 = calcScaleFactor(mImageRectFini);
		final float s1 = calcScaleFactor(mImageRectInit);

		// Only scales when the image is larger than its start size; the factor reaches s1/s2 at
		// fraction 1.
		if (s1 < s2) {
			final float s = 1f + (s1 / s2 - 1f) * fraction;
			mtx.setScale(s, s, mImageRectFini.centerX(), mImageRectFini.centerY());
		}

		final float xx = (mImageRectInit.centerX() - mImageRectFini.centerX()) * fraction;
		final float yy = (mImageRectInit.centerY() - mImageRectFini.centerY()) * fraction;
		mtx.postTranslate(xx, yy);

		mtx.mapRect(this.mImageRectCur, mImageRectFini);

		final int ra = Math.round(255 * (1 - fraction));
		final int color = Color.argb(ra, 0, 0, 0);
		setBackgroundColor(color);
	}

	private TeampelProgressViewEx mProgressView;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (null != mImageDrawable || null != mDrawable) {
			// The canvas is saved and restored so the image transform does not leak into child
			// views such as the progress view.
			final Matrix mtx = getImageMatrix();
			canvas.save();
			canvas.concat(mtx);
			if (null != mImageDrawable) {
				mImageDrawable.draw(canvas);
			} else {
				mDrawable.draw(canvas);
			}
			canvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Rectangles depend on the view size, so any size change rebuilds them.
		this.mImageRectSrc = null;
		this.mImageRectCur = null;
		if (0 != w && 0 != h) {
			updateRects();
			if (mIsAnimateIn) {
				// A running in-animation is restarted without its listener so its cancel callback
				// does nothing; an animator that has already finished is left alone.
				if (null == mInAnimator) {
					animateIn();
				} else if (mInAnimator.isRunning()) {
					mInAnimator.removeListener(mAnimatorListener);
					mInAnimator.cancel();
					animateIn();
				}
			} else if (null != mImagesViewer
					&& mImagesViewer.getCurrentImageViewer() == this) {
				// Only the page the multi-image viewer currently shows starts a download when it
				// has no image.
				long guiImage = getImagePtr();
				if (0 == guiImage) {
					downloadImage();
					updateImageProgress();
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On each new gesture the parent is stopped from stealing the stream, and per-gesture
		// flags reset.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
			mScrolled = mGestureHandled = false;
		}
		boolean isHandled = false;
		// While either animation runs all touches are swallowed so gestures cannot move the
		// rectangles being animated.
		if ((null != mInAnimator && mInAnimator.isRunning())
				|| (null != mOutAnimator && mOutAnimator.isRunning())) {
			isHandled = true;
		} else {
			if (null != mScaleGestureDetector) {
				mScaleGestureDetector.onTouchEvent(event);
			}

			if (mScaling) {
				mGestureHandled = true;
			} else if (null != mGestureDetector) {
				if (mGestureDetector.onTouchEvent(event)) {
					mGestureHandled = true;
				} else if (mScrolled == false) {
					isHandled = true;
				}
			}

			if (mGestureHandled) {
				isHandled = true;
			}
		}

		if (isHandled == false) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}

		// Always true, so this view keeps receiving the rest of the event stream even when the
		// parent takes over.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Cleared so that onSizeChanged starts a fresh in-animation after a new attach.
		mInAnimator = null;

		setGestureEnabled(true);

		if (null != mImagesViewer) {
			mImagesChangedListener = new FullImagesChangedListener();
			mImagesViewer.addChangedListener(mImagesChangedListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {

		// Cancels any download, stops and recycles the drawable, then releases the native image so
		// nothing stays tied to a detached view.
		if (isDownloadingImage()) {
			cancelDownloadImage();
		}

		this.recycle();
		if (0 != mNativeImagePtr) {
			GUIImageWrapper.releaseGUIImage(mNativeImagePtr);
			mNativeImagePtr = 0;
		}
		super.onDetachedFromWindow();

		if (null != mImagesViewer) {
			mImagesViewer
					.removeChangedListener(this.mImagesChangedListener);
			mImagesChangedListener = null;
		}
	}

	@Override
	public synchronized void onTimer(long thisTime, long until) {
		if (null != mImageDrawable
				&& mImageDrawable instanceof GifDrawable == true) {
			final GifDrawable gif = (GifDrawable) mImageDrawable;
			gif.run();
			postInvalidate();
		}
	}

	/**
	 * preScale applies first, so drawable coordinates are multiplied by the platform density
	 * before the source rectangle is stretched to fill the current one.
	 */
	private Matrix getImageMatrix() {
		Matrix mtx = new Matrix();
		mtx.setRectToRect(mImageRectSrc, mImageRectCur, Matrix.ScaleToFit.FILL);
		mtx.preScale(GUIImageWrapper.getDensity(),
				GUIImageWrapper.getDensity());
		return mtx;
	}

	/**
	 * Fills only the rectangles that are null, and only once the view has a size. During an
	 * in-animation the thumbnail is ignored and the current rectangle keeps the start position, so
	 * the animation begins from where the user tapped.
	 */
	protected void updateRects() {
		if (null == mImageRectSrc || null == mImageRectCur) {
			final float w = getWidth();
			final float h = getHeight();
			if (0 != w && 0 != h) {
				long guiImageNative = getImagePtr();
				if (0 == guiImageNative && mIsAnimateIn == false) {
					guiImageNative = getThumbnailImagePtr();
				}

				if (0 == guiImageNative) {
					if (null == mImageRectSrc) {
						mImageRectSrc = new RectF(mImageRectInit);
						mImageRectSrc.offsetTo(0, 0);
						mImageRectSrc.right *= mThumbnailFactor;
						mImageRectSrc.bottom *= mThumbnailFactor;
					}

					if (null == mImageRectCur) {
						mImageRectCur = new RectF(mImageRectInit);
						if (mIsAnimateIn == false) {
							mImageRectCur.offsetTo(w * 0.5f
									- mImageRectCur.width() * 0.5f, h * 0.5f
									- mImageRectCur.height() * 0.5f);
						}
					}
				} else {
					if (null == mImageRectSrc) {
						mImageRectSrc = new RectF(0, 0, GUIImageWrapper
								.getPlatformWidth(guiImageNative),
								GUIImageWrapper
										.getPlatformHeight(guiImageNative));
					}
					if (null == mImageRectCur) {
						// Here getScaleFactor is 1 because Cur equals Src, so scaleRect brings the
						// image straight to the fitted scale.
						mImageRectCur = new RectF(mImageRectSrc);
						mImageRectCur.offsetTo(
								(getWidth() - mImageRectCur.width()) / 2f,
								(getHeight() - mImageRectCur.height()) / 2f);
						final float s = calcMinScaleFactor();
						scaleRect(s, mImageRectCur,
								mImageRectCur.centerX(),
								mImageRectCur.centerY());
					}
				}
			}
		}
	}

	/**
	 * The progress view is added as a child on first need and only hidden afterwards, never
	 * removed.
	 */
	protected void updateImageProgress() {
		if (isDownloadingImage()) {
			if (null == mProgressView) {
				mProgressView = new TeampelProgressViewEx(getContext());
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(mProgressView, lp);
			}
			mProgressView.setVisibility(View.VISIBLE);
			mProgressView.setProgressPercent(getProgressPercent(), true);
		} else if (null != mProgressView) {
			mProgressView.setVisibility(View.GONE);
			mProgressView.setProgressPercent(0, true);
		}
	}

	/**
	 * Clamps the resulting total scale to between the fitted and maximum scale, then re-centres
	 * any axis smaller than the view and otherwise closes gaps at the edges. Example: scale 0.5
	 * asked for 10 gives 5, above 4, so the factor becomes 8. Returns false when the clamped
	 * factor is exactly 1, so callers skip invalidation.
	 */
	private boolean scaleRect(float scaleFactor, RectF rc, float pivotX,
			float pivotY) {
		final float s1 = getScaleFactor();
		final float s2 = s1 * scaleFactor;
		final float min = calcMinScaleFactor();
		final float max = getMaxScaleFactor();
		if (s2 < min) {
			scaleFactor = min / s1;
		} else if (s2 > max) {
			scaleFactor = max / s1;
		}
		if (scaleFactor == 1) {
			return false;
		}
		final Matrix mtx = new Matrix();
		mtx.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
		mtx.mapRect(rc);

		// Adjust Position
		float dx = 0;
		float dy = 0;
		final float w = getWidth();
		final float h = getHeight();
		if (rc.width() <= w) {
			dx = w / 2 - rc.centerX();
		} else if (rc.left > 0) {
			dx = -rc.left;
		} else if (rc.right < w) {
			dx = w - rc.right;
		}
		if (rc.height() <= h) {
			dy = h / 2 - rc.centerY();
		} else if (rc.top > 0) {
			dy = -rc.top;
		} else if (rc.bottom < h) {
			dy = h - rc.bottom;
		}
		mtx.setTranslate(dx, dy);
		mtx.mapRect(rc);

		return true;
	}

	/**
	 * Uses widths only, which holds because every scaling here keeps the aspect ratio.
	 */
	private float calcScaleFactor(RectF rc) {
		final float s = rc.width() / mImageRectSrc.width();
		return s;
	}

	private float getScaleFactor() {
		return calcScaleFactor(this.mImageRectCur);
	}

	/**
	 * Largest scale that fits the whole source in the view, but never above 1, so small images are
	 * not enlarged. Example: view 1080x1920, source 2160x1000 gives min(0.5, 1.92) = 0.5; a
	 * 500x400 source gives 1. Returns 0 while the source rectangle is null.
	 */
	private float calcMinScaleFactor() {
		float s = 0;
		if (null != mImageRectSrc) {
			final float w = getWidth();
			final float h = getHeight();
			if (w < 0 || h < 0) {
			} else {
				final float s1 = w / mImageRectSrc.width();
				final float s2 = h / mImageRectSrc.height();
				if (s1 < 1 || s2 < 1) {
					s = Math.min(s1, s2);
				} else {
					s = 1;
				}
			}
		}
		return s;
	}

	private float getMaxScaleFactor() {
		return 4;
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Set even when nothing moves, which lets onTouchEvent hand the stream to the parent.
			mScrolled = true;
			long guiImage = getImagePtr();
			if (0 == guiImage) {
				return false;
			}

			boolean hasChanged = false;
			final float w = getWidth();
			final float h = getHeight();

			// Positive distance means the finger moved left or up. The image only moves when it
			// overhangs that side, and it is stopped flush with the edge rather than pulled past
			// it.
			if (distanceX > 0) {
				if (mImageRectCur.right > w) {
					mImageRectCur.offset(-distanceX, 0);
					if (mImageRectCur.right < w) {
						mImageRectCur.offset(w - mImageRectCur.right, 0);
					}
					hasChanged = true;
				}
			} else if (distanceX < 0) {
				if (mImageRectCur.left < 0) {
					mImageRectCur.offset(-distanceX, 0);
					if (mImageRectCur.left > 0) {
						mImageRectCur.offset(0 - mImageRectCur.left, 0);
					}
					hasChanged = true;
				}
			}

			if (distanceY > 0) {
				if (mImageRectCur.bottom > h) {
					mImageRectCur.offset(0, -distanceY);
					if (mImageRectCur.bottom < h) {
						mImageRectCur.offset(0, h - mImageRectCur.bottom);
					}
					hasChanged = true;
				}
			} else if (distanceY < 0) {
				if (mImageRectCur.top < 0) {
					mImageRectCur.offset(0, -distanceY);
					if (mImageRectCur.top > 0) {
						mImageRectCur.offset(0, 0 - mImageRectCur.top);
					}
					hasChanged = true;
				}
			}

			if (hasChanged) {
				invalidate();
			}

			return hasChanged;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			long guiImage = getImagePtr();
			if (0 == guiImage) {
				return false;
			}

			final float s1 = getScaleFactor();
			final float s2 = calcMinScaleFactor();

			// Away from the fitted scale, return to it; at the fitted scale, go to absolute scale
			// 2. Example: fitted 0.5 gives factor 4, reaching 2.0; scaleRect still clamps to the
			// maximum.
			if (s2 != s1) {
				scaleRect(s2 / s1, mImageRectCur, e.getX(), e.getY());
			} else {
				scaleRect(2.0f / s1, mImageRectCur, e.getX(), e.getY());
			}

			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			TeampelFullImageViewer.this.hide(true);
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			long guiImage = getImagePtr();
			if (0 == guiImage) {
				return false;
			}

			if (scaleRect(detector.getScaleFactor(), mImageRectCur,
					detector.getFocusX(), detector.getFocusY())) {
				invalidate();
				return true;
			}

			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// While this flag is set onTouchEvent skips the tap and scroll detector, so a pinch is
			// never read as a scroll.
			mScaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScaling = false;
		}
	}

	private class MyAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {

			// After the in-animation, a missing image starts a download, and an image that arrived
			// during the animation (its pointer differs from the drawable's) gets a fresh drawable
			// and fitted rectangles.
			if (mInAnimator == animation) {
				mInAnimator.removeListener(this);

				if (null != mImagesViewer) {
					mImagesViewer
							.onImageViewerInAnimationEnd(TeampelFullImageViewer.this);
				}

				long guiImage = getImagePtr();
				if (0 == guiImage) {
					downloadImage();
				} else if (null == mImageDrawable
						|| guiImage != mImageDrawable.getNativeGUIImage()) {
					mImageRectSrc = null;
					mImageRectCur = null;
					updateImageDrawable();
					updateRects();
					invalidate();
				}
				updateImageProgress();
			} else if (mOutAnimator == animation) {
				mOutAnimator.removeListener(this);
				if (null != mImagesViewer) {
					mImagesViewer.onImageViewerDidHide(TeampelFullImageViewer.this);
				} else {
					onViewRemove();
				}
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {

			// A cancelled in-animation only detaches; a cancelled out-animation still completes
			// the hide, so the view is never left half-closed.
			if (mInAnimator == animation) {
				mInAnimator.removeListener(this);

			} else if (mOutAnimator == animation) {
				mOutAnimator.removeListener(this);

				if (null != mImagesViewer) {
					mImagesViewer.onImageViewerDidHide(TeampelFullImageViewer.this);
				} else {
					onViewRemove();
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

	}

	/**
	 * Only this constructor makes the view focusable in touch mode, which the requestFocus call in
	 * show depends on.
	 */
	public TeampelFullImageViewer(Context context) {
		super(context);

		setBackgroundColor(context.getResources().getColor(R.color.black));
		setFocusableInTouchMode(true);
	}

	public TeampelFullImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(context.getResources().getColor(R.color.black));
	}

	public TeampelFullImageViewer(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setBackgroundColor(context.getResources().getColor(R.color.black));
	}

	/**
	 * The GIF is stopped and taken off the shared timer before recycling, so onTimer is not called
	 * for it again.
	 */
	private synchronized void recycle() {
		if (null != mImageDrawable) {
            if (mImageDrawable instanceof GifDrawable) {
                final GifDrawable gif = (GifDrawable) mImageDrawable;
                gif.stop();
                ImageViewTimer.sharedTimer().removeObject(this);
            }
			mImageDrawable.recylce();
		}

		mIsDownloadFailed = false;
		mDrawable = null;
	}

	private class FullImagesChangedListener implements
			TeampelFullImagesViewer.IFullImagesViewerChangedListener {
		@Override
		public void onImageSelected(int index, TeampelFullImageViewer image) {
			// When this viewer becomes the selected page and is not still animating in, a missing
			// image is downloaded now; during the in-animation the animation-end listener does it
			// instead.
			if (image == TeampelFullImageViewer.this) {
				if (isRunningInAnimation() == false) {
					long guiImage = getImagePtr();
					if (0 == guiImage) {
						downloadImage();
					}
				}
			}
		}
	}
}
