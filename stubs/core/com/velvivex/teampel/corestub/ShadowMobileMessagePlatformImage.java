// Stand-in for the native client core: a picture that the app hands to a message as a bitmap,
// kept by its pointer so that the message can take it and the app find it again.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessagePlatformImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashMap;

@Implements(MobileMessagePlatformImage.class)
public class ShadowMobileMessagePlatformImage
{
	private static HashMap<Long, MobileMessagePlatformImage> sImages = new HashMap<Long, MobileMessagePlatformImage>();
	private static long sNextHandle = 1;

	@RealObject
	private MobileMessagePlatformImage mImage;

	public static void reset()
	{
		sImages.clear();
		sNextHandle = 1;
	}

	static MobileMessagePlatformImage image(long handle)
	{
		return sImages.get(handle);
	}

	@Implementation
	protected long nCreate()
	{
		long handle = sNextHandle++;
		sImages.put(handle, mImage);
		return handle;
	}

	@Implementation
	protected static MobileMessagePlatformImage nFromNative(long nativeID)
	{
		return sImages.get(nativeID);
	}
}
