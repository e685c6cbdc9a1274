// Stand-in for the native client core: a message's one segment, a text segment (type 0) that has
// the message's pointer and holds its text.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MobileMessageWrapper.MobileMessageSegment.class)
public class ShadowMobileMessageSegment
{
	@Implementation
	protected static String nGetContent(long nativeID)
	{
		return ShadowMobileMessage.message(nativeID).optString("text");
	}

	@Implementation
	protected static long nGetParent(long nativeID)
	{
		return nativeID;
	}
}
