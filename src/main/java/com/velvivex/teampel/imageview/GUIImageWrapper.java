package com.velvivex.teampel.imageview;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Java side of the core's image library. A GUI image is a reference-counted native handle: every
 * create and addrefGUIImage is matched by one releaseGUIImage, and 0 stands for no image. Its
 * platform size is in pixels; its drawn size (GUIDrawable) is that size divided by the density.
 */
public class GUIImageWrapper {

	/**
	 * Screen density of this device, 1.0 for 160 dpi.
	 */
	public static float getDensity() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Rounded to the nearest pixel: 5dp at density 2.625 is 13.125 and gives 13.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * getDensity() + 0.5f);
	}

	public static native long createGUIImage(String filePath);
	public static native long createGUIImageByBuf(byte[] buf);
	public static native void addrefGUIImage(long nativeGUIImage);
	public static native void releaseGUIImage(long nativeGUIImage);
	/**
	 * Frees the decoded pixels but keeps the image; they are decoded again when next needed.
	 */
	public static native void releaseGUIImageData(long nativeGUIImage);
	public static native boolean isGif(long nativeGUIImage);
	/**
	 * The file format: -1 and 0 bitmap, 2 JPEG, 3 PNG, 7 GIF.
	 */
	public static native int getImageType(long nativeGUIImage);
	public static native int getPlatformWidth(long nativeGUIImage);
	public static native int getPlatformHeight(long nativeGUIImage);
	public static native int getFrameCount(long nativeGUIImage);
	/**
	 * Milliseconds each frame of a GIF is shown.
	 */
	public static native int getFrameDuration(long nativeGUIImage);
	/**
	 * The pixels of one frame at the platform size, or null when they cannot be had.
	 */
	public static native Bitmap getPlatformBitmap(long nativeGUIImage, int frame);
}
