// Stand-in for the native client core: the group list of core-data.json ("groups"), creating a
// group, and opening a group's chat session. A group's native pointer is its "handle" there.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.group.GroupData;
import com.velvivex.teampel.group.GroupListData;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GroupListData.class)
public class ShadowGroupListData
{
	@RealObject
	private GroupListData mList;

	static JSONArray groups()
	{
		JSONArray groups = CoreData.data().optJSONArray("groups");
		if (groups == null)
		{
			groups = new JSONArray();
			put(CoreData.data(), "groups", groups);
		}
		return groups;
	}

	static void put(JSONObject object, String name, Object value)
	{
		try
		{
			object.put(name, value);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tells the group list observers of a change, as the core does.
	 */
	static void notifyListChanged(final int type, final int result, final int groupid)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				JniParameter para = new JniParameter();
				para.setIntValue("ChangeType", type);
				para.setIntValue("Result", result);
				para.setIntValue("GroupID", groupid);
				para.setIntValue("FirstQuery", 0);
				GroupListData.onGroupListChanged(para);
			}
		});
	}

	/**
	 * The groups that the signed-in user is a member of.
	 */
	@Implementation
	protected void doGetAllGroups()
	{
		JSONArray groups = groups();
		for (int i = 0; i < groups.length(); i++)
		{
			JSONObject group = groups.optJSONObject(i);
			JSONArray members = group.optJSONArray("members");
			for (int j = 0; members != null && j < members.length(); j++)
			{
				if (members.optInt(j) == TUserWrapper.curUser())
					mList.createGroupData(group.optLong("handle"), group.optInt("groupid"));
			}
		}
	}

	@Implementation
	public static void createGroup(String name)
	{
		JSONArray groups = groups();
		int groupid = 0;
		long handle = 200;
		for (int i = 0; i < groups.length(); i++)
		{
			groupid = Math.max(groupid, groups.optJSONObject(i).optInt("groupid"));
			handle = Math.max(handle, groups.optJSONObject(i).optLong("handle"));
		}
		groupid++;
		JSONObject group = new JSONObject();
		put(group, "groupid", groupid);
		put(group, "handle", handle + 1);
		put(group, "name", name);
		put(group, "creator", TUserWrapper.curUser());
		put(group, "created", System.currentTimeMillis() / 1000);
		put(group, "members", new JSONArray().put(TUserWrapper.curUser()));
		groups.put(group);
		notifyListChanged(GroupListData.GroupListChange_CreateGroup, 0, groupid);
	}

	@Implementation
	public static GroupData getGroupFromID(int groupId)
	{
		JSONObject group = CoreData.find("groups", "groupid", groupId);
		return group == null ? null : new GroupData(group.optLong("handle"), groupId);
	}

	@Implementation
	public static String getGroupNameByID(int groupId)
	{
		JSONObject group = CoreData.find("groups", "groupid", groupId);
		return group == null ? "" : group.optString("name");
	}

	/**
	 * The group's chat session, added to the session list when it has none yet, becomes active.
	 */
	@Implementation
	public static void openChatSession(int groupId)
	{
		JSONObject group = CoreData.find("groups", "groupid", groupId);
		if (group == null)
			return;
		long handle = ShadowSessionListWrapper.getSessionByID("session.groupchat", "" + groupId);
		if (handle == 0)
		{
			JSONArray sessions = CoreData.data().optJSONArray("sessions");
			handle = 100;
			for (int i = 0; i < sessions.length(); i++)
				handle = Math.max(handle, sessions.optJSONObject(i).optLong("handle"));
			handle++;
			JSONObject session = new JSONObject();
			put(session, "handle", handle);
			put(session, "type", "session.groupchat");
			put(session, "id", "" + groupId);
			put(session, "title", group.optString("name"));
			put(session, "icon", "message_group");
			sessions.put(session);
		}
		final long session = handle;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				PlatformBridge.onGroupSessionActive(session);
			}
		});
	}
}
