// Stand-in for the native client core: a chat with a user opens the personal session with the
// user's peer, which is added to the session list when there is none yet; the history of a chat
// with a user is searched in that session's message box.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.personalchat.TeampelPersonalChatBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TeampelPersonalChatBridge.class)
public class ShadowTeampelPersonalChatBridge
{
	@Implementation
	public static void chatTo(int user)
	{
		JSONObject peer = CoreData.find("users", "userid", user);
		if (peer == null)
			return;
		String id = String.valueOf(peer.optInt("peerid"));
		if (ShadowSessionListWrapper.getSessionByID("session.personalchat", id) == 0)
		{
			JSONArray sessions = CoreData.data().optJSONArray("sessions");
			long handle = 1;
			for (int i = 0; i < sessions.length(); i++)
				handle = Math.max(handle, sessions.optJSONObject(i).optLong("handle") + 1);
			JSONObject session = new JSONObject();
			ShadowSessionListWrapper.put(session, "handle", handle);
			ShadowSessionListWrapper.put(session, "type", "session.personalchat");
			ShadowSessionListWrapper.put(session, "id", id);
			ShadowSessionListWrapper.put(session, "peerid", peer.optInt("peerid"));
			ShadowSessionListWrapper.put(session, "title", peer.optString("name"));
			sessions.put(session);
		}
		ShadowSessionListWrapper.openSessionByID("session.personalchat", id);
	}

	@Implementation
	public static long getSearchMessageBox(int buddy)
	{
		JSONObject peer = CoreData.find("users", "userid", buddy);
		return peer == null ? 0 : ShadowSessionListWrapper.getMessageBox(
				ShadowSessionListWrapper.getSessionByID("session.personalchat", String.valueOf(peer.optInt("peerid"))));
	}
}
