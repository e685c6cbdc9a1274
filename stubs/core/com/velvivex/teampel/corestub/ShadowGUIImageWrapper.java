// Stand-in for the native client core's image library: the GUI images that the other stand-ins
// make (a poll option's picture), each a reference-counted handle of a size in pixels whose pixels
// are a plain bitmap of that size.
package com.velvivex.teampel.corestub;

import android.graphics.Bitmap;

import com.velvivex.teampel.imageview.GUIImageWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(GUIImageWrapper.class)
public class ShadowGUIImageWrapper
{
	private static class Image
	{
		int mWidth;
		int mHeight;
		int mRefs = 1;
		Bitmap mBitmap;
	}

	private static HashMap<Long, Image> sImages = new HashMap<Long, Image>();
	private static long sNext = 9001;

	public static void reset()
	{
		sImages.clear();
		sNext = 9001;
	}

	/**
	 * A new image of the size, with one reference held by the caller.
	 */
	static long create(int width, int height)
	{
		Image image = new Image();
		image.mWidth = width;
		image.mHeight = height;
		long handle = sNext++;
		sImages.put(handle, image);
		return handle;
	}

	private static Image image(long handle)
	{
		Image image = sImages.get(handle);
		return image == null ? new Image() : image;
	}

	@Implementation
	public static void addrefGUIImage(long nativeGUIImage)
	{
		image(nativeGUIImage).mRefs++;
	}

	@Implementation
	public static void releaseGUIImage(long nativeGUIImage)
	{
		Image image = sImages.get(nativeGUIImage);
		if (image != null && --image.mRefs <= 0)
			sImages.remove(nativeGUIImage);
	}

	@Implementation
	public static int getPlatformWidth(long nativeGUIImage)
	{
		return image(nativeGUIImage).mWidth;
	}

	@Implementation
	public static int getPlatformHeight(long nativeGUIImage)
	{
		return image(nativeGUIImage).mHeight;
	}

	@Implementation
	public static Bitmap getPlatformBitmap(long nativeGUIImage, int frame)
	{
		Image image = sImages.get(nativeGUIImage);
		if (image == null || image.mWidth <= 0 || image.mHeight <= 0)
			return null;
		if (image.mBitmap == null)
			image.mBitmap = Bitmap.createBitmap(image.mWidth, image.mHeight, Bitmap.Config.ARGB_8888);
		return image.mBitmap;
	}
}
