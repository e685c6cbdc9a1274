// Stand-in for the native client core: a message, one of the "messages" of core-data.json (its
// native pointer is its "handle" there) or one the app has created and not yet sent. A message is
// one segment group of one text segment, which share its pointer. Times are kept in seconds and
// served in microseconds.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(MobileMessageWrapper.MobileMessage.class)
public class ShadowMobileMessage
{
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
		ShadowSessionListWrapper.put(message, "text", message.optString("text") + text);
	}

	@Implementation
	protected static int nGetMessageState(long nativeID)
	{
		return message(nativeID).optInt("state");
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
		return 1;
	}

	@Implementation
	protected static long nGetSegment(long nativeID, int index)
	{
		return nativeID;
	}
}
