// Stand-in for the native client core: a message's one segment group, which has the message's
// pointer and holds the message's segments.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MobileMessageWrapper.MobileMessageSegmentGroup.class)
public class ShadowMobileMessageSegmentGroup
{
	@Implementation
	protected static int nGetSegmentCount(long nativeID)
	{
		return ShadowMobileMessage.segments(ShadowMobileMessage.message(nativeID)).length();
	}

	@Implementation
	protected static long nGetSegment(long nativeID, int index)
	{
		return ShadowMobileMessage.segmentHandle(nativeID, index);
	}
}
