// Stand-in for the native client core: the project list (the projects of core-data.json that the
// signed-in user is a member of) and the project folders of core-data.json; creating a project or
// a folder adds it there and tells the list's observers, and opening a project opens its chat
// session as the core does; renaming, moving and removing a folder and moving a project change
// them there and tell the observers the same way. Also the check of a document name and the
// creation of a folder of project documents, added to "projectfiles", and the renaming, moving and
// deleting of documents there.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectFileData;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ProjectListData.class)
public class ShadowProjectListData
{
	@RealObject
	private ProjectListData mList;

	static JSONArray array(String key)
	{
		JSONArray items = CoreData.data().optJSONArray(key);
		if (items == null)
		{
			items = new JSONArray();
			try
			{
				CoreData.data().put(key, items);
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return items;
	}

	/** the largest value of the field in the array, 0 when it is empty */
	static long max(JSONArray items, String field)
	{
		long max = 0;
		for (int i = 0; i < items.length(); i++)
			max = Math.max(max, items.optJSONObject(i).optLong(field));
		return max;
	}

	static void listChanged(final int type, final int result, final int projectid)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ProjectListData.onProjectListChanged(type, result, projectid, 0);
			}
		});
	}

	@Implementation
	protected void doGetAllCatalogs()
	{
		JSONArray folders = array("projectfolders");
		int[] ids = new int[folders.length()];
		int[] parents = new int[ids.length];
		long[] handles = new long[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = folders.optJSONObject(i).optInt("id");
			parents[i] = folders.optJSONObject(i).optInt("parentid");
			handles[i] = folders.optJSONObject(i).optLong("handle");
		}
		JniParameter param = new JniParameter();
		param.setIntArrayValue("id", ids);
		param.setIntArrayValue("parentid", parents);
		param.setLongArrayValue("pointerval", handles);
		mList.createCatalogDatas(param);
	}

	/** the projects that the signed-in user is a member of: the user's project list */
	static JSONArray mine()
	{
		JSONArray projects = array("projects");
		JSONArray mine = new JSONArray();
		int self = TUserWrapper.curUser();
		for (int i = 0; i < projects.length(); i++)
		{
			JSONArray members = projects.optJSONObject(i).optJSONArray("members");
			for (int j = 0; members != null && j < members.length(); j++)
				if (members.optJSONObject(j).optInt("userid") == self)
				{
					mine.put(projects.optJSONObject(i));
					break;
				}
		}
		return mine;
	}

	@Implementation
	protected void doGetAllProjects()
	{
		JSONArray projects = mine();
		int[] ids = new int[projects.length()];
		int[] catalogs = new int[ids.length];
		long[] handles = new long[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = projects.optJSONObject(i).optInt("id");
			catalogs[i] = projects.optJSONObject(i).optInt("catalogid");
			handles[i] = projects.optJSONObject(i).optLong("handle");
		}
		JniParameter param = new JniParameter();
		param.setIntArrayValue("id", ids);
		param.setIntArrayValue("catalogid", catalogs);
		param.setLongArrayValue("pointerval", handles);
		mList.createProjectDatas(param);
	}

	@Implementation
	public static int getCatalogNum()
	{
		return array("projectfolders").length();
	}

	@Implementation
	public static int getProjectNum()
	{
		return mine().length();
	}

	@Implementation
	public static boolean catalogExist(int catalogid)
	{
		return CoreData.find("projectfolders", "id", catalogid) != null;
	}

	@Implementation
	public static String getCatalogNameByID(int catalogID)
	{
		JSONObject folder = CoreData.find("projectfolders", "id", catalogID);
		return folder == null ? null : folder.optString("name");
	}

	/**
	 * Adds the folder under its parent; the list hears of it as a folder added.
	 */
	@Implementation
	public static boolean createCatalog(String name, int parentid) throws JSONException
	{
		JSONArray folders = array("projectfolders");
		JSONObject folder = new JSONObject();
		folder.put("id", max(folders, "id") + 1);
		folder.put("handle", Math.max(max(folders, "handle"), 300) + 1);
		folder.put("parentid", parentid);
		folder.put("name", name);
		folders.put(folder);
		listChanged(ProjectListData.ProjectListChange_AddCatalog, 0, 0);
		return true;
	}

	@Implementation
	public static boolean editCatalog(String name, int catalogid) throws JSONException
	{
		JSONObject folder = CoreData.find("projectfolders", "id", catalogid);
		if (folder == null)
			return false;
		folder.put("name", name);
		listChanged(ProjectListData.ProjectListChange_EditCatalog, 0, 0);
		return true;
	}

	/**
	 * Removes the folder and the folders in it; the projects that they held go to the folder's
	 * parent.
	 */
	@Implementation
	public static boolean removeCatalog(int catalogid) throws JSONException
	{
		JSONObject folder = CoreData.find("projectfolders", "id", catalogid);
		if (folder == null)
			return false;
		removeFolder(catalogid, folder.optInt("parentid"));
		listChanged(ProjectListData.ProjectListChange_RemoveCatalog, 0, 0);
		return true;
	}

	private static void removeFolder(int catalogid, int parentid) throws JSONException
	{
		JSONArray folders = array("projectfolders");
		for (int i = folders.length() - 1; i >= 0; i--)
		{
			if (folders.optJSONObject(i).optInt("parentid") == catalogid)
				removeFolder(folders.optJSONObject(i).optInt("id"), parentid);
		}
		for (int i = folders.length() - 1; i >= 0; i--)
		{
			if (folders.optJSONObject(i).optInt("id") == catalogid)
				folders.remove(i);
		}
		JSONArray projects = array("projects");
		for (int i = 0; i < projects.length(); i++)
		{
			if (projects.optJSONObject(i).optInt("catalogid") == catalogid)
				projects.optJSONObject(i).put("catalogid", parentid);
		}
	}

	/**
	 * Moves the folder into the folder parentid (0: the top of the list).
	 */
	@Implementation
	public static boolean movetoCatalog(int zSrcFolder, int parentid) throws JSONException
	{
		JSONObject folder = CoreData.find("projectfolders", "id", zSrcFolder);
		if (folder == null)
			return false;
		folder.put("parentid", parentid);
		listChanged(ProjectListData.ProjectListChange_MoveToCatalog, 0, 0);
		return true;
	}

	/**
	 * Puts the project into the folder catalogid (0: the top of the list).
	 */
	@Implementation
	public static boolean setCatalog(int projectid, int catalogid) throws JSONException
	{
		JSONObject project = CoreData.find("projects", "id", projectid);
		if (project == null)
			return false;
		project.put("catalogid", catalogid);
		listChanged(ProjectListData.ProjectListChange_MoveToCatalog, 0, projectid);
		return true;
	}

	/**
	 * Adds the project to the folder, with the signed-in user as its manager and only member;
	 * the list hears of it as a project created.
	 */
	@Implementation
	public static boolean createProject(String name, int catalogid) throws JSONException
	{
		JSONArray projects = array("projects");
		JSONObject project = new JSONObject();
		int id = (int)max(projects, "id") + 1;
		int self = TUserWrapper.curUser();
		project.put("id", id);
		project.put("handle", Math.max(max(projects, "handle"), 200) + 1);
		project.put("catalogid", catalogid);
		project.put("name", name);
		project.put("bulletin", "");
		project.put("manager", self);
		project.put("createtime", System.currentTimeMillis() / 1000);
		project.put("members", new JSONArray().put(new JSONObject().put("userid", self).put("role", 1)));
		project.put("schedule", new JSONObject().put("progress", 0));
		project.put("events", new JSONArray());
		projects.put(project);
		listChanged(ProjectListData.ProjectListChange_CreateProject, 0, id);
		return true;
	}

	@Implementation
	public static ProjectData getProjectFromID(int projectID)
	{
		JSONObject project = CoreData.find("projects", "id", projectID);
		if (project == null)
			return null;
		ProjectData data = new ProjectData(project.optLong("handle"), projectID);
		data.setCatalogID(project.optInt("catalogid"));
		return data;
	}

	/**
	 * The project's chat session, made when the project has none yet, is opened: it becomes the
	 * active session, as when a chat is opened from the session list.
	 */
	@Implementation
	public static void openChatSession(final int projectid) throws JSONException
	{
		JSONObject project = CoreData.find("projects", "id", projectid);
		if (project == null)
			return;
		JSONArray sessions = array("sessions");
		JSONObject session = null;
		for (int i = 0; i < sessions.length(); i++)
		{
			JSONObject item = sessions.optJSONObject(i);
			if (item.optString("type").equals("session.projectchat") && item.optString("id").equals(projectid + ""))
				session = item;
		}
		if (session == null)
		{
			session = new JSONObject();
			session.put("handle", max(sessions, "handle") + 1);
			session.put("type", "session.projectchat");
			session.put("id", projectid + "");
			session.put("title", project.optString("name"));
			session.put("icon", "message_project");
			session.put("lastmessage", "");
			session.put("time", project.optLong("createtime"));
			session.put("unread", 0);
			sessions.put(session);
		}
		ShadowSessionListWrapper.openSessionByID("session.projectchat", projectid + "");
	}

	private static int sNextOperation = 1;

	static void reset()
	{
		sNextOperation = 1;
	}

	/**
	 * A name is a file name: not empty, none of the characters that no file name may hold.
	 */
	@Implementation
	public static boolean isFileNameValid(String filename)
	{
		return filename != null && !filename.isEmpty() && !filename.matches(".*[\\\\/:*?\"<>|].*");
	}

	/**
	 * Creates the folder in the folder zFile and returns the operation, whose result follows.
	 */
	@Implementation
	public static int createFileFolder(long zFile, String zFolderName)
	{
		final int projectID = (int)(zFile / ShadowProjectFileData.HANDLES);
		final int parentID = (int)(zFile % ShadowProjectFileData.HANDLES);
		JSONObject folder = new JSONObject();
		CoreFiles.put(folder, "project", projectID);
		CoreFiles.put(folder, "fileid", ShadowProjectFileData.nextFileID());
		CoreFiles.put(folder, "parent", parentID);
		CoreFiles.put(folder, "type", ProjectFileData.ProjectFileType_Folder);
		CoreFiles.put(folder, "name", zFolderName);
		CoreFiles.put(folder, "size", 0);
		CoreFiles.put(folder, "time", System.currentTimeMillis() / 1000);
		CoreFiles.put(folder, "sender", CoreFiles.selfPeerID());
		ShadowProjectFileData.documents().put(folder);
		int operation = sNextOperation++;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ShadowProjectFileData.notifyFolder(projectID, parentID, ProjectFileData.ProjectFileChange_AddChild);
			}
		});
		ShadowProjectData.operationDone(projectID, operation, ProjectFileData.ProjectFileChange_CreateChild, 0);
		return operation;
	}

	/**
	 * Deletes the document zFile, with what a folder holds, and returns the operation, whose
	 * result follows.
	 */
	@Implementation
	public static int deleteFile(long zFile)
	{
		final int projectID = (int)(zFile / ShadowProjectFileData.HANDLES);
		int fileID = (int)(zFile % ShadowProjectFileData.HANDLES);
		final int parentID = ShadowProjectFileData.document(projectID, fileID).optInt("parent");
		removeDocument(projectID, fileID);
		int operation = sNextOperation++;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ShadowProjectFileData.notifyFolder(projectID, parentID, ProjectFileData.ProjectFileChange_DeleteChild);
			}
		});
		ShadowProjectData.operationDone(projectID, operation, ProjectFileData.ProjectFileChange_Delete, 0);
		return operation;
	}

	private static void removeDocument(int projectID, int fileID)
	{
		for (JSONObject child : ShadowProjectFileData.children(projectID, fileID))
			removeDocument(projectID, child.optInt("fileid"));
		JSONObject document = ShadowProjectFileData.document(projectID, fileID);
		JSONArray documents = ShadowProjectFileData.documents();
		for (int i = 0; i < documents.length(); i++)
			if (documents.optJSONObject(i) == document)
				documents.remove(i);
	}

	@Implementation
	public static int renameFile(long zFile, String zNewName)
	{
		final int projectID = (int)(zFile / ShadowProjectFileData.HANDLES);
		final int fileID = (int)(zFile % ShadowProjectFileData.HANDLES);
		final JSONObject document = ShadowProjectFileData.document(projectID, fileID);
		CoreFiles.put(document, "name", zNewName);
		int operation = sNextOperation++;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ShadowProjectFileData.notifyFolder(projectID, fileID, ProjectFileData.ProjectFileChange_Rename);
				ShadowProjectFileData.notifyFolder(projectID, document.optInt("parent"), ProjectFileData.ProjectFileChange_UpdateChildInfo);
			}
		});
		ShadowProjectData.operationDone(projectID, operation, ProjectFileData.ProjectFileChange_Rename, 0);
		return operation;
	}

	/**
	 * Moves the document zFile into the folder zNewCatalog.
	 */
	@Implementation
	public static int movetoFile(long zFile, long zNewCatalog)
	{
		final int projectID = (int)(zFile / ShadowProjectFileData.HANDLES);
		JSONObject document = ShadowProjectFileData.document(projectID, (int)(zFile % ShadowProjectFileData.HANDLES));
		final int fromID = document.optInt("parent");
		final int toID = (int)(zNewCatalog % ShadowProjectFileData.HANDLES);
		CoreFiles.put(document, "parent", toID);
		int operation = sNextOperation++;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ShadowProjectFileData.notifyFolder(projectID, fromID, ProjectFileData.ProjectFileChange_DeleteChild);
				ShadowProjectFileData.notifyFolder(projectID, toID, ProjectFileData.ProjectFileChange_AddChild);
			}
		});
		ShadowProjectData.operationDone(projectID, operation, ProjectFileData.ProjectFileChange_Move, 0);
		return operation;
	}
}
