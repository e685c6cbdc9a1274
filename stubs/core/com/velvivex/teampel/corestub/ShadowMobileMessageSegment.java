// Stand-in for the native client core: a message's one segment, which has the message's pointer:
// a text segment (type 0) that holds its text, or for a message with a "location" an image
// segment (type 1) of the map-location kind (extra type 1) that holds the location.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;

import org.json.JSONObject;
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

	private static JSONObject location(long nativeID)
	{
		return ShadowMobileMessage.message(nativeID).optJSONObject("location");
	}

	@Implementation
	protected static int nGetType(long nativeID)
	{
		return location(nativeID) == null ? MobileMessageWrapper.MobileMessageSegment_Text
				: MobileMessageWrapper.MobileMessageSegment_Image;
	}

	@Implementation
	protected static int nGetImageExtraType(long nativeID)
	{
		return location(nativeID) == null ? 0 : 1;
	}

	@Implementation
	protected static byte[] nGetLocation(long nativeID)
	{
		JSONObject location = location(nativeID);
		return location == null ? null : ShadowTeampelMapLocation.serialize(location.optDouble("longitude"),
				location.optDouble("latitude"), location.optString("name"), location.optString("address"));
	}

	@Implementation
	protected static String nGetAddress(long nativeID)
	{
		JSONObject location = location(nativeID);
		return location == null ? "" : location.optString("address");
	}
}
