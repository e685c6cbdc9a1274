// Stand-in for the native client core: the session list, from the sessions of core-data.json. A
// session's native pointer is its "handle" there, and so is the pointer of its message box. Opening
// a session activates it, reads it (its unread count goes to 0) and has the platform bridge show
// its screen; a draft is kept in the session. Times are kept in seconds and served in the core's
// unit, microseconds.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.sessionlist.SessionListWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SessionListWrapper.class)
public class ShadowSessionListWrapper
{
	/** the core's unit of times: microseconds */
	static final long MICROS = 1000000L;
	private static long sActiveSession = 0;

	public static void reset()
	{
		sActiveSession = 0;
	}

	private static JSONObject session(long handle)
	{
		JSONObject session = CoreData.find("sessions", "handle", handle);
		return session == null ? new JSONObject() : session;
	}

	@Implementation
	public static int getSessionCount(boolean flag)
	{
		JSONArray sessions = CoreData.data().optJSONArray("sessions");
		return sessions == null ? 0 : sessions.length();
	}

	@Implementation
	public static long getSessionByIndex(boolean flag, int index)
	{
		return CoreData.data().optJSONArray("sessions").optJSONObject(index).optLong("handle");
	}

	@Implementation
	public static String getSessionType(long session)
	{
		return session(session).optString("type");
	}

	@Implementation
	public static String getSessionID(long session)
	{
		return session(session).optString("id");
	}

	@Implementation
	public static String getSessionTitle(long session)
	{
		return session(session).optString("title");
	}

	@Implementation
	public static String getSessionIcon(long session)
	{
		return session(session).optString("icon");
	}

	@Implementation
	public static int getSessionPeerID(long session)
	{
		return session(session).optInt("peerid");
	}

	@Implementation
	public static String getSessionLastMessage(long session)
	{
		return session(session).optString("lastmessage");
	}

	@Implementation
	public static long getSessionTime(long session)
	{
		return session(session).optLong("time") * MICROS;
	}

	@Implementation
	public static int getSessionUnreadCount(long session)
	{
		return session(session).optInt("unread");
	}

	@Implementation
	public static String getLastDraft(long session)
	{
		return session(session).optString("draft");
	}

	@Implementation
	public static long getSessionByID(String sessionType, String sessionID)
	{
		JSONArray sessions = CoreData.data().optJSONArray("sessions");
		for (int i = 0; sessions != null && i < sessions.length(); i++)
		{
			JSONObject session = sessions.optJSONObject(i);
			if (session.optString("type").equals(sessionType) && session.optString("id").equals(sessionID))
				return session.optLong("handle");
		}
		return 0;
	}

	@Implementation
	public static void setLastDraft(long session, String draft, boolean needSave2DB)
	{
		JSONObject found = CoreData.find("sessions", "handle", session);
		if (found == null)
			return;
		put(found, "draft", draft);
		listChanged();
	}

	@Implementation
	public static long getMessageBox(long session)
	{
		return CoreData.find("sessions", "handle", session) == null ? 0 : session;
	}

	@Implementation
	public static long getActiveSession()
	{
		return sActiveSession;
	}

	/**
	 * The session of the type and id becomes the active one and is read; the platform bridge shows
	 * its screen. 0 for a session that is not in the list.
	 */
	@Implementation
	public static long openSessionByID(String sessionType, String sessionID)
	{
		final long handle = getSessionByID(sessionType, sessionID);
		if (handle == 0)
			return 0;
		sActiveSession = handle;
		put(session(handle), "unread", 0);
		final String type = sessionType;
		final String id = sessionID;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				if (type.equals("session.personalchat"))
					PlatformBridge.onPersonalSessionActive(handle);
				else if (type.equals("session.groupchat"))
					PlatformBridge.onGroupSessionActive(handle);
				else if (type.equals("session.projectchat"))
					PlatformBridge.onProjectSessionActive(handle, Integer.parseInt(id));
				else if (type.equals("session.vote"))
					PlatformBridge.onVoteSessionActive(handle);
				else if (type.equals("session.broadcast"))
					PlatformBridge.onBroadcastSessionActive(handle);
				SessionListWrapper.onSessionListChanged();
			}
		});
		return handle;
	}

	@Implementation
	public static void deactivateSessionByPtr(long session)
	{
		if (sActiveSession == session)
			sActiveSession = 0;
	}

	@Implementation
	public static void removeSession(long session)
	{
		JSONArray sessions = CoreData.data().optJSONArray("sessions");
		for (int i = 0; sessions != null && i < sessions.length(); i++)
		{
			if (sessions.optJSONObject(i).optLong("handle") == session)
			{
				sessions.remove(i);
				listChanged();
				return;
			}
		}
	}

	static void put(JSONObject object, String name, Object value)
	{
		try
		{
			object.put(name, value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(name, e);
		}
	}

	static void listChanged()
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				SessionListWrapper.onSessionListChanged();
			}
		});
	}

	@Implementation
	public static boolean isNetConnectFailed()
	{
		return ShadowApplicationWrapper.sNetFailed;
	}
}
