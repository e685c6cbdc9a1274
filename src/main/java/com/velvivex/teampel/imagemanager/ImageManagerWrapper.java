package com.velvivex.teampel.imagemanager;

import android.graphics.Bitmap;

/**
 * Static bridge to the native image manager, which keeps images by their MD5. The native library
 * must be loaded before the first call.
 */
public class ImageManagerWrapper
{
	/**
	 * Adds the image file at path; returns its MD5, or null when it could not be added.
	 */
	public static native String addImage(String path, int type);
	/**
	 * Adds the bitmap as an image; returns its MD5, or null when it could not be added.
	 */
	public static native String addBitmap(Bitmap bitmap);
	/**
	 * Returns the local path of the image with this MD5, or null when none is held.
	 */
	public static native String getImageInAll(String md5);
}
