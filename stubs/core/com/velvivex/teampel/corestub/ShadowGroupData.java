// Stand-in for the native client core: one group of core-data.json ("groups", found by its
// "handle"), its members, renaming it, adding and removing members, closing and leaving it, the
// members who have not read a message of its chat (the message's "unread" user ids), the message
// box that its chat's history is searched in, and the group's change events to the GroupData
// objects that registered for them.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.group.GroupData;
import com.velvivex.teampel.group.GroupListData;
import com.velvivex.teampel.group.GroupMemberData;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@Implements(GroupData.class)
public class ShadowGroupData
{
	/** the GroupData objects registered for their group's events, in registration order */
	private static ArrayList<GroupData> sObservers = new ArrayList<GroupData>();

	@RealObject
	private GroupData mGroupData;

	public static void reset()
	{
		sObservers.clear();
	}

	private static JSONObject group(long znGroup)
	{
		JSONObject group = CoreData.find("groups", "handle", znGroup);
		return group == null ? new JSONObject() : group;
	}

	private static JSONArray members(long znGroup)
	{
		JSONArray members = group(znGroup).optJSONArray("members");
		return members == null ? new JSONArray() : members;
	}

	private static int indexOf(JSONArray members, int userid)
	{
		for (int i = 0; i < members.length(); i++)
			if (members.optInt(i) == userid)
				return i;
		return -1;
	}

	private static int peerid(int userid)
	{
		JSONObject user = CoreData.find("users", "userid", userid);
		return user == null ? 0 : user.optInt("peerid");
	}

	/**
	 * Tells the registered GroupData objects of the group of an event, as the core does.
	 */
	private static void notifyGroupChanged(long znGroup, final int type, final int result, final int actiontype, final int memberid)
	{
		final int groupid = group(znGroup).optInt("groupid");
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				for (GroupData data : new ArrayList<GroupData>(sObservers))
				{
					if (data.getGroupID() != groupid)
						continue;
					JniParameter para = new JniParameter();
					para.setIntValue("GroupID", groupid);
					para.setIntValue("Type", type);
					para.setIntValue("Result", result);
					para.setIntValue("ID", groupid);
					para.setIntValue("actiontype", actiontype);
					para.setIntValue("memberid", memberid);
					data.onGroupChanged(para);
				}
			}
		});
	}

	@Implementation
	protected long registerGroupObserver(long znGroup)
	{
		sObservers.add(mGroupData);
		return znGroup;
	}

	@Implementation
	protected void unregisterGroupObserver(long znGroup, long pGroupHandler)
	{
		sObservers.remove(mGroupData);
	}

	@Implementation
	protected static GroupMemberData[] getGroupMembers(long znGroup)
	{
		JSONArray members = members(znGroup);
		int creator = group(znGroup).optInt("creator");
		GroupMemberData[] data = new GroupMemberData[members.length()];
		for (int i = 0; i < data.length; i++)
			data[i] = new GroupMemberData(members.optInt(i), members.optInt(i) == creator);
		return data;
	}

	/**
	 * The members who have not read the message with the id in the group's chat.
	 */
	@Implementation
	protected static GroupMemberData[] getGroupUnreadMembers(long znGroup, int msgid, int reserve)
	{
		JSONObject group = group(znGroup);
		long session = ShadowSessionListWrapper.getSessionByID("session.groupchat", group.optString("groupid"));
		JSONArray messages = CoreData.data().optJSONArray("messages");
		JSONArray unread = null;
		for (int i = 0; messages != null && i < messages.length(); i++)
		{
			JSONObject message = messages.optJSONObject(i);
			if (message.optLong("session") == session && message.optInt("id") == msgid)
				unread = message.optJSONArray("unread");
		}
		JSONArray members = members(znGroup);
		ArrayList<GroupMemberData> data = new ArrayList<GroupMemberData>();
		for (int i = 0; unread != null && i < unread.length(); i++)
			if (indexOf(members, unread.optInt(i)) >= 0)
				data.add(new GroupMemberData(unread.optInt(i), unread.optInt(i) == group.optInt("creator")));
		return data.toArray(new GroupMemberData[data.size()]);
	}

	/**
	 * The history of the group's chat is searched in its session's message box.
	 */
	@Implementation
	protected static long getSearchMessageBox(long znGroup)
	{
		return ShadowSessionListWrapper.getMessageBox(
				ShadowSessionListWrapper.getSessionByID("session.groupchat", group(znGroup).optString("groupid")));
	}

	@Implementation
	protected static String getName(long znGroup)
	{
		return group(znGroup).optString("name");
	}

	@Implementation
	protected static boolean isThirdparty(long znGroup)
	{
		return group(znGroup).optBoolean("thirdparty");
	}

	@Implementation
	protected static boolean isCurUserCreator(long znGroup)
	{
		return group(znGroup).optInt("creator") == TUserWrapper.curUser();
	}

	@Implementation
	protected static int getCreator(long znGroup)
	{
		return group(znGroup).optInt("creator");
	}

	/**
	 * The creation time in the core's strftime form (%Y, %m, %d, %H, %M), in UTC.
	 */
	@Implementation
	protected static String getCreateTimeString(long znGroup, String timeformat)
	{
		String pattern = timeformat.replace("%Y", "yyyy").replace("%m", "MM").replace("%d", "dd")
				.replace("%H", "HH").replace("%M", "mm");
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(group(znGroup).optLong("created") * 1000));
	}

	@Implementation
	protected static void putInName(long znGroup, String value)
	{
		ShadowGroupListData.put(group(znGroup), "name", value);
		notifyGroupChanged(znGroup, GroupData.GroupChange_SetName, 0, 0, 0);
	}

	/**
	 * Adds (type 2) or removes (type 3) the users; false when there is none to add or remove. The
	 * result comes as one event of the type with actiontype PersonChange_End, naming the last user.
	 */
	@Implementation
	public static boolean startChangeMembers(long znGroup, int type, int[] users)
	{
		JSONArray members = members(znGroup);
		int last = 0;
		for (int i = 0; users != null && i < users.length; i++)
		{
			int index = indexOf(members, users[i]);
			if (type == GroupData.GroupChange_AddMember && index < 0)
				members.put(users[i]);
			else if (type == GroupData.GroupChange_RemoveMember && index >= 0)
				members.remove(index);
			else
				continue;
			last = users[i];
		}
		if (last == 0)
			return false;
		ShadowGroupListData.put(group(znGroup), "members", members);
		notifyGroupChanged(znGroup, type, 0, GroupData.PersonChange_End, peerid(last));
		return true;
	}

	@Implementation
	protected static void closeGroup(long znGroup)
	{
		removeGroup(znGroup, GroupListData.GroupListChange_CloseGroup);
	}

	@Implementation
	protected static void leaveGroup(long znGroup)
	{
		removeGroup(znGroup, GroupListData.GroupListChange_LeaveGroup);
	}

	/**
	 * The group leaves the signed-in user's list: closed, it is gone; left, the user is no member.
	 */
	private static void removeGroup(long znGroup, int changetype)
	{
		JSONObject group = group(znGroup);
		JSONArray members = members(znGroup);
		JSONArray groups = ShadowGroupListData.groups();
		if (changetype == GroupListData.GroupListChange_LeaveGroup)
			members.remove(indexOf(members, TUserWrapper.curUser()));
		else
			for (int i = 0; i < groups.length(); i++)
				if (groups.optJSONObject(i) == group)
					groups.remove(i);
		ShadowGroupListData.notifyListChanged(changetype, 0, group.optInt("groupid"));
	}
}
