// Stand-in for the native client core: a message, one of the "messages" of core-data.json (its
// native pointer is its "handle" there) or one the app has created and not yet sent. A message is
// one segment group, which shares its pointer; its segments are its "segments" (a message without
// them is one text segment of its "text"), the segment at index i having the pointer
// handle * SEGMENTS + i + 1. Text added with emotions parsed is split as the core splits it: an
// emoticon's shortcut becomes an emoticon image segment, an @-mention between AT_MEMBER marks a
// member segment. A quoted link is a hyperlink segment that keeps the display text that the app's
// URL handlers gave it when it was added. An added picture is kept as an image file in the core's "images" folder. Times
// are kept in seconds and served in microseconds. A sent message's readers who have not read it
// are its "unread" users.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;

import android.graphics.Bitmap;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.imageview.EmotionManagerWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@Implements(MobileMessageWrapper.MobileMessage.class)
public class ShadowMobileMessage
{
	static final long SEGMENTS = 1000;
	/** what the input box puts around an @-mention */
	static final char AT_MEMBER = 0x15;

	/** messages the app has created and not sent, by pointer */
	private static HashMap<Long, JSONObject> sCreated = new HashMap<Long, JSONObject>();

	public static void reset()
	{
		sCreated.clear();
	}

	static JSONObject message(long handle)
	{
		JSONObject message = sCreated.get(handle);
		if (message == null)
			message = CoreData.find("messages", "handle", handle);
		return message == null ? new JSONObject() : message;
	}

	/** the message's segments; a message without them is one text segment */
	static JSONArray segments(JSONObject message)
	{
		JSONArray segments = message.optJSONArray("segments");
		if (segments == null)
		{
			segments = new JSONArray();
			JSONObject text = new JSONObject();
			ShadowSessionListWrapper.put(text, "type", MobileMessageWrapper.MobileMessageSegment_Text);
			ShadowSessionListWrapper.put(text, "text", message.optString("text"));
			segments.put(text);
		}
		return segments;
	}

	/** the segment of a segment pointer */
	static JSONObject segment(long segment)
	{
		JSONObject found = segments(message(segment / SEGMENTS)).optJSONObject((int)(segment % SEGMENTS) - 1);
		return found == null ? new JSONObject() : found;
	}

	static long segmentHandle(long message, int index)
	{
		return message * SEGMENTS + index + 1;
	}

	private static JSONArray addedSegments(JSONObject message)
	{
		JSONArray segments = message.optJSONArray("segments");
		if (segments == null)
		{
			segments = new JSONArray();
			ShadowSessionListWrapper.put(message, "segments", segments);
		}
		return segments;
	}

	private static JSONObject addSegment(JSONObject message, int type)
	{
		JSONObject segment = new JSONObject();
		ShadowSessionListWrapper.put(segment, "type", type);
		addedSegments(message).put(segment);
		return segment;
	}

	private static void addTextSegment(JSONObject message, StringBuilder text)
	{
		if (text.length() > 0)
			ShadowSessionListWrapper.put(addSegment(message, MobileMessageWrapper.MobileMessageSegment_Text), "text", text.toString());
		text.setLength(0);
	}

	/** the user of a show name */
	private static JSONObject userNamed(String name)
	{
		return CoreData.find("users", "name", name);
	}

	/**
	 * A created message leaves the created ones as it is sent.
	 */
	static JSONObject takeCreated(long handle)
	{
		return sCreated.remove(handle);
	}

	@Implementation
	protected static long nCreate()
	{
		long handle = 1;
		JSONArray messages = CoreData.data().optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++)
			handle = Math.max(handle, messages.optJSONObject(i).optLong("handle") + 1);
		for (long created : sCreated.keySet())
			handle = Math.max(handle, created + 1);
		JSONObject message = new JSONObject();
		ShadowSessionListWrapper.put(message, "handle", handle);
		ShadowSessionListWrapper.put(message, "text", "");
		sCreated.put(handle, message);
		return handle;
	}

	/**
	 * A copy of the message, from the same user with the same text, that is not yet sent.
	 */
	@Implementation
	protected static long nClone(long nativeID)
	{
		JSONObject original = message(nativeID);
		long handle = nCreate();
		ShadowSessionListWrapper.put(sCreated.get(handle), "from", original.optInt("from"));
		ShadowSessionListWrapper.put(sCreated.get(handle), "text", original.optString("text"));
		return handle;
	}

	@Implementation
	protected static void nRelease(long nativeID)
	{
		sCreated.remove(nativeID);
	}

	@Implementation
	protected static int nGetType(long nativeID)
	{
		return message(nativeID).optInt("type", MobileMessageWrapper.MobileMessage_Normal);
	}

	@Implementation
	protected static int nGetFromUser(long nativeID)
	{
		return message(nativeID).optInt("from");
	}

	@Implementation
	protected static void nSetFromUser(long nativeID, int from)
	{
		ShadowSessionListWrapper.put(message(nativeID), "from", from);
	}

	@Implementation
	protected static long nGetMessageID(long nativeID)
	{
		return message(nativeID).optLong("id");
	}

	@Implementation
	protected static long nGetMessageTime(long nativeID)
	{
		return message(nativeID).optLong("time") * ShadowSessionListWrapper.MICROS;
	}

	@Implementation
	protected static String nGetText(long nativeID)
	{
		return message(nativeID).optString("text");
	}

	/**
	 * The text as shown in a line: this server's texts hold no emotion codes to translate.
	 */
	@Implementation
	protected static String nGetTranslatedText(long nativeID)
	{
		return message(nativeID).optString("text");
	}

	@Implementation
	protected static void nAddText(long nativeID, String text, boolean parseEmotion)
	{
		JSONObject message = message(nativeID);
		StringBuilder plain = new StringBuilder();
		StringBuilder pending = new StringBuilder();
		char prefix = EmotionManagerWrapper.getPrifix();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			String icon = parseEmotion && c == prefix ? EmotionManagerWrapper.matchIcon(text.substring(i)) : null;
			int end = parseEmotion && c == AT_MEMBER ? text.indexOf(AT_MEMBER, i + 1) : -1;
			JSONObject member = end > i + 1 ? userNamed(text.substring(i + 2, end)) : null;
			if (icon != null)
			{
				addTextSegment(message, pending);
				String shortcut = EmotionManagerWrapper.getShortcutWithPrefix(icon);
				JSONObject segment = addSegment(message, MobileMessageWrapper.MobileMessageSegment_Image);
				ShadowSessionListWrapper.put(segment, "imagetype", MobileMessageWrapper.MMImageType_DefaultEmotionIcon);
				ShadowSessionListWrapper.put(segment, "icon", icon);
				plain.append(shortcut);
				i += shortcut.length() - 1;
			}
			else if (end > i)
			{
				String mention = text.substring(i + 1, end);
				if (member == null)
					pending.append(mention);
				else
				{
					addTextSegment(message, pending);
					JSONObject segment = addSegment(message, MobileMessageWrapper.MobileMessageSegment_AtMember);
					ShadowSessionListWrapper.put(segment, "member", member.optInt("userid"));
					ShadowSessionListWrapper.put(segment, "text", mention);
				}
				plain.append(mention);
				i = end;
			}
			else
			{
				pending.append(c);
				plain.append(c);
			}
		}
		addTextSegment(message, pending);
		ShadowSessionListWrapper.put(message, "text", message.optString("text") + plain);
	}

	/** a picture the app hands over goes out as an image file */
	@Implementation
	protected static void nAddPlatformImage(long nativeID, long platformImageNativeID)
	{
		MobileMessageWrapper.MobileMessagePlatformImage image = ShadowMobileMessagePlatformImage.image(platformImageNativeID);
		if (image == null || image.getBitmap() == null)
			return;
		File file = new File(CoreData.folder("images"), "image" + nativeID + "-" + addedSegments(message(nativeID)).length() + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e)
		{
			return;
		}
		addImage(nativeID, file.getAbsolutePath());
	}

	/** the link's display text is asked of the app's handlers of its scheme, as the core asks */
	@Implementation
	protected static void nAddUrlQuote(long nativeID, String scheme, String url)
	{
		JSONObject message = message(nativeID);
		String text = ApplicationWrapper.getURLDisplayText(scheme, url, "");
		JSONObject segment = addSegment(message, MobileMessageWrapper.MobileMessageSegment_Hyperlink);
		ShadowSessionListWrapper.put(segment, "scheme", scheme);
		ShadowSessionListWrapper.put(segment, "url", url);
		ShadowSessionListWrapper.put(segment, "text", text == null ? url : text);
		ShadowSessionListWrapper.put(message, "text", message.optString("text") + segment.optString("text"));
	}

	@Implementation
	protected static void nAddImage(long nativeID, long imageNativeID)
	{
		String path = ShadowGUIImageWrapper.path(imageNativeID);
		if (path != null)
			addImage(nativeID, path);
	}

	private static void addImage(long nativeID, String path)
	{
		JSONObject segment = addSegment(message(nativeID), MobileMessageWrapper.MobileMessageSegment_Image);
		ShadowSessionListWrapper.put(segment, "imagetype", MobileMessageWrapper.MMImageType_Normal);
		ShadowSessionListWrapper.put(segment, "path", path);
	}

	@Implementation
	protected static int nGetMessageState(long nativeID)
	{
		return message(nativeID).optInt("state");
	}

	/**
	 * The state's extra text of a sent message: how many of its readers have not read it (its
	 * "unread" users), when there are any.
	 */
	@Implementation
	protected static String nGetMessageStateExtra(long nativeID)
	{
		JSONArray unread = message(nativeID).optJSONArray("unread");
		return unread == null || unread.length() == 0 ? null : unread.length() + "";
	}

	@Implementation
	protected static int nGetSegmentGroupCount(long nativeID)
	{
		return 1;
	}

	@Implementation
	protected static long nGetSegmentGroup(long nativeID, int index)
	{
		return nativeID;
	}

	@Implementation
	protected static int nGetSegmentCount(long nativeID)
	{
		return segments(message(nativeID)).length();
	}

	@Implementation
	protected static long nGetSegment(long nativeID, int index)
	{
		return segmentHandle(nativeID, index);
	}
}
