// Stand-in for the native client core: the watchers of users' data, told when a user's data
// changes.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.user.TeampelUserList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;

@Implements(TeampelUserList.class)
public class ShadowTeampelUserList
{
	private static final HashMap<Integer, ArrayList<TeampelUserList.TeampelUserDataChangeNotify>> sListeners = new HashMap<Integer, ArrayList<TeampelUserList.TeampelUserDataChangeNotify>>();

	public static void reset()
	{
		sListeners.clear();
	}

	/**
	 * Tells each watcher of the user of the change; the screens that watch name the arguments
	 * (event, userid).
	 */
	static void notifyUserData(int userid, long type)
	{
		ArrayList<TeampelUserList.TeampelUserDataChangeNotify> listeners = sListeners.get(userid);
		if (listeners == null)
			return;
		for (TeampelUserList.TeampelUserDataChangeNotify listener : new ArrayList<TeampelUserList.TeampelUserDataChangeNotify>(listeners))
			listener.onUserDataNotify(type, userid);
	}

	@Implementation
	public static void registerUserDataChangeNotify(int userid, TeampelUserList.TeampelUserDataChangeNotify listener)
	{
		ArrayList<TeampelUserList.TeampelUserDataChangeNotify> listeners = sListeners.get(userid);
		if (listeners == null)
			sListeners.put(userid, listeners = new ArrayList<TeampelUserList.TeampelUserDataChangeNotify>());
		listeners.add(listener);
	}

	@Implementation
	public static void unregisterUserDataChangeNotify(int userid, TeampelUserList.TeampelUserDataChangeNotify listener)
	{
		ArrayList<TeampelUserList.TeampelUserDataChangeNotify> listeners = sListeners.get(userid);
		if (listeners != null)
			listeners.remove(listener);
	}

	@Implementation
	public static void registerTeampelUserEvent(int[] useridlist, TeampelUserList.TeampelUserDataChangeNotify listener)
	{
		for (int userid : useridlist)
			registerUserDataChangeNotify(userid, listener);
	}

	@Implementation
	public static void unregisterTeampelUserEvent(int[] useridlist, TeampelUserList.TeampelUserDataChangeNotify listener)
	{
		for (int userid : useridlist)
			unregisterUserDataChangeNotify(userid, listener);
	}
}
