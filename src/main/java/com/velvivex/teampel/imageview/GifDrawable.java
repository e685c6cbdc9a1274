package com.velvivex.teampel.imageview;

/**
 * A GUIDrawable that steps through the frames of a GIF. It does not time itself: its owner calls
 * run() every getDuration() milliseconds (see ImageViewTimer) and then redraws.
 */
public class GifDrawable extends GUIDrawable {
	/**
	 * Used when the GIF gives no frame time.
	 */
	private static final int DEFAULT_FRAME_DURATION = 100;

	private boolean mRunning = false;

	public GifDrawable(long nativeGUIImage) {
		super(nativeGUIImage);
	}

	public GifDrawable(String filePath) {
		super(filePath);
	}

	public void start() {
		mRunning = true;
	}

	public void stop() {
		mRunning = false;
	}

	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * Milliseconds between two frames.
	 */
	public int getDuration() {
		int duration = 0;
		if (0 != mNativeGUIImage) {
			duration = GUIImageWrapper.getFrameDuration(mNativeGUIImage);
		}
		return duration > 0 ? duration : DEFAULT_FRAME_DURATION;
	}

	/**
	 * Moves on to the next frame, back to the first after the last, while started. It may be
	 * called off the main thread, so it does not invalidate; the caller does.
	 */
	public void run() {
		if (!mRunning || 0 == mNativeGUIImage) {
			return;
		}
		int count = GUIImageWrapper.getFrameCount(mNativeGUIImage);
		if (count > 1) {
			mFrame = (mFrame + 1) % count;
		}
	}
}
