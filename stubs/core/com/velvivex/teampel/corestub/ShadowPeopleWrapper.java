// Stand-in for the native client core: the organisation of core-data.json, a tree of teams whose
// leaves are users.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.people.PeopleWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(PeopleWrapper.class)
public class ShadowPeopleWrapper
{
	@Implementation
	protected static JniParameter createNodeParameterById(int nodeid, boolean includeViewer, boolean includeAdmin)
	{
		JSONObject node = CoreData.find("teams", "nodeid", nodeid);
		if (node == null)
			return null;
		JniParameter param = new JniParameter();
		param.setIntValue("type", PeopleWrapper.ZTNT_Normal);
		param.setStringValue("name", node.optString("name"));
		param.setIntArrayValue("nodes", CoreData.ints(node.optJSONArray("nodes")));
		param.setIntArrayValue("users", CoreData.ints(node.optJSONArray("users")));
		ArrayList<Integer> all = new ArrayList<Integer>();
		allUsers(node, all);
		int[] allusers = new int[all.size()];
		for (int i = 0; i < allusers.length; i++)
			allusers[i] = all.get(i);
		param.setIntArrayValue("allusers", allusers);
		return param;
	}

	private static void allUsers(JSONObject node, ArrayList<Integer> all)
	{
		for (int userid : CoreData.ints(node.optJSONArray("users")))
			all.add(userid);
		for (int child : CoreData.ints(node.optJSONArray("nodes")))
			allUsers(CoreData.find("teams", "nodeid", child), all);
	}

	@Implementation
	public static boolean isUserViewer(int userid)
	{
		JSONObject user = CoreData.find("users", "userid", userid);
		return user != null && user.optBoolean("viewer");
	}

	@Implementation
	public static boolean isUserInAdmin(int userid)
	{
		JSONObject user = CoreData.find("users", "userid", userid);
		return user != null && user.optBoolean("admin");
	}

	@Implementation
	public static boolean isUserInTeam(int userid)
	{
		return CoreData.find("users", "userid", userid) != null;
	}

	@Implementation
	public static String getCompanyName()
	{
		return CoreData.data().optString("company");
	}
}
