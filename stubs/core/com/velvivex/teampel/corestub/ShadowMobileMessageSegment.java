// Stand-in for the native client core: a segment of a message (ShadowMobileMessage tells its
// pointer): text, an @-mention of a member, a quoted link (shown and opened through the app's URL
// handlers of its scheme, as the core does), an emoticon (its image the emoticon's file) or a
// picture, whose image file is at hand, so it shows as it is, its thumbnail the same file fitted
// into THUMBNAIL pixels.
// A message with a "location" is one image segment of the map-location kind (extra type 1) that
// holds the location.
package com.velvivex.teampel.corestub;

import android.graphics.BitmapFactory;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.imageview.EmotionManagerWrapper;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MobileMessageWrapper.MobileMessageSegment.class)
public class ShadowMobileMessageSegment
{
	/** the longer side of a thumbnail */
	static final int THUMBNAIL = 240;

	private static JSONObject segment(long nativeID)
	{
		return ShadowMobileMessage.segment(nativeID);
	}

	private static BitmapFactory.Options bounds(long nativeID)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String path = nGetPath(nativeID);
		if (path != null)
			BitmapFactory.decodeFile(path, options);
		return options;
	}

	/** the image's size fitted into THUMBNAIL pixels, never enlarged */
	private static int[] thumbnail(long nativeID)
	{
		BitmapFactory.Options image = bounds(nativeID);
		int w = Math.max(0, image.outWidth), h = Math.max(0, image.outHeight);
		if (w > THUMBNAIL || h > THUMBNAIL)
		{
			float scale = (float)THUMBNAIL / Math.max(w, h);
			w = Math.round(w * scale);
			h = Math.round(h * scale);
		}
		return new int[] { w, h };
	}

	@Implementation
	protected static int nGetType(long nativeID)
	{
		return location(nativeID) == null ? segment(nativeID).optInt("type") : MobileMessageWrapper.MobileMessageSegment_Image;
	}

	@Implementation
	protected static String nGetContent(long nativeID)
	{
		return segment(nativeID).optString("text");
	}

	@Implementation
	protected static long nGetParent(long nativeID)
	{
		return nativeID / ShadowMobileMessage.SEGMENTS;
	}

	@Implementation
	protected static int nGetImageType(long nativeID)
	{
		return segment(nativeID).optInt("imagetype");
	}

	@Implementation
	protected static int nGetImageState(long nativeID)
	{
		return MobileMessageWrapper.MMImageState_Normal;
	}

	@Implementation
	protected static String nGetPath(long nativeID)
	{
		JSONObject segment = segment(nativeID);
		if (segment.has("icon"))
			return EmotionManagerWrapper.getDefaultEmotionPath(segment.optString("icon"));
		return segment.has("path") ? segment.optString("path") : null;
	}

	@Implementation
	protected static String nGetThumbnailPath(long nativeID)
	{
		return nGetPath(nativeID);
	}

	@Implementation
	protected static String nGetShortcut(long nativeID)
	{
		JSONObject segment = segment(nativeID);
		return segment.has("icon") ? EmotionManagerWrapper.getShortcutWithPrefix(segment.optString("icon")) : "";
	}

	@Implementation
	protected static int nGetWidth(long nativeID)
	{
		return Math.max(0, bounds(nativeID).outWidth);
	}

	@Implementation
	protected static int nGetHeight(long nativeID)
	{
		return Math.max(0, bounds(nativeID).outHeight);
	}

	@Implementation
	protected static int nGetThumbnailWidth(long nativeID)
	{
		return thumbnail(nativeID)[0];
	}

	@Implementation
	protected static int nGetThumbnailHeight(long nativeID)
	{
		return thumbnail(nativeID)[1];
	}

	@Implementation
	protected static int[] nGetThumbnailOriginRect(long nativeID)
	{
		int[] size = thumbnail(nativeID);
		return new int[] { 0, 0, size[0], size[1] };
	}

	/** a new reference to the image, which the caller releases */
	@Implementation
	protected static long nGetImage(long nativeID)
	{
		return ShadowGUIImageWrapper.createGUIImage(nGetPath(nativeID));
	}

	@Implementation
	protected static long nGetThumbnailImage(long nativeID)
	{
		return ShadowGUIImageWrapper.createGUIImage(nGetThumbnailPath(nativeID));
	}

	@Implementation
	protected static int nGetAtMember(long nativeID)
	{
		return segment(nativeID).optInt("member");
	}

	@Implementation
	protected static String nGetUrl(long nativeID)
	{
		return segment(nativeID).optString("url");
	}

	/** the handlers rebuild the text from the one kept; without an answer the kept one shows */
	@Implementation
	protected static String nGetUrlDisplayText(long nativeID)
	{
		JSONObject segment = segment(nativeID);
		String text = ApplicationWrapper.getURLDisplayText(segment.optString("scheme"), segment.optString("url"), segment.optString("text"));
		return text == null ? segment.optString("text") : text;
	}

	@Implementation
	protected static boolean nPerformUrlClick(long nativeID)
	{
		JSONObject segment = segment(nativeID);
		return ApplicationWrapper.clickURL(segment.optString("scheme"), segment.optString("url"));
	}

	private static JSONObject location(long nativeID)
	{
		return ShadowMobileMessage.message(nGetParent(nativeID)).optJSONObject("location");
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
