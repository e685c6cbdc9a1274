// Stand-in for the native client core: the groups of core-data.json, found by their id, as the
// group chat needs them.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.group.GroupData;
import com.velvivex.teampel.group.GroupListData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GroupListData.class)
public class ShadowGroupListData
{
	@Implementation
	public static GroupData getGroupFromID(int groupId)
	{
		JSONObject group = CoreData.find("groups", "groupid", groupId);
		return group == null ? null : new GroupData(group.optLong("handle"), groupId);
	}
}
