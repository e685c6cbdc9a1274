// Stand-in for the native client core: a session's message box, whose pointer is the session's
// "handle". It holds the "messages" of core-data.json whose "session" is that handle, in their
// order there; sending a message adds it there, makes it the session's last message and tells the
// box's delegate, as the core does. The unread messages are the session's last "unread" ones. A
// search finds the messages whose text holds the key, whatever its case; going to a message of
// the box shows the box around it.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;

@Implements(MobileMessageWrapper.MobileMessageBox.class)
public class ShadowMobileMessageBox
{
	/** the last search's result of each box */
	private static HashMap<Long, long[]> sSearchResults = new HashMap<Long, long[]>();

	public static void reset()
	{
		sSearchResults.clear();
	}

	private static ArrayList<JSONObject> messages(long box)
	{
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray messages = CoreData.data().optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++)
		{
			if (messages.optJSONObject(i).optLong("session") == box)
				found.add(messages.optJSONObject(i));
		}
		return found;
	}

	private static long handleAt(long box, int index)
	{
		ArrayList<JSONObject> messages = messages(box);
		return index < 0 || index >= messages.size() ? 0 : messages.get(index).optLong("handle");
	}

	@Implementation
	protected static int nGetMessageCount(long nativeID)
	{
		return messages(nativeID).size();
	}

	@Implementation
	protected static long nGetMessageByIndex(long nativeID, int index)
	{
		return handleAt(nativeID, index);
	}

	@Implementation
	protected static int nGetMessageSegmentGroupCount(long nativeID)
	{
		return messages(nativeID).size();
	}

	@Implementation
	protected static long nGetMessageSegmentGroupByIndex(long nativeID, int groupIndex)
	{
		return handleAt(nativeID, groupIndex);
	}

	@Implementation
	protected static int nGetUnreadMessageCount(long nativeID)
	{
		JSONObject session = CoreData.find("sessions", "handle", nativeID);
		return session == null ? 0 : session.optInt("unread");
	}

	@Implementation
	protected static long nGetMaxReadMessageID(long nativeID)
	{
		ArrayList<JSONObject> messages = messages(nativeID);
		int read = messages.size() - nGetUnreadMessageCount(nativeID);
		return read <= 0 ? 0 : messages.get(read - 1).optLong("id");
	}

	/**
	 * The message goes out with the next id of the box and the time of sending, then counts as
	 * sent.
	 */
	@Implementation
	protected static void nSendMessage(final long nativeID, long messageNativeID)
	{
		final JSONObject session = CoreData.find("sessions", "handle", nativeID);
		final JSONObject message = ShadowMobileMessage.takeCreated(messageNativeID);
		if (session == null || message == null)
			return;
		long id = 0;
		for (JSONObject sent : messages(nativeID))
			id = Math.max(id, sent.optLong("id"));
		long time = System.currentTimeMillis() / 1000;
		ShadowSessionListWrapper.put(message, "session", nativeID);
		ShadowSessionListWrapper.put(message, "id", id + 1);
		ShadowSessionListWrapper.put(message, "time", time);
		ShadowSessionListWrapper.put(message, "state", MobileMessageWrapper.MobileMessageState_Sending);
		CoreData.data().optJSONArray("messages").put(message);

		String text = message.optString("text");
		if (!session.optString("type").equals("session.personalchat"))
		{
			JSONObject from = CoreData.find("users", "userid", message.optInt("from"));
			text = (from == null ? "" : from.optString("name")) + ": " + text;
		}
		ShadowSessionListWrapper.put(session, "lastmessage", text);
		ShadowSessionListWrapper.put(session, "time", time);

		final long handle = message.optLong("handle");
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				MobileMessageWrapper.notifyMessagesAdded(nativeID, true, false);
			}
		});
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ShadowSessionListWrapper.put(message, "state", MobileMessageWrapper.MobileMessageState_Sent);
				MobileMessageWrapper.notifyMessageStateChanged(nativeID, handle);
			}
		});
		ShadowSessionListWrapper.listChanged();
	}

	@Implementation
	protected static int[] nGetMembers(long nativeID)
	{
		JSONObject session = CoreData.find("sessions", "handle", nativeID);
		if (session == null)
			return null;
		String type = session.optString("type");
		if (type.equals("session.personalchat"))
		{
			JSONObject peer = CoreData.find("users", "peerid", session.optInt("peerid"));
			return new int[] { TUserWrapper.curUser(), peer == null ? 0 : peer.optInt("userid") };
		}
		JSONObject owner = type.equals("session.groupchat") ? CoreData.find("groups", "groupid", session.optString("id"))
			: type.equals("session.projectchat") ? CoreData.find("projects", "id", session.optString("id")) : null;
		JSONArray members = owner == null ? null : owner.optJSONArray("members");
		int[] ids = new int[members == null ? 0 : members.length()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = members.optJSONObject(i) == null ? members.optInt(i) : members.optJSONObject(i).optInt("userid");
		return ids;
	}

	@Implementation
	protected static void nSearchHistory(final long nativeID, String keyword)
	{
		String key = keyword.toLowerCase();
		ArrayList<Long> found = new ArrayList<Long>();
		for (JSONObject message : messages(nativeID))
		{
			if (!key.isEmpty() && message.optString("text").toLowerCase().contains(key))
				found.add(message.optLong("handle"));
		}
		long[] result = new long[found.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = found.get(i);
		sSearchResults.put(nativeID, result);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				MobileMessageWrapper.notifyHistorySearchBegan(nativeID);
				MobileMessageWrapper.notifyHistorySearchEnd(nativeID);
			}
		});
	}

	@Implementation
	protected static long[] nGetSearchResult(long nativeID)
	{
		return sSearchResults.get(nativeID);
	}

	/**
	 * The box holds all its messages, so going to one of them loads no more history.
	 */
	@Implementation
	protected static boolean nGoToHistoryMessage(final long nativeID, final long messageNativeID, int count)
	{
		if (ShadowMobileMessage.message(messageNativeID).optLong("session") != nativeID)
			return false;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				MobileMessageWrapper.notifyGoToHistoryMessage(nativeID, messageNativeID);
				MobileMessageWrapper.notifyDidGoToHistoryMessage(nativeID, messageNativeID);
			}
		});
		return true;
	}
}
