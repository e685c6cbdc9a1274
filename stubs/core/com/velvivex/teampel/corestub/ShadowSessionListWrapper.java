// Stand-in for the native client core: the session list, from the sessions of core-data.json. A
// session's native pointer is its "handle" there.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.sessionlist.SessionListWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SessionListWrapper.class)
public class ShadowSessionListWrapper
{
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
		return session(session).optLong("time");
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
}
