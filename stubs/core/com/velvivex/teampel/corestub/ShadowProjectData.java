// Stand-in for the native client core: one project of core-data.json (a project's handle is its
// "handle" there): its name, bulletin, manager, members, creation time and events. Renaming, a new
// bulletin and member changes (adding, removing, making and cancelling leaders) change that
// project and reach the observers the app registered on the project, and a new event reaches its
// event observers, as the core tells them. Closing a project removes it, leaving it removes the
// signed-in user from its members; either closes its chat. The unread members of a message of its
// chat are the message's "unread" users. Also a
// project's root folder of documents (its handle, see ShadowProjectFileData) and the observers of
// the results of the file operations of a project.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.project.ProjectMemberData;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(ProjectData.class)
public class ShadowProjectData
{
	/** the project objects that registered for changes, and for new events */
	private static final ArrayList<ProjectData> sObservers = new ArrayList<ProjectData>();
	private static final ArrayList<ProjectData> sEventObservers = new ArrayList<ProjectData>();

	@RealObject
	private ProjectData mProject;

	public static void reset()
	{
		sObservers.clear();
		sEventObservers.clear();
		sFileObservers.clear();
		sNextFileObserver = 1;
	}

	static JSONObject project(long handle)
	{
		JSONObject project = CoreData.find("projects", "handle", handle);
		return project == null ? new JSONObject() : project;
	}

	private static JSONArray members(long handle)
	{
		JSONArray members = project(handle).optJSONArray("members");
		return members == null ? new JSONArray() : members;
	}

	private static int role(long handle, int userid)
	{
		JSONArray members = members(handle);
		for (int i = 0; i < members.length(); i++)
			if (members.optJSONObject(i).optInt("userid") == userid)
				return members.optJSONObject(i).optInt("role");
		return -1;
	}

	private static int peerid(int userid)
	{
		JSONObject user = CoreData.find("users", "userid", userid);
		return user == null ? 0 : user.optInt("peerid");
	}

	/**
	 * Tells the observers of the project of a change: its type, result, the project and, for
	 * member changes, the action and the member's peer id.
	 */
	static void changed(long handle, final int type, final int actiontype, final int memberid)
	{
		final int projectid = project(handle).optInt("id");
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				JniParameter param = new JniParameter();
				param.setIntValue("ProjectID", projectid);
				param.setIntValue("Type", type);
				param.setIntValue("Result", 0);
				// the one observer that reads it (the member management screen) takes it for the
				// project id
				param.setIntValue("ID", projectid);
				param.setIntValue("actiontype", actiontype);
				param.setIntValue("memberid", memberid);
				for (ProjectData observer : new ArrayList<ProjectData>(sObservers))
					if (observer.getProjectID() == projectid)
						observer.onProjectChanged(param);
			}
		});
	}

	/**
	 * Adds an event by the signed-in user to the project and tells its event observers.
	 */
	static void addEvent(long handle, int type, String text) throws JSONException
	{
		final JSONObject event = new JSONObject();
		event.put("type", type);
		event.put("sender", peerid(TUserWrapper.curUser()));
		event.put("text", text);
		event.put("time", System.currentTimeMillis() / 1000);
		project(handle).getJSONArray("events").put(event);
		final int projectid = project(handle).optInt("id");
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				for (ProjectData observer : new ArrayList<ProjectData>(sEventObservers))
					if (observer.getProjectID() == projectid)
						observer.onEventAdded(projectid, event.optLong("time"), eventText(event));
			}
		});
	}

	private static String eventText(JSONObject event)
	{
		return PlatformBridge.getProjectEventString(event.optInt("type"), event.optInt("sender"),
				event.optString("text"), null, 0);
	}

	@Implementation
	protected static String getName(long znProject)
	{
		return project(znProject).optString("name");
	}

	@Implementation
	public static String doGetName(long znProject)
	{
		return getName(znProject);
	}

	@Implementation
	protected static String getBulletin(long znProject)
	{
		return project(znProject).optString("bulletin");
	}

	@Implementation
	protected static int getManager(long znProject)
	{
		return project(znProject).optInt("manager");
	}

	@Implementation
	protected static boolean isThirdparty(long znProject)
	{
		return project(znProject).optBoolean("thirdparty");
	}

	@Implementation
	protected static boolean isCurUserRoleManager(long znProject)
	{
		return role(znProject, TUserWrapper.curUser()) == ProjectMemberData.UIPrjMemRole_Manager;
	}

	/**
	 * The manager and the leaders manage the members.
	 */
	@Implementation
	protected static boolean isCurUserCanMgrMember(long znProject)
	{
		int role = role(znProject, TUserWrapper.curUser());
		return role == ProjectMemberData.UIPrjMemRole_Manager || role == ProjectMemberData.UIPrjMemRole_Leader;
	}

	@Implementation
	protected static ProjectMemberData[] getProjectMembers(long znProject)
	{
		JSONArray members = members(znProject);
		ProjectMemberData[] list = new ProjectMemberData[members.length()];
		for (int i = 0; i < list.length; i++)
			list[i] = new ProjectMemberData(members.optJSONObject(i).optInt("userid"), members.optJSONObject(i).optInt("role"));
		return list;
	}

	@Implementation
	protected static String getCreateTimeString(long znProject, String format)
	{
		return JavaNativeWrapper.NativeFormatTime(project(znProject).optLong("createtime") * ShadowSessionListWrapper.MICROS, format);
	}

	@Implementation
	protected static void putInName(long znProject, String name) throws JSONException
	{
		project(znProject).put("name", name);
		addEvent(znProject, ProjectListData.ProjectEvent_SetName, "");
		changed(znProject, ProjectData.ProjectChange_SetName, 0, 0);
		ShadowProjectListData.listChanged(ProjectListData.ProjectListChange_SetProjectName, 0, project(znProject).optInt("id"));
	}

	@Implementation
	protected static void putInBulletin(long znProject, String bulletin) throws JSONException
	{
		project(znProject).put("bulletin", bulletin);
		addEvent(znProject, ProjectListData.ProjectEvent_SetBulletin, ProjectListData.SetBulletin_Change + "");
		changed(znProject, ProjectData.ProjectChange_SetBulletin, 0, 0);
	}

	private static int memberIndex(long handle, int userid)
	{
		JSONArray members = members(handle);
		for (int i = 0; i < members.length(); i++)
			if (members.optJSONObject(i).optInt("userid") == userid)
				return i;
		return -1;
	}

	/**
	 * Changing members: adding (2) lets the users who are not members yet join as plain members,
	 * removing (3) takes the members out, making leaders (4) and cancelling leaders (5) set the
	 * members' role to leader or plain member. The observers hear of it once, with the first user
	 * changed. False when no user was changed.
	 */
	@Implementation
	public static boolean startChangeMembers(long znProject, int addMember, int[] users) throws JSONException
	{
		if (users == null)
			return false;
		int first = 0;
		for (int userid : users)
		{
			int index = memberIndex(znProject, userid);
			int event;
			if (addMember == ProjectData.ProjectChange_AddMember && index < 0)
			{
				members(znProject).put(new JSONObject().put("userid", userid).put("role", ProjectMemberData.UIPrjMemRole_User));
				event = ProjectListData.ProjectEvent_AddMember;
			}
			else if (addMember == ProjectData.ProjectChange_RemoveMember && index >= 0)
			{
				members(znProject).remove(index);
				event = ProjectListData.ProjectEvent_RemoveMember;
			}
			else if (addMember == ProjectData.ProjectChange_AssignAdmin && index >= 0)
			{
				members(znProject).optJSONObject(index).put("role", ProjectMemberData.UIPrjMemRole_Leader);
				event = ProjectListData.ProjectEvent_AssignAsAdmin;
			}
			else if (addMember == ProjectData.ProjectChange_CancelAdmin && index >= 0)
			{
				members(znProject).optJSONObject(index).put("role", ProjectMemberData.UIPrjMemRole_User);
				event = ProjectListData.ProjectEvent_CancelAsAdmin;
			}
			else
				continue;
			addEvent(znProject, event, peerid(userid) + "");
			if (first == 0)
				first = userid;
		}
		if (first == 0)
			return false;
		changed(znProject, addMember, 2, peerid(first));
		return true;
	}

	/**
	 * The project's chat session is removed from the session list and its screen closed, as when
	 * the project is gone for the signed-in user.
	 */
	private static void closeChatSession(int projectid)
	{
		JSONArray sessions = CoreData.data().optJSONArray("sessions");
		for (int i = 0; sessions != null && i < sessions.length(); i++)
		{
			final JSONObject session = sessions.optJSONObject(i);
			if (session.optString("type").equals("session.projectchat") && session.optString("id").equals(projectid + ""))
			{
				sessions.remove(i);
				CoreData.post(new Runnable() {
					@Override
					public void run()
					{
						PlatformBridge.onProjectSessionClosed(session.optLong("handle"), true);
						SessionListWrapper.onSessionListChanged();
					}
				});
				return;
			}
		}
	}

	/**
	 * The project is closed for all: it leaves the projects, its chat session closes, and the list
	 * hears of the closing with its result.
	 */
	@Implementation
	protected static void closeProject(long znProject)
	{
		int projectid = project(znProject).optInt("id");
		JSONArray projects = CoreData.data().optJSONArray("projects");
		for (int i = 0; i < projects.length(); i++)
			if (projects.optJSONObject(i).optInt("id") == projectid)
				projects.remove(i--);
		ShadowProjectListData.listChanged(ProjectListData.ProjectListChange_CloseProject, 0, projectid);
		closeChatSession(projectid);
	}

	/**
	 * The signed-in user leaves the members (and so the user's project list), its chat session
	 * closes, and the list hears of the leaving with its result.
	 */
	@Implementation
	protected static void leaveProject(long znProject) throws JSONException
	{
		int projectid = project(znProject).optInt("id");
		int index = memberIndex(znProject, TUserWrapper.curUser());
		if (index >= 0)
			members(znProject).remove(index);
		addEvent(znProject, ProjectListData.ProjectEvent_LeaveProject, "");
		ShadowProjectListData.listChanged(ProjectListData.ProjectListChange_LeaveProject, 0, projectid);
		closeChatSession(projectid);
	}

	/**
	 * The members who have not read the message of the project's chat (its "unread" user ids).
	 */
	@Implementation
	protected static ProjectMemberData[] getProjectUnreadMembers(long znProject, int msgid, int sender)
	{
		JSONObject session = CoreData.find("sessions", "handle",
				ShadowSessionListWrapper.getSessionByID("session.projectchat", project(znProject).optInt("id") + ""));
		JSONArray messages = CoreData.data().optJSONArray("messages");
		ArrayList<ProjectMemberData> unread = new ArrayList<ProjectMemberData>();
		for (int i = 0; session != null && messages != null && i < messages.length(); i++)
		{
			JSONObject message = messages.optJSONObject(i);
			if (message.optLong("session") != session.optLong("handle") || message.optInt("id") != msgid)
				continue;
			for (int userid : CoreData.ints(message.optJSONArray("unread")))
				unread.add(new ProjectMemberData(userid, role(znProject, userid)));
		}
		return unread.toArray(new ProjectMemberData[unread.size()]);
	}

	@Implementation
	public static long getSchedulePtr(long znProject, boolean priv)
	{
		return priv ? ShadowProjectScheduleData.clone(znProject) : znProject;
	}

	@Implementation
	public static long getOrgSchedulePtr(long znProject)
	{
		return znProject;
	}

	@Implementation
	protected long registerProjectObserver(long znProject)
	{
		sObservers.add(mProject);
		return znProject;
	}

	@Implementation
	protected void unregisterProjectObserver(long znProject, long handler)
	{
		sObservers.remove(mProject);
	}

	@Implementation
	protected long registerProjectEventObserver(long znProject)
	{
		sEventObservers.add(mProject);
		return znProject;
	}

	@Implementation
	protected void unregisterProjectEventObserver(long znProject, long handler)
	{
		sEventObservers.remove(mProject);
	}

	/**
	 * Answers with the project's events one by one, newest first (count, time, text), then with
	 * the end mark (-1).
	 */
	@Implementation
	protected int loadEvents(long znProject)
	{
		final JSONArray events = project(znProject).optJSONArray("events");
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				for (int i = events == null ? -1 : events.length() - 1; i >= 0; i--)
					mProject.onLoadEventsRes(i, events.optJSONObject(i).optLong("time"), eventText(events.optJSONObject(i)));
				mProject.onLoadEventsRes(-1, 0, "");
			}
		});
		return 1;
	}

	private static class FileObserver
	{
		int mProjectID;
		int mOperation;
		ProjectData.ProjectFileOperationResultObserver mObserver;
	}

	private static Map<Long, FileObserver> sFileObservers = new HashMap<Long, FileObserver>();
	private static long sNextFileObserver = 1;

	/**
	 * Posts the result of a file operation to its observers, as (operation, type, error).
	 */
	static void operationDone(final int projectID, final int operation, final int type, final int error)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				for (FileObserver observer : new ArrayList<FileObserver>(sFileObservers.values()))
					if (observer.mProjectID == projectID && observer.mOperation == operation)
						observer.mObserver.onProjectFileOperationResult(operation, type, error);
			}
		});
	}

	@Implementation
	protected long getRootFolder(long znProject)
	{
		return ShadowProjectFileData.handle(mProject.getProjectID(), 0);
	}

	@Implementation
	public static long AddProjectFileOperatonResultObserver(int projectID, int resultType, ProjectData.ProjectFileOperationResultObserver observer)
	{
		FileObserver entry = new FileObserver();
		entry.mProjectID = projectID;
		entry.mOperation = resultType;
		entry.mObserver = observer;
		long handle = sNextFileObserver++;
		sFileObservers.put(handle, entry);
		return handle;
	}

	@Implementation
	public static void RemoveProjectFileOperationResultObserver(int projectID, long observerptr)
	{
		sFileObservers.remove(observerptr);
	}
}
