// Stand-in for the native core's image library: a GUI image is a counted handle on an image file
// (or the bytes of one) that is decoded with Android's BitmapFactory whenever its pixels or its
// size are asked for; a file that does not decode makes no image (handle 0). The other stand-ins
// also make images of a size whose pixels are the plain colour of the placeholder picture
// (picture.png) that the server sends (a poll option's picture).
package com.velvivex.teampel.corestub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvivex.teampel.imageview.GUIImageWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(GUIImageWrapper.class)
public class ShadowGUIImageWrapper
{
	private static class Image
	{
		String mPath;
		byte[] mBuf;
		int mWidth;
		int mHeight;
		int mRefs = 1;
	}

	/** the colour of picture.png */
	private static final int PLACEHOLDER = 0xff9eb4c8;

	private static HashMap<Long, Image> sImages = new HashMap<Long, Image>();
	private static long sNextHandle = 1;

	public static void reset()
	{
		sImages.clear();
		sNextHandle = 1;
	}

	/** the file of an image, or null */
	static String path(long handle)
	{
		Image image = sImages.get(handle);
		return image == null ? null : image.mPath;
	}

	private static Bitmap decode(Image image, BitmapFactory.Options options)
	{
		if (image.mPath != null)
			return BitmapFactory.decodeFile(image.mPath, options);
		if (image.mBuf == null)
		{
			options.outWidth = image.mWidth;
			options.outHeight = image.mHeight;
			if (options.inJustDecodeBounds)
				return null;
			Bitmap bitmap = Bitmap.createBitmap(image.mWidth, image.mHeight, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(PLACEHOLDER);
			return bitmap;
		}
		return BitmapFactory.decodeByteArray(image.mBuf, 0, image.mBuf.length, options);
	}

	private static BitmapFactory.Options bounds(long handle)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Image image = sImages.get(handle);
		if (image != null)
			decode(image, options);
		return options;
	}

	private static long add(Image image)
	{
		long handle = sNextHandle++;
		sImages.put(handle, image);
		if (bounds(handle).outWidth <= 0)
		{
			sImages.remove(handle);
			return 0;
		}
		return handle;
	}

	/**
	 * A new image of the size, with one reference held by the caller.
	 */
	static long create(int width, int height)
	{
		Image image = new Image();
		image.mWidth = width;
		image.mHeight = height;
		return add(image);
	}

	@Implementation
	public static long createGUIImage(String filePath)
	{
		if (filePath == null)
			return 0;
		Image image = new Image();
		image.mPath = filePath;
		return add(image);
	}

	@Implementation
	public static long createGUIImageByBuf(byte[] buf)
	{
		if (buf == null)
			return 0;
		Image image = new Image();
		image.mBuf = buf;
		return add(image);
	}

	@Implementation
	public static void addrefGUIImage(long nativeGUIImage)
	{
		Image image = sImages.get(nativeGUIImage);
		if (image != null)
			image.mRefs++;
	}

	@Implementation
	public static void releaseGUIImage(long nativeGUIImage)
	{
		Image image = sImages.get(nativeGUIImage);
		if (image != null && --image.mRefs <= 0)
			sImages.remove(nativeGUIImage);
	}

	@Implementation
	public static boolean isGif(long nativeGUIImage)
	{
		return getImageType(nativeGUIImage) == 7;
	}

	@Implementation
	public static int getImageType(long nativeGUIImage)
	{
		String type = bounds(nativeGUIImage).outMimeType;
		if ("image/gif".equals(type))
			return 7;
		if ("image/png".equals(type))
			return 3;
		if ("image/jpeg".equals(type))
			return 2;
		return 0;
	}

	@Implementation
	public static int getPlatformWidth(long nativeGUIImage)
	{
		return Math.max(0, bounds(nativeGUIImage).outWidth);
	}

	@Implementation
	public static int getPlatformHeight(long nativeGUIImage)
	{
		return Math.max(0, bounds(nativeGUIImage).outHeight);
	}

	@Implementation
	public static int getFrameCount(long nativeGUIImage)
	{
		return sImages.containsKey(nativeGUIImage) ? 1 : 0;
	}

	@Implementation
	public static Bitmap getPlatformBitmap(long nativeGUIImage, int frame)
	{
		Image image = sImages.get(nativeGUIImage);
		return image == null ? null : decode(image, new BitmapFactory.Options());
	}
}
