// Stand-in for the native client core: a message's one segment group, which has the message's
// pointer and holds one segment of the same pointer.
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
		return 1;
	}

	@Implementation
	protected static long nGetSegment(long nativeID, int index)
	{
		return nativeID;
	}
}
