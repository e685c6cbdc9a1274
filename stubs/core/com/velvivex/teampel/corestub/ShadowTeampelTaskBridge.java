// Stand-in for the native client core: the tasks of projects that TeampelTaskBridge's natives
// reach. It serves the task filters, tags, task folders, tasks, comments and logs of
// core-data.json ("taskfilters", "tasktags", "taskfolders", "tasks"), the tasks' sub-tasks,
// dependencies and references, the links to them and the user's task rights ("taskrights"),
// applies what a job sends to them (tasks and folders moved, renamed, deleted), and answers
// through the handler objects the app passed in, on the main looper. Filters, tags and folders the
// core has at hand: it answers them within the call, as the screens that size their count requests
// or redraw right after the call expect.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.task.TeampelTask;
import com.velvivex.teampel.task.TeampelTaskBridge;
import com.velvivex.teampel.task.TeampelTaskComment;
import com.velvivex.teampel.task.TeampelTaskFilter;
import com.velvivex.teampel.task.TeampelTaskFolder;
import com.velvivex.teampel.task.TeampelTaskLog;
import com.velvivex.teampel.task.TeampelTaskReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(TeampelTaskBridge.class)
public class ShadowTeampelTaskBridge
{
	// operation types the core reports with a result
	private static final int OP_NEW_TASK = 3;
	private static final int OP_DEL_TASK = 4;
	private static final int OP_MODIFY_TASK = 5;
	private static final int OP_NEW_COMMENT = 9;
	private static final int OP_MODIFY_TASKTAGS = 17;
	private static final int OP_NEW_TASK_FOLDER = 19;
	private static final int OP_MODIFY_TASK_FOLDER = 20;
	private static final int OP_DEL_TASK_FOLDER = 21;
	private static final int OP_MOVE_TASK_FOLDER = 22;
	private static final int OP_MOVE_TASK = 23;
	private static final int OP_CHANGE_PARENT = 24;
	// notification types
	private static final int NOTIFY_TASK_NEWED = 10;
	private static final int NOTIFY_TASK_DELETED = 11;
	private static final int NOTIFY_TASK_MODIFIED = 12;
	private static final int NOTIFY_TASK_TAGS_CHANGED = 40;
	private static final int NOTIFY_TASKFOLDER_NEWED = 50;
	private static final int NOTIFY_TASKFOLDER_MODIFIED = 51;
	private static final int NOTIFY_TASKFOLDER_DELETED = 52;
	private static final int NOTIFY_TASKFOLDER_MOVED = 53;

	private static long sNextHandle = 1;
	/** handles of loads and operations that the app cancelled before their answer came */
	private static HashSet<Long> sCancelled = new HashSet<Long>();
	/** data notify handlers by handle: project 0 for all projects, task 0 for all tasks */
	private static LinkedHashMap<Long, Object[]> sDataNotify = new LinkedHashMap<Long, Object[]>();
	private static LinkedHashMap<Long, TeampelTaskBridge.ITagNotifyHandler> sTagNotify = new LinkedHashMap<Long, TeampelTaskBridge.ITagNotifyHandler>();
	private static LinkedHashMap<Long, TeampelTaskBridge.IReminderNotifyHandler> sReminderNotify = new LinkedHashMap<Long, TeampelTaskBridge.IReminderNotifyHandler>();
	/** the comment a new-comment operation made, by its handle */
	private static HashMap<Long, JSONObject> sCommentResults = new HashMap<Long, JSONObject>();

	public static void reset()
	{
		sNextHandle = 1;
		sCancelled.clear();
		sDataNotify.clear();
		sTagNotify.clear();
		sReminderNotify.clear();
		sCommentResults.clear();
	}

	private static long handle()
	{
		return sNextHandle++;
	}

	/** Posts the answer of a load or an operation unless the app cancels it first. */
	private static void answer(final long handle, final Runnable callback)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				if (!sCancelled.remove(handle))
					callback.run();
			}
		});
	}

	private static JSONArray array(String key)
	{
		JSONArray array = CoreData.data().optJSONArray(key);
		if (array == null)
		{
			array = new JSONArray();
			try
			{
				CoreData.data().put(key, array);
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return array;
	}

	private static void put(JSONObject object, String key, Object value)
	{
		try
		{
			object.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the peer id of the signed-in user */
	private static int curPeerID()
	{
		JSONObject account = CoreData.find("accounts", "account", ApplicationWrapper.GetUserAccount());
		JSONObject user = account == null ? null : CoreData.find("users", "userid", account.optInt("userid"));
		return user == null ? 0 : user.optInt("peerid");
	}

	private static long now()
	{
		return System.currentTimeMillis() / 1000;
	}

	// ---- tasks ----

	private static JSONObject taskData(int prjID, int taskID)
	{
		JSONArray tasks = array("tasks");
		for (int i = 0; i < tasks.length(); i++)
		{
			JSONObject task = tasks.optJSONObject(i);
			if (task.optInt("prjid") == prjID && task.optInt("taskid") == taskID)
				return task;
		}
		return null;
	}

	private static int maxID(JSONArray items, String field)
	{
		int max = 0;
		for (int i = 0; items != null && i < items.length(); i++)
			max = Math.max(max, items.optJSONObject(i).optInt(field));
		return max;
	}

	private static int numChildren(JSONObject task)
	{
		int count = 0;
		JSONArray tasks = array("tasks");
		for (int i = 0; i < tasks.length(); i++)
		{
			JSONObject other = tasks.optJSONObject(i);
			if (other.optInt("prjid") == task.optInt("prjid") && other.optInt("parent") == task.optInt("taskid"))
				count++;
		}
		return count;
	}

	private static TeampelTask task(JSONObject t)
	{
		int maxLog = maxID(t.optJSONArray("logs"), "logid");
		int maxComment = maxID(t.optJSONArray("comments"), "commentid");
		return new TeampelTask(t.optInt("prjid"), t.optInt("taskid"), t.optInt("creator"), t.optInt("executer"),
				t.optInt("percent"), t.optInt("priority", 1), t.optInt("reminder", TeampelTask.INVALID_REMINDER),
				t.optInt("flag"), maxLog, maxLog, maxComment, maxComment, t.optString("name"), t.optString("desc"),
				t.optString("attendees"), t.optLong("start"), t.optLong("end"), t.optLong("created"),
				t.optString("tags"), t.optInt("reminderbaseend"), t.optInt("milestone"), t.optInt("workload"),
				t.optInt("folder"), t.optString("deps"), t.optInt("parent"), numChildren(t), refBytes(t.optJSONArray("refs")),
				t.optInt("reminderbymail"));
	}

	/** Writes the fields that a job sends (TeampelTask.ToParams) into the task's data. */
	private static void apply(JSONObject t, JniParameter p)
	{
		put(t, "executer", p.getIntValue("executer"));
		put(t, "percent", p.getIntValue("percent"));
		put(t, "priority", p.getIntValue("priority"));
		put(t, "reminder", p.getIntValue("reminder"));
		put(t, "name", p.getStringValue("name"));
		put(t, "desc", p.getStringValue("description"));
		put(t, "attendees", p.getStringValue("attendeestr"));
		put(t, "start", p.getLongValue("starttime"));
		put(t, "end", p.getLongValue("endtime"));
		put(t, "tags", p.getStringValue("tagsstr"));
		put(t, "reminderbaseend", p.getIntValue("reminderbaseend"));
		put(t, "milestone", p.getIntValue("milestone"));
		put(t, "workload", p.getIntValue("workload"));
		put(t, "folder", p.getIntValue("folderID"));
		put(t, "deps", p.getStringValue("depstr"));
		put(t, "parent", p.getIntValue("parentID"));
		put(t, "reminderbymail", p.getIntValue("reminderbymail"));
		put(t, "refs", refs(p.getBytesValue("refstr")));
	}

	private static Object[] tasks(int prjID, TaskTest test)
	{
		ArrayList<TeampelTask> result = new ArrayList<TeampelTask>();
		JSONArray tasks = array("tasks");
		for (int i = 0; i < tasks.length(); i++)
		{
			JSONObject t = tasks.optJSONObject(i);
			if (t.optInt("prjid") == prjID && test.matches(t))
				result.add(task(t));
		}
		return result.toArray();
	}

	private interface TaskTest
	{
		boolean matches(JSONObject task);
	}

	private static TaskTest tagTest(final int tagID)
	{
		return new TaskTest() {
			@Override
			public boolean matches(JSONObject task)
			{
				return ("," + task.optString("tags") + ",").contains("," + tagID + ",");
			}
		};
	}

	/** The tasks a saved filter selects, by the filter types of the data file. */
	private static TaskTest filterTest(String filterID)
	{
		JSONObject filter = CoreData.find("taskfilters", "fid", filterID);
		final int type = filter == null ? -1 : filter.optInt("type");
		final int me = curPeerID();
		return new TaskTest() {
			@Override
			public boolean matches(JSONObject t)
			{
				int percent = t.optInt("percent");
				switch (type)
				{
				case 1: return t.optInt("executer") == me;
				case 2: return t.optInt("executer") == me && percent == 100;
				case 3: return t.optInt("executer") == me && percent < 100;
				case 10:
				case 30: return true;
				case 11: return percent == 100;
				case 12: return percent < 100;
				case 20: return t.optInt("executer") == 0;
				default: return false;
				}
			}
		};
	}

	private static void notifyData(final int prjID, final int type, final int itemID, final int fields)
	{
		final int user = curPeerID();
		for (final Map.Entry<Long, Object[]> entry : new ArrayList<Map.Entry<Long, Object[]>>(sDataNotify.entrySet()))
		{
			final int prj = (Integer)entry.getValue()[0];
			final int task = (Integer)entry.getValue()[1];
			if ((prj != 0 && prj != prjID) || (task != 0 && task != itemID))
				continue;
			CoreData.post(new Runnable() {
				@Override
				public void run()
				{
					if (sDataNotify.containsKey(entry.getKey()))
						((TeampelTaskBridge.IDataNotifyHandler)entry.getValue()[2]).onDataNotify(entry.getKey(), prjID,
								type, itemID, true, user, now(), fields);
				}
			});
		}
	}

	private static void result(final TeampelTaskBridge.IOperationResultHandler handler, final long op, final int type,
			final int code, final long item)
	{
		if (handler != null)
			answer(op, new Runnable() {
				@Override
				public void run()
				{
					handler.onOperationResult(op, type, code, item);
				}
			});
	}

	@Implementation
	public static boolean isOnline()
	{
		return ApplicationWrapper.GetGaaihoGoState() == ApplicationWrapper.GGS_Online;
	}

	@Implementation
	public static long getCurrentTimeUTC()
	{
		return now();
	}

	@Implementation
	public static String formatDateTime(long gmtTime)
	{
		return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
				.format(new java.util.Date(gmtTime * 1000));
	}

	@Implementation
	public static boolean isStringAllWhiteSpace(String str)
	{
		return str.trim().isEmpty();
	}

	@Implementation
	public static int compareString(String str1, String str2)
	{
		return str1.compareTo(str2);
	}

	@Implementation
	public static boolean IsTaskMapDataReady(int prjID)
	{
		return true;
	}

	@Implementation
	public static boolean IsTaskParentDataReady(int prjID)
	{
		return true;
	}

	@Implementation
	public static boolean isPrjTasksSynced(int prjID)
	{
		return true;
	}

	@Implementation
	public static boolean isPrjFiltersSynced(int prjID)
	{
		return true;
	}

	@Implementation
	public static TeampelTask GetTaskMapData(int prjID, int taskID)
	{
		JSONObject t = taskData(prjID, taskID);
		return t == null ? null : task(t);
	}

	@Implementation
	public static TeampelTask[] GetChildTasks(int prjID, final int parentTaskID)
	{
		Object[] found = tasks(prjID, new TaskTest() {
			@Override
			public boolean matches(JSONObject task)
			{
				return task.optInt("parent") == parentTaskID;
			}
		});
		TeampelTask[] children = new TeampelTask[found.length];
		System.arraycopy(found, 0, children, 0, found.length);
		return children;
	}

	/** A new task of the signed-in user in the folder and under the parent task given, starting and ending now. */
	@Implementation
	public static TeampelTask DefaultTask(int prjID, int folderID, int parentID)
	{
		JSONObject t = new JSONObject();
		put(t, "prjid", prjID);
		put(t, "creator", curPeerID());
		put(t, "folder", folderID);
		put(t, "parent", parentID);
		put(t, "start", now());
		put(t, "end", now());
		return task(t);
	}

	/** The tasks that may become children of the task: all but the task and those above it. */
	@Implementation
	public static TeampelTask[] GetAvailableChildTasks(int prjID, JniParameter task)
	{
		final HashSet<Integer> above = new HashSet<Integer>();
		for (JSONObject t = taskData(prjID, task.getIntValue("taskID")); t != null && !above.contains(t.optInt("taskid"));
				t = taskData(prjID, t.optInt("parent")))
			above.add(t.optInt("taskid"));
		Object[] found = tasks(prjID, new TaskTest() {
			@Override
			public boolean matches(JSONObject t)
			{
				return !above.contains(t.optInt("taskid"));
			}
		});
		TeampelTask[] candidates = new TeampelTask[found.length];
		System.arraycopy(found, 0, candidates, 0, found.length);
		return candidates;
	}

	/** The tasks that the task may depend on: all others but those excluded. */
	@Implementation
	public static TeampelTask[] GetAvailableDependentTasks(int prjID, final JniParameter task, int[] exclude)
	{
		final HashSet<Integer> excluded = new HashSet<Integer>();
		excluded.add(task.getIntValue("taskID"));
		for (int i = 0; exclude != null && i < exclude.length; i++)
			excluded.add(exclude[i]);
		Object[] found = tasks(prjID, new TaskTest() {
			@Override
			public boolean matches(JSONObject t)
			{
				return !excluded.contains(t.optInt("taskid"));
			}
		});
		TeampelTask[] available = new TeampelTask[found.length];
		System.arraycopy(found, 0, available, 0, found.length);
		return available;
	}

	/** Gives each task sent the parent of the same index. */
	@Implementation
	public static long runTaskChangeTaskParentArray(int prjID, JniParameter[] tasks, int[] parentTaskID,
			TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int code = 0;
		for (int i = 0; i < tasks.length; i++)
		{
			int id = tasks[i].getIntValue("taskID");
			JSONObject t = taskData(prjID, id);
			if (t == null)
			{
				code = ERR_NOT_FOUND;
				continue;
			}
			put(t, "parent", parentTaskID[i]);
			notifyData(prjID, NOTIFY_TASK_MODIFIED, id, 0);
		}
		result(handler, op, OP_CHANGE_PARENT, code, 0);
		return op;
	}

	// ---- loads ----

	@Implementation
	public static long loadTaskFilters(final int prjID, final TeampelTaskBridge.ILoadFilterHandler handler)
	{
		final long op = handle();
		final ArrayList<TeampelTaskFilter> filters = new ArrayList<TeampelTaskFilter>();
		JSONArray data = array("taskfilters");
		for (int i = 0; i < data.length(); i++)
		{
			JSONObject f = data.optJSONObject(i);
			filters.add(new TeampelTaskFilter(f.optString("fid"), f.optString("name"), f.optInt("category"), f.optInt("type")));
		}
		for (TeampelTaskFilter tag : tags())
			filters.add(tag);
		handler.onFilterData(op, prjID, 0, filters.toArray());
		return op;
	}

	private static ArrayList<TeampelTaskFilter> tags()
	{
		ArrayList<TeampelTaskFilter> tags = new ArrayList<TeampelTaskFilter>();
		JSONArray data = array("tasktags");
		for (int i = 0; i < data.length(); i++)
		{
			JSONObject t = data.optJSONObject(i);
			tags.add(new TeampelTaskFilter(t.optInt("tagid"), t.optString("name"), t.optInt("r"), t.optInt("g"), t.optInt("b")));
		}
		return tags;
	}

	@Implementation
	public static long loadTags(final TeampelTaskBridge.ILoadFilterHandler handler)
	{
		final long op = handle();
		final Object[] tags = tags().toArray();
		handler.onFilterData(op, 0, 0, tags);
		return op;
	}

	@Implementation
	public static TeampelTaskFilter GetTagByID(int tagID)
	{
		for (TeampelTaskFilter tag : tags())
			if (tag.getTagID() == tagID)
				return tag;
		return null;
	}

	@Implementation
	public static boolean IsTagExist(int tagID)
	{
		return GetTagByID(tagID) != null;
	}

	@Implementation
	public static long runTaskLoadTasksCountByFilter(final int prjID, final String filterID,
			final TeampelTaskBridge.ILoadTasksCountByFilterHandler handler)
	{
		final long op = handle();
		final int count = tasks(prjID, filterTest(filterID)).length;
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.loadTaskCountResult(op, prjID, filterID, 0, count);
			}
		});
		return op;
	}

	@Implementation
	public static long runTaskLoadTasksCountByTag(final int prjID, final int tagID,
			final TeampelTaskBridge.ILoadTasksCountByFilterHandler handler)
	{
		final long op = handle();
		final int count = tasks(prjID, tagTest(tagID)).length;
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.loadTaskCountResult(op, prjID, tagID, 0, count);
			}
		});
		return op;
	}

	@Implementation
	public static long runTaskLoadTasksByFilter(final int prjID, final String filterID,
			final TeampelTaskBridge.ILoadTasksByFilterHandler handler)
	{
		final long op = handle();
		final Object[] tasks = tasks(prjID, filterTest(filterID));
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.onTaskData(op, prjID, filterID, 0, tasks);
			}
		});
		return op;
	}

	@Implementation
	public static long runTaskLoadTasksByTag(final int prjID, final int tagID,
			final TeampelTaskBridge.ILoadTasksByFilterHandler handler)
	{
		final long op = handle();
		final Object[] tasks = tasks(prjID, tagTest(tagID));
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.onTaskData(op, prjID, tagID, 0, tasks);
			}
		});
		return op;
	}

	@Implementation
	public static long runTaskLoadTaskByFolder(final int prjID, final int folderID,
			final TeampelTaskBridge.ILoadTasksByFolderHandler handler)
	{
		final long op = handle();
		final Object[] tasks = tasks(prjID, new TaskTest() {
			@Override
			public boolean matches(JSONObject task)
			{
				return task.optInt("folder") == folderID;
			}
		});
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.onTaskDataOfFolder(op, prjID, folderID, 0, tasks);
			}
		});
		return op;
	}

	@Implementation
	public static long runTaskLoadTask(final int prjID, final int taskID, final TeampelTaskBridge.ILoadTaskByIDHandler handler)
	{
		final long op = handle();
		JSONObject t = taskData(prjID, taskID);
		final TeampelTask task = t == null ? null : task(t);
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.loadTaskByIDResult(op, prjID, taskID, task == null ? ERR_NOT_FOUND : 0, task);
			}
		});
		return op;
	}

	@Implementation
	public static void CancelLoadResultNotify(long handle)
	{
		sCancelled.add(handle);
	}

	@Implementation
	public static void CancelTaskResultNotify(long handle)
	{
		sCancelled.add(handle);
	}

	// ---- folders ----

	private static TeampelTaskFolder folder(JSONObject f)
	{
		int count = 0;
		JSONArray tasks = array("tasks");
		for (int i = 0; i < tasks.length(); i++)
		{
			JSONObject t = tasks.optJSONObject(i);
			if (t.optInt("prjid") == f.optInt("prjid") && t.optInt("folder") == f.optInt("folderid"))
				count++;
		}
		return new TeampelTaskFolder(f.optInt("prjid"), f.optString("name"), f.optInt("folderid"), f.optInt("parent"),
				f.optInt("creator"), f.optLong("created"), f.optLong("modified"), count);
	}

	private static JSONObject folderData(int prjID, int folderID)
	{
		JSONArray folders = array("taskfolders");
		for (int i = 0; i < folders.length(); i++)
		{
			JSONObject f = folders.optJSONObject(i);
			if (f.optInt("prjid") == prjID && f.optInt("folderid") == folderID)
				return f;
		}
		return null;
	}

	/** The root folder is the project's folder of id 0. */
	@Implementation
	public static TeampelTaskFolder GetRootFolder(int prjID)
	{
		return GetFolderByID(prjID, 0);
	}

	@Implementation
	public static TeampelTaskFolder GetFolderByID(int prjID, int folderID)
	{
		JSONObject f = folderData(prjID, folderID);
		return f == null ? null : folder(f);
	}

	@Implementation
	public static TeampelTaskFolder[] GetChildrenFolders(int prjID, int folderID)
	{
		ArrayList<TeampelTaskFolder> children = new ArrayList<TeampelTaskFolder>();
		JSONArray folders = array("taskfolders");
		for (int i = 0; i < folders.length(); i++)
		{
			JSONObject f = folders.optJSONObject(i);
			if (f.optInt("prjid") == prjID && f.optInt("folderid") != folderID && f.optInt("parent") == folderID)
				children.add(folder(f));
		}
		return children.toArray(new TeampelTaskFolder[children.size()]);
	}

	@Implementation
	public static int GetNumChildFolders(int prjID, int folderID)
	{
		return GetChildrenFolders(prjID, folderID).length;
	}

	@Implementation
	public static long loadTaskFolders(final int prjID, final int parentFolderID, final TeampelTaskBridge.ILoadFoldersHandler handler)
	{
		final long op = handle();
		final Object[] folders = GetChildrenFolders(prjID, parentFolderID);
		handler.onFoldersData(op, prjID, parentFolderID, 0, folders);
		return op;
	}

	@Implementation
	public static long runTaskCreateFolder(int prjID, JniParameter folder, JniParameter parentFolder,
			TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		JSONArray folders = array("taskfolders");
		int id = maxID(folders, "folderid") + 1;
		JSONObject f = new JSONObject();
		put(f, "prjid", prjID);
		put(f, "folderid", id);
		put(f, "name", folder.getStringValue("name"));
		put(f, "parent", parentFolder == null ? folder.getIntValue("parentID") : parentFolder.getIntValue("folderID"));
		put(f, "creator", curPeerID());
		folders.put(f);
		notifyData(prjID, NOTIFY_TASKFOLDER_NEWED, id, 0);
		result(handler, op, OP_NEW_TASK_FOLDER, 0, id);
		return op;
	}

	/** Renames the folder to the name of the new one. */
	@Implementation
	public static long runTaskModifyFolder(int prjID, JniParameter folder, JniParameter newFolder,
			TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int id = folder.getIntValue("folderID");
		JSONObject f = folderData(prjID, id);
		if (f != null)
		{
			put(f, "name", newFolder.getStringValue("name"));
			notifyData(prjID, NOTIFY_TASKFOLDER_MODIFIED, id, 0);
		}
		result(handler, op, OP_MODIFY_TASK_FOLDER, f == null ? ERR_NOT_FOUND : 0, id);
		return op;
	}

	/** Deletes the folder with the folders and tasks in it. */
	@Implementation
	public static long runTaskDeleteFolder(int prjID, JniParameter folder, TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int id = folder.getIntValue("folderID");
		if (folderData(prjID, id) == null)
		{
			result(handler, op, OP_DEL_TASK_FOLDER, ERR_NOT_FOUND, id);
			return op;
		}
		deleteFolder(prjID, id);
		notifyData(prjID, NOTIFY_TASKFOLDER_DELETED, id, 0);
		result(handler, op, OP_DEL_TASK_FOLDER, 0, id);
		return op;
	}

	private static void deleteFolder(int prjID, int folderID)
	{
		for (TeampelTaskFolder child : GetChildrenFolders(prjID, folderID))
			deleteFolder(prjID, child.getId());
		for (String key : new String[] {"taskfolders", "tasks"})
		{
			JSONArray items = array(key);
			String field = key.equals("tasks") ? "folder" : "folderid";
			for (int i = items.length() - 1; i >= 0; i--)
				if (items.optJSONObject(i).optInt("prjid") == prjID && items.optJSONObject(i).optInt(field) == folderID)
					items.remove(i);
		}
	}

	@Implementation
	public static long runTaskMoveFolder(int prjID, JniParameter folder, int newParentFolder,
			TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int id = folder.getIntValue("folderID");
		JSONObject f = folderData(prjID, id);
		if (f != null)
		{
			put(f, "parent", newParentFolder);
			notifyData(prjID, NOTIFY_TASKFOLDER_MOVED, id, 0);
		}
		result(handler, op, OP_MOVE_TASK_FOLDER, f == null ? ERR_NOT_FOUND : 0, id);
		return op;
	}

	@Implementation
	public static long runTaskMoveTask(int prjID, JniParameter task, int newParentFolderID,
			TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int id = task.getIntValue("taskID");
		JSONObject t = taskData(prjID, id);
		if (t != null)
		{
			put(t, "folder", newParentFolderID);
			notifyData(prjID, NOTIFY_TASK_MODIFIED, id, 0);
		}
		result(handler, op, OP_MOVE_TASK, t == null ? ERR_NOT_FOUND : 0, id);
		return op;
	}

	// ---- task operations ----

	@Implementation
	public static long runTaskCreateTask(JniParameter task, String log, JniParameter parentTask, JniParameter containerFolder,
			TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int prjID = task.getIntValue("prjID");
		JSONArray tasks = array("tasks");
		int id = maxID(tasks, "taskid") + 1;
		JSONObject t = new JSONObject();
		put(t, "prjid", prjID);
		put(t, "taskid", id);
		put(t, "creator", curPeerID());
		put(t, "created", now());
		apply(t, task);
		if (parentTask != null)
			put(t, "parent", parentTask.getIntValue("taskID"));
		if (containerFolder != null)
			put(t, "folder", containerFolder.getIntValue("folderID"));
		put(t, "comments", new JSONArray());
		JSONArray logs = new JSONArray();
		if (log != null && !log.isEmpty())
			logs.put(log(1, log, 0, null, copy(t)));
		put(t, "logs", logs);
		tasks.put(t);
		notifyData(prjID, NOTIFY_TASK_NEWED, id, 0);
		result(handler, op, OP_NEW_TASK, 0, id);
		return op;
	}

	private static JSONObject log(int id, String comment, int fields, JSONObject before, JSONObject after)
	{
		JSONObject log = new JSONObject();
		put(log, "logid", id);
		put(log, "creator", curPeerID());
		put(log, "stamp", now());
		put(log, "comment", comment == null ? "" : comment);
		put(log, "diff", fields);
		put(log, "old", before == null ? new JSONObject() : before);
		put(log, "new", after);
		return log;
	}

	private static JSONObject copy(JSONObject t)
	{
		try
		{
			JSONObject c = new JSONObject(t.toString());
			c.remove("comments");
			c.remove("logs");
			return c;
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Changes the task to the sent one and logs the change: the log text and the mask of the fields
	 * that the app says it changed, with the old and new values.
	 */
	@Implementation
	public static long runTaskModifyTask(JniParameter task, String log, JniParameter original, int fields,
			TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int prjID = task.getIntValue("prjID");
		int taskID = task.getIntValue("taskID");
		JSONObject t = taskData(prjID, taskID);
		if (t == null)
		{
			result(handler, op, OP_MODIFY_TASK, ERR_NOT_FOUND, taskID);
			return op;
		}
		JSONObject before = copy(t);
		apply(t, task);
		JSONArray logs = t.optJSONArray("logs");
		if (logs == null)
			put(t, "logs", logs = new JSONArray());
		logs.put(log(maxID(logs, "logid") + 1, log, fields, before, copy(t)));
		notifyData(prjID, NOTIFY_TASK_MODIFIED, taskID, fields);
		result(handler, op, OP_MODIFY_TASK, 0, taskID);
		return op;
	}

	/** the core's error code for a task that is no longer on the server */
	static final int ERR_NOT_FOUND = 1;

	@Implementation
	public static long runTaskDeleteTask(int prjID, int taskID, int flags, TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		JSONArray tasks = array("tasks");
		for (int i = 0; i < tasks.length(); i++)
		{
			JSONObject t = tasks.optJSONObject(i);
			if (t.optInt("prjid") == prjID && t.optInt("taskid") == taskID)
			{
				tasks.remove(i);
				notifyData(prjID, NOTIFY_TASK_DELETED, taskID, 0);
				result(handler, op, OP_DEL_TASK, 0, taskID);
				return op;
			}
		}
		result(handler, op, OP_DEL_TASK, ERR_NOT_FOUND, taskID);
		return op;
	}

	@Implementation
	public static long runTaskUpdateTaskTags(JniParameter task, TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int prjID = task.getIntValue("prjID");
		int taskID = task.getIntValue("taskID");
		JSONObject t = taskData(prjID, taskID);
		if (t == null)
		{
			result(handler, op, OP_MODIFY_TASKTAGS, ERR_NOT_FOUND, taskID);
			return op;
		}
		put(t, "tags", task.getStringValue("tagsstr"));
		notifyData(prjID, NOTIFY_TASK_TAGS_CHANGED, taskID, 0);
		result(handler, op, OP_MODIFY_TASKTAGS, 0, taskID);
		return op;
	}

	/**
	 * Sets the task's reminder to the value and base given or, with -1, dismisses the reminder
	 * that fell due: its flag (bit 0x1) is cleared.
	 */
	@Implementation
	public static long runTaskUpdateTaskReminder(JniParameter task, int reminder, int baseEnd, TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int prjID = task.getIntValue("prjID");
		int taskID = task.getIntValue("taskID");
		JSONObject t = taskData(prjID, taskID);
		if (t != null)
		{
			if (reminder == -1)
				put(t, "flag", t.optInt("flag") & ~1);
			else
			{
				put(t, "reminder", reminder);
				put(t, "reminderbaseend", baseEnd);
			}
			notifyData(prjID, NOTIFY_TASK_MODIFIED, taskID, 0x200);
		}
		result(handler, op, 2, t == null ? ERR_NOT_FOUND : 0, taskID);
		return op;
	}

	// ---- comments and logs ----

	private static TeampelTaskComment comment(JSONObject c)
	{
		return new TeampelTaskComment(c.optInt("commentid"), c.optInt("creator"), c.optLong("stamp"), c.optString("text"));
	}

	@Implementation
	public static long runTaskLoadTaskComment(final int prjID, final int taskID, final TeampelTaskBridge.ILoadTaskCommentHandler handler)
	{
		final long op = handle();
		JSONObject t = taskData(prjID, taskID);
		JSONArray data = t == null ? null : t.optJSONArray("comments");
		final ArrayList<TeampelTaskComment> comments = new ArrayList<TeampelTaskComment>();
		for (int i = 0; data != null && i < data.length(); i++)
			comments.add(comment(data.optJSONObject(i)));
		final int max = maxID(data, "commentid");
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.onTaskCommentData(op, prjID, taskID, 0, max, max, comments.toArray());
			}
		});
		return op;
	}

	@Implementation
	public static long runTaskNewComment(JniParameter task, String text, TeampelTaskBridge.IOperationResultHandler handler)
	{
		long op = handle();
		int prjID = task.getIntValue("prjID");
		int taskID = task.getIntValue("taskID");
		JSONObject t = taskData(prjID, taskID);
		if (t == null)
		{
			result(handler, op, OP_NEW_COMMENT, ERR_NOT_FOUND, taskID);
			return op;
		}
		JSONArray comments = t.optJSONArray("comments");
		if (comments == null)
			put(t, "comments", comments = new JSONArray());
		JSONObject c = new JSONObject();
		put(c, "commentid", maxID(comments, "commentid") + 1);
		put(c, "creator", curPeerID());
		put(c, "stamp", now());
		put(c, "text", text);
		comments.put(c);
		sCommentResults.put(op, c);
		result(handler, op, OP_NEW_COMMENT, 0, taskID);
		return op;
	}

	@Implementation
	public static TeampelTaskComment GetCommentResult(long handle)
	{
		JSONObject c = sCommentResults.remove(handle);
		return c == null ? null : comment(c);
	}

	private static TeampelTaskLog taskLog(JSONObject l)
	{
		JSONObject o = l.optJSONObject("old");
		JSONObject n = l.optJSONObject("new");
		if (o == null)
			o = new JSONObject();
		if (n == null)
			n = new JSONObject();
		return new TeampelTaskLog(l.optInt("logid"), l.optInt("creator"), l.optLong("stamp"), l.optString("comment"),
				l.optInt("diff"), o.optString("name"), o.optInt("percent"), o.optInt("executer"), o.optLong("start"),
				o.optLong("end"), o.optString("desc"), o.optInt("priority"), o.optString("attendees"), o.optInt("milestone"),
				o.optInt("workload"), o.optInt("reminder"), o.optInt("reminderbaseend"), n.optString("name"),
				n.optInt("percent"), n.optInt("executer"), n.optLong("start"), n.optLong("end"), n.optString("desc"),
				n.optInt("priority"), n.optString("attendees"), n.optInt("milestone"), n.optInt("workload"),
				n.optInt("reminder"), n.optInt("reminderbaseend"), null, null, o.optString("deps"), n.optString("deps"),
				o.optInt("reminderbymail"), n.optInt("reminderbymail"));
	}

	@Implementation
	public static long runTaskLoadTaskLog(final int prjID, final int taskID, final TeampelTaskBridge.ILoadTaskLogHandler handler)
	{
		final long op = handle();
		JSONObject t = taskData(prjID, taskID);
		JSONArray data = t == null ? null : t.optJSONArray("logs");
		final ArrayList<TeampelTaskLog> logs = new ArrayList<TeampelTaskLog>();
		for (int i = 0; data != null && i < data.length(); i++)
			logs.add(taskLog(data.optJSONObject(i)));
		final int max = maxID(data, "logid");
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.onTaskLogData(op, prjID, taskID, 0, max, max, logs.toArray());
			}
		});
		return op;
	}

	// ---- links to tasks and folders ----

	/**
	 * Looks up the task (reference type 5) or folder (6) that a link names: result 0 with it when
	 * the server has it, 3 when not. A note (3) or note catalog (4) is opened for the note link
	 * handler, which gets the result.
	 */
	@Implementation
	public static long OpenReference(int prjID, final int refType, final int refID, boolean isFolder,
			final TeampelTaskBridge.IOpenReferenceResultHandler handler)
	{
		final long op = handle();
		if (handler == null && (refType == 3 || refType == 4))
			ShadowTeampelNoteWrapper.openReference(prjID, refType, refID);
		if (handler == null)
			return op;
		JSONObject found = refType == 5 ? taskData(prjID, refID) : refType == 6 ? folderData(prjID, refID) : null;
		final int result = found == null ? 3 : 0;
		final TeampelTaskReference ref = new TeampelTaskReference(prjID, refType, refID,
				found == null ? "" : found.optString("name"));
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.onOpenReferenceResult(op, result, ref);
			}
		});
		return op;
	}

	// A task's references travel as the core's bytes: here the text of the task's "refs", a JSON
	// array of {type, id, name}.

	private static byte[] refBytes(JSONArray refs)
	{
		return refs == null || refs.length() == 0 ? null : refs.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private static JSONArray refs(byte[] bytes)
	{
		try
		{
			return bytes == null ? new JSONArray() : new JSONArray(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	public static byte[] CombineTaskReference(JniParameter[] refArray)
	{
		JSONArray refs = new JSONArray();
		for (JniParameter p : refArray)
		{
			JSONObject ref = new JSONObject();
			put(ref, "type", p.getIntValue("type"));
			put(ref, "id", p.getIntValue("id"));
			put(ref, "name", p.getStringValue("name"));
			refs.put(ref);
		}
		return refBytes(refs);
	}

	@Implementation
	public static TeampelTaskReference[] ParseTaskReference(byte[] refData, int length)
	{
		JSONArray refs = refs(refData);
		TeampelTaskReference[] result = new TeampelTaskReference[refs.length()];
		for (int i = 0; i < refs.length(); i++)
		{
			JSONObject ref = refs.optJSONObject(i);
			result[i] = new TeampelTaskReference(0, ref.optInt("type"), ref.optInt("id"), ref.optString("name"));
		}
		return result;
	}

	/**
	 * The current name of what a reference names: a project file or folder (reference type 1 or
	 * 2), a task (5) or a task folder (6); result 3 when the server no longer has it.
	 */
	@Implementation
	public static long UpdateReference(int prjID, int refType, int refID, boolean isFolder,
			final TeampelTaskBridge.IUpdateReferenceResultHandler handler)
	{
		final long op = handle();
		JSONObject found = null;
		if (refType == 1 || refType == 2)
		{
			JSONArray files = array("projectfiles");
			for (int i = 0; i < files.length(); i++)
				if (files.optJSONObject(i).optInt("project") == prjID && files.optJSONObject(i).optInt("fileid") == refID)
					found = files.optJSONObject(i);
		}
		else if (refType == 5)
			found = taskData(prjID, refID);
		else if (refType == 6)
			found = folderData(prjID, refID);
		final int result = found == null ? 3 : 0;
		final TeampelTaskReference ref = new TeampelTaskReference(prjID, refType, refID, found == null ? "" : found.optString("name"));
		answer(op, new Runnable() {
			@Override
			public void run()
			{
				handler.onUpdateReferenceResult(op, result, ref);
			}
		});
		return op;
	}

	@Implementation
	public static void CancelUpdateReference(int prjID, long handle)
	{
		sCancelled.add(handle);
	}

	@Implementation
	public static void CancelOpenReference(int prjID, long handle)
	{
		sCancelled.add(handle);
	}

	// ---- notifications ----

	private static long registerData(int prjID, int taskID, TeampelTaskBridge.IDataNotifyHandler handler)
	{
		long handle = handle();
		sDataNotify.put(handle, new Object[] {prjID, taskID, handler});
		return handle;
	}

	@Implementation
	public static long registerDataNotify(TeampelTaskBridge.IDataNotifyHandler handler)
	{
		return registerData(0, 0, handler);
	}

	@Implementation
	public static long registerProjectDataNotify(int prjID, TeampelTaskBridge.IDataNotifyHandler handler)
	{
		return registerData(prjID, 0, handler);
	}

	@Implementation
	public static long registerProjectTaskDataNotify(int prjID, int taskID, TeampelTaskBridge.IDataNotifyHandler handler)
	{
		return registerData(prjID, taskID, handler);
	}

	@Implementation
	public static void unRegisterDataNotify(long handle)
	{
		sDataNotify.remove(handle);
	}

	@Implementation
	public static long registerTagNotify(TeampelTaskBridge.ITagNotifyHandler handler)
	{
		long handle = handle();
		sTagNotify.put(handle, handler);
		return handle;
	}

	@Implementation
	public static void unRegisterTagNotify(long handle)
	{
		sTagNotify.remove(handle);
	}

	@Implementation
	public static long registerReminderNotify(TeampelTaskBridge.IReminderNotifyHandler handler)
	{
		long handle = handle();
		sReminderNotify.put(handle, handler);
		return handle;
	}

	@Implementation
	public static void unRegisterReminderNotify(long handle)
	{
		sReminderNotify.remove(handle);
	}

	/**
	 * The core's reminder: tells each reminder handler of a task's reminder event (4 when it falls
	 * due, which marks the task's flag; 2 when the task changes, 3 when it is deleted), as the core
	 * does when a task's reminder time comes. Called by the host in place of the clock.
	 */
	public static void remind(final int prjID, final int taskID, final int type)
	{
		JSONObject t = taskData(prjID, taskID);
		if (t == null)
			return;
		if (type == 4)
			put(t, "flag", t.optInt("flag") | 1);
		final TeampelTask task = task(t);
		for (final Map.Entry<Long, TeampelTaskBridge.IReminderNotifyHandler> entry : new ArrayList<Map.Entry<Long, TeampelTaskBridge.IReminderNotifyHandler>>(sReminderNotify.entrySet()))
			CoreData.post(new Runnable() {
				@Override
				public void run()
				{
					entry.getValue().onReminderNotify(entry.getKey(), task, type, 0);
				}
			});
	}

	// ---- rights: the server's answer, from "taskrights" by the user's peer id ----

	private static boolean right(String name)
	{
		JSONObject rights = CoreData.data().optJSONObject("taskrights");
		JSONArray granted = rights == null ? null : rights.optJSONArray(String.valueOf(curPeerID()));
		for (int i = 0; granted != null && i < granted.length(); i++)
			if (name.equals(granted.optString(i)))
				return true;
		return false;
	}

	@Implementation
	public static boolean curUserCanModifyTask(int prjID, JniParameter task)
	{
		return right("modify");
	}

	@Implementation
	public static boolean curUserCanMoveTask(int prjID, JniParameter task)
	{
		return right("modify");
	}

	@Implementation
	public static boolean curUserCanCreateTask(int prjID)
	{
		return right("create");
	}

	@Implementation
	public static boolean curUserCanDeleteTask(int prjID, JniParameter task)
	{
		return right("delete");
	}

	@Implementation
	public static boolean curUserCanNewComment(int prjID, JniParameter task)
	{
		return right("comment");
	}

	@Implementation
	public static boolean curUserCanCreateFolder(int prjID)
	{
		return right("folder");
	}

	@Implementation
	public static boolean curUserCanModifyFolder(int prjID, JniParameter folder)
	{
		return right("folder");
	}

	@Implementation
	public static boolean curUserCanMoveFolder(int prjID, JniParameter folder)
	{
		return right("folder");
	}

	@Implementation
	public static boolean curUserCanDeleteFolder(int prjID, JniParameter folder)
	{
		return right("folder");
	}

	@Implementation
	public static boolean curUserCanTagTask(int prjID, JniParameter task)
	{
		return right("modify");
	}

	@Implementation
	public static boolean curUserHasSuperPermission(int prjID)
	{
		return right("super");
	}
}
