/*
 * Wraps native team-directory calls for Java code. createNodeById fetches one node through JNI and
 * copies its type, name, child node ids, direct user ids and all user ids into a plain TeamNode.
 * Listeners for team-list changes are kept in a static list, and the native event subscription
 * exists only while that list is non-empty. onEvent notifies a snapshot of the listeners.
 */
package com.velvivex.teampel.people;

import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

import java.util.ArrayList;

public class PeopleWrapper 
{
	/**
	 * Enclosing instance needed to create the non-static TeamNode class.
	 */
	private static final PeopleWrapper sObjWrapper = new PeopleWrapper();
	
	//////////////////////// Team Node Type //////////////////////// 
	public static final int ZTNT_Normal = 0;
	/**
	 * Node type values compared against TeamNode.type; buildItems in PeopleBridge drops
	 * ZTNT_Viewer nodes when viewers are excluded.
	 */
	public static final int ZTNT_Viewer = 1;
	public static final int ZTNT_Admin	= 2;
	
	//////////////////////// Interface ITeamEventHandler//////////////////////// 
	public static interface ITeamEventHandler
	{
		public void onTeamListChanged();
	}
	
	private static final ArrayList<ITeamEventHandler> s_ArrTeamEvents = new ArrayList<PeopleWrapper.ITeamEventHandler>();
	
	public static void registerEventHandler(ITeamEventHandler handler)
	{
		// The native subscription is made when the first handler arrives, before that handler is
		// added to the list.
		if (s_ArrTeamEvents.isEmpty())
		{
			registerEvent();
			Utility.OutputDebug("PeopleWrapper.registerEvent");
		}
		
		// The list does not reject duplicates, so a handler added twice is notified twice and must
		// be removed twice.
		s_ArrTeamEvents.add(handler);
		Utility.OutputDebug("PeopleWrapper.registerEventHandler");
	}
	
	public static void unregisterEventHandler(ITeamEventHandler handler)
	{
		// remove drops one occurrence. Once the list is empty the native subscription is released,
		// and this also runs when removing a handler that was never registered leaves the list
		// empty.
		s_ArrTeamEvents.remove(handler);
		Utility.OutputDebug("PeopleWrapper.unregisterEventHandler");
		
		if (s_ArrTeamEvents.isEmpty())
		{
			unregisterEvent();
			Utility.OutputDebug("PeopleWrapper.unregisterEvent");
		}
	}
	
	private static ArrayList<ITeamEventHandler> getCopyList()
	{
		return new ArrayList<ITeamEventHandler>(s_ArrTeamEvents); 
	}
	
	public static void onEvent()
	{
		Utility.OutputDebug("PeopleWrapper.onEvent");
		
		// Iterating a copy lets a handler register or unregister during its callback without a
		// ConcurrentModificationException.
		final ArrayList<ITeamEventHandler> tmpArr = getCopyList();
		for (final ITeamEventHandler handler : tmpArr) 
		{
			handler.onTeamListChanged();
		}
	}
	
	//////////////////////// JNI Wrapper //////////////////////// 
	public final class TeamNode
	{
		public int nodeid;
		public int type;
		public String name;
		public int[] nodes;
		public int[] users;
		public int[] allusers;
	}
	
	public static TeamNode createNodeById(int nodeid, final boolean includeViewer, final boolean includeAdmin)
	{
		final JniParameter parameter = createNodeParameterById(nodeid, includeViewer, includeAdmin);
		
		final TeamNode node = sObjWrapper.new TeamNode();
		
		// The id is taken from the argument; the other fields are read by key from the native
		// result.
		node.nodeid = nodeid;
		node.type	= parameter.getIntValue("type");
		node.name	= parameter.getStringValue("name");
		node.nodes	= parameter.getIntArrayValue("nodes");
		node.users	= parameter.getIntArrayValue("users");
		node.allusers = parameter.getIntArrayValue("allusers");
		
		return node;
	}
	
	private static native JniParameter createNodeParameterById(int nodeid, final boolean includeViewer, final boolean includeAdmin);
	
	public static native boolean isShowIP();
	
	public static native boolean isUserViewer(final int userid);
	
	public static boolean isSelfViewer()
	{
		// Checks the viewer status of the current user id from TUserWrapper.
		return isUserViewer(TUserWrapper.curUser());
	}
	
	public static native boolean isUserInAdmin(final int userid);
	
	public static native boolean isUserInTeam(final int userid);
	
	public static native String getCompanyName();
	
	private static native void registerEvent();

	private static native void unregisterEvent();
	
	public static native boolean isSortByUserOrder();
}
