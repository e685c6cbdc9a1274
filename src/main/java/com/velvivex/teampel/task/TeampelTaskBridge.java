/*
 * Connects the Java task screens to a native task engine and routes taps on task and folder events
 * to the right screen. Most members are native declarations: synchronous lookups, permission
 * checks, and asynchronous requests that return a long handle and later report through one of the
 * nested callback interfaces. OnOpenTaskEvent handles a task event by starting a
 * TaskAsyncLoaderHandler and parking it in m_loadHandler. OnAsyncLoadTask or CancelAsyncLoadTask
 * then clears that field, so only one task load can be pending at a time. Folder events are
 * resolved synchronously and open a folder view directly.
 */
package com.velvivex.teampel.task;

import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class TeampelTaskBridge
{
	/**
	 * Returns 0 when no user is signed in, so callers see 0 rather than a null user.
	 */
	public static int getCurUserID()
	{
		TeampelUser user = TUserWrapper.getCurrentUser();
		return user!=null?user.getUserId():0;
	}
	
	/**
	 * Converts the peer ID to a user ID first, because the admin check is keyed by user ID rather
	 * than by peer ID.
	 */
	public static boolean isUserAdmin(int peerID)
	{
		int userID = TUserWrapper.createFromPeerIDNoCreate(peerID);
		return PeopleWrapper.isUserInAdmin(userID);
	}

	/**
	 * Non-null exactly while a task load started by OnOpenTaskEvent is pending; it doubles as the
	 * busy flag that makes a second click get dropped.
	 */
	static TaskAsyncLoaderHandler m_loadHandler = null;
	
	// event types that refer to a task
	public static boolean IsTaskEvent(int type)
	{
		// NEW_TASKCOMMENT is grouped here so that comment events also go through the async task
		// loader and land in TaskCommentsActivity.
		return type == TeampelTask.TASK_EVENT_CREATE_TASK 
				|| type == TeampelTask.TASK_EVENT_DELETE_TASK 
				|| type == TeampelTask.TASK_EVENT_MODIFY_TASK
				|| type == TeampelTask.TASK_EVENT_NEW_TASKCOMMENT;				
	}
	// event types that refer to a task folder
	public static boolean IsFolderEvent(int type)
	{
		// OnOpenTaskEvent tests IsTaskEvent before this, so a type matching both sets would take
		// the task path.
		return type == TeampelTask.TASK_EVENT_NEW_TASKFOLDER 
				|| type == TeampelTask.TASK_EVENT_DEL_TASKFOLDER 
				|| type == TeampelTask.TASK_EVENT_MODIFY_TASKFOLDER
				|| type == TeampelTask.TASK_EVENT_MOVE_TASKFOLDER;				
	}
	
	/**
	 * Ignores activity and fields and hands the open off to the URL handler, passing whether the
	 * type is a folder event plus the raw type.
	 */
	public static void OnClickTaskEvent(ZFakeActivity activity, int prjID, int itemID, int type, int fields)
	{
		TeampelTaskURLHandler.getInstance().OpenTask(prjID, itemID, IsFolderEvent(type), type);
	}
	
	public static void OnOpenTaskEvent(ZFakeActivity activity, int prjID, int itemID, int type, int fields)
	{
		Utility.OutputDebug("OnOpenTaskEvent,prj=" + prjID + ",item=" + itemID + ",type=" + type + ",fields=" + fields
				+ ",activity=" + activity);
		// A click is only honoured when it comes from the activity currently on top, so a stale
		// event from a covered screen cannot push a new screen.
		ZFakeActivity curActivity = MainActivity.mInstance.getTopFakeActivity();
		if(activity!=curActivity)
		{
			Utility.OutputError("OnOpenTaskEvent, top activity is not activity in which task event clicked");
			return;
		}		
		
		if(IsTaskEvent(type))
		{
			// While an earlier load is still pending the new click is logged and discarded rather
			// than queued.
			if(m_loadHandler!=null)
			{
				Utility.OutputError("OnOpenTaskEvent, prev task event click not completed");
				return;				
			}

			// A delete event points at a task that is gone, so it shows the not-found toast
			// immediately instead of starting a load that would fail.
			if(type==TeampelTask.TASK_EVENT_DELETE_TASK)
			{
				Toast toast = Toast.makeText(activity.getView().getContext(), activity.getView().getResources().getString(R.string.task_toload_not_find), Toast.LENGTH_SHORT);
				
				toast.show();
				return;				
			}

			// The handler is stored before loading starts so that the busy check above and
			// CancelAsyncLoadTask can see it; OnAsyncLoadTask later compares its get_Intent() with
			// these event types to choose the screen.
			m_loadHandler = new TaskAsyncLoaderHandler(activity);
			m_loadHandler.loadTask(type, prjID, itemID);				
		}	
		else if(IsFolderEvent(type))
		{
			// Folders come from a synchronous native lookup, so there is no pending state on this
			// path and m_loadHandler is untouched.
			TeampelTaskFolder folder = GetFolderByID(prjID,itemID);
			if(folder == null)
			{
				Toast toast = Toast.makeText(activity.getView().getContext(), activity.getView().getResources().getString(R.string.task_folder_not_find), Toast.LENGTH_SHORT);				
				toast.show();
				return;
			}

			// A missing project ends the open silently, unlike a missing folder, which shows a
			// toast.
			ProjectData prj = ProjectListData.getProjectFromID(prjID);
			if(prj==null)
				return;

			activity.startFakeActivity(new TaskFolderViewActivity(prj, folder));
		}		
	}
	
	/**
	 * Clearing the field after cancelling lets the next task click start a fresh load.
	 */
	public static void CancelAsyncLoadTask()
	{
		if(m_loadHandler!=null)
		{
			m_loadHandler.cancelLoadTask();			
			m_loadHandler = null;				
		}
	}
	
	/**
	 * Receives the finished load; the result is used only if the originating activity is still on
	 * top, otherwise it is dropped without a message.
	 */
	public static void OnAsyncLoadTask(TaskAsyncLoaderHandler handler, int result, TeampelTask task)
	{
		ZFakeActivity topActivity = MainActivity.mInstance.getTopFakeActivity();
		Utility.OutputDebug("OnAsyncLoadTask,result=" + result + ",task=" + task + ",topActivity=" + topActivity);
		
		if(handler.get_Activity()==topActivity) 
		{
			// A null task means the load found nothing, and the same not-found toast as for a
			// deleted task is shown.
			if(task==null)
			{
				Toast toast = Toast.makeText(handler.get_Activity().getView().getContext(), handler.get_Activity().getView().getResources().getString(R.string.task_toload_not_find), Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				ProjectData prj = ProjectListData.getProjectFromID(task.getPrjID());
								
				if(prj!=null)
				{
					// A comment event opens the comment list, while a modify or create event opens
					// the property screen with false as its third argument; any other intent opens
					// nothing.
					if(handler.get_Intent()==TeampelTask.TASK_EVENT_NEW_TASKCOMMENT)
					{
						handler.get_Activity().startFakeActivity(new TaskCommentsActivity(prj, task));
					}
					else if(handler.get_Intent()==TeampelTask.TASK_EVENT_MODIFY_TASK||handler.get_Intent()==TeampelTask.TASK_EVENT_CREATE_TASK)						
					{
						TaskPropertyActivity _activity = new TaskPropertyActivity(prj, task, false);
						handler.get_Activity().startFakeActivity(_activity);
					}
				}				
			}	
		}
		
		// Cleared on every path, including when the activity is no longer on top or the task was
		// null, so a failed or ignored result never blocks later clicks.
		m_loadHandler = null;
	}
	
	/**
	 * Scheme names for task and task-folder links.
	 */
	public static final String TEAMPEL_URL_SCHEME_PRJ_TASK = "teampel_prj_task";
	public static final String TEAMPEL_URL_SCHEME_PRJ_TASKFOLDER = "teampel_prj_taskfolder";


	
	/**
	 * From here on, the methods are implemented in native code. The runTask*, load*, register* and
	 * reference-opening calls return a long handle, which the matching Cancel* or unRegister* call
	 * takes.
	 */
	public static native TeampelTaskFilter GetTagByID(int tagID);	
	public static native TeampelTaskFolder GetRootFolder(int prjID);	
	public static native TeampelTaskFolder GetFolderByID(int prjID, int folderID);
	public static native TeampelTask GetTaskMapData(int prjID, int taskID);
	public static native boolean IsTagExist(int tagID);
	public static native TeampelTaskFolder[] GetChildrenFolders(int prjID, int folderID);
	public static native int GetNumChildFolders(int prjID, int folderID);
	public static native byte[] CombineTaskReference(JniParameter[] refArray);	
	
	public static native TeampelTaskReference[] ParseTaskReference(byte[] refData, int length);	
	public static native TeampelTaskMessage ParseTaskMessage(byte[] jsonStr, int length);
	public static native boolean isPrjTasksSynced(int prjID);
	public static native boolean isPrjFiltersSynced(int prjID);
	public static native boolean isProjectStateSynced();
	/**
	 * Each watch, Request and boost call names its project by ID; watchProject and unWatchProject,
	 * and each Request/UnRequest pair, take the same single prjID argument.
	 */
	public static native void syncProject(int prjID, int optSyncMask, int nDepthLeft);
	public static native void watchProject(int prjID);
	public static native void unWatchProject(int prjID);
	public static native void boostSyncProject(int prjID);
	public static native void RequestTaskParentData(int prjID);
	public static native void UnRequestTaskParentData(int prjID);
	public static native void RequestTaskMapData(int prjID);
	public static native void UnRequestTaskMapData(int prjID);
	/**
	 * Results of these loads arrive through the handler, whose callback receives the same long
	 * handle as its first argument so it can be matched to this return value.
	 */
	public static native long loadTags(ILoadFilterHandler handler);	
	public static native long loadTaskFilters(int prjID, ILoadFilterHandler handler);
	public static native long loadTaskFolders(int prjID, int parentFolderID, ILoadFoldersHandler handler);
	public static native void runTaskLoadProjectTaskCountGroupByFolder(int prjID);
	public static native long runTaskLoadTask(int prjID, int taskID, ILoadTaskByIDHandler handler);
	public static native long runTaskLoadTaskComment(int prjID, int taskID, ILoadTaskCommentHandler handler);	
	public static native long runTaskLoadTaskLog(int prjID, int taskID, ILoadTaskLogHandler handler);	
	public static native long runTaskLoadTaskByFolder(int prjID, int folderID, ILoadTasksByFolderHandler handler);
	public static native long runTaskLoadTaskByFolderAndParent(int prjID, int folderID, int parentID, ILoadTasksByFolderHandler handler);
	public static native long runTaskLoadTaskByKeyword(int prjID, String keyword, ILoadTasksByKeywordHandler handler);	
	public static native long runTaskLoadTasksByTag(int prjID, int tagID, ILoadTasksByFilterHandler handler);
	public static native long runTaskLoadTasksByTagAndParent(int prjID, int tagID, int parentID, ILoadTasksByFilterHandler handler);
	/**
	 * The filter variants take the ID as a String and the tag variants as an int, which is why the
	 * count and filter handler interfaces each carry a String and an int overload.
	 */
	public static native long runTaskLoadTasksCountByFilter(int prjID, String tagID, ILoadTasksCountByFilterHandler handler);
	
	public static native long runTaskLoadTasksByFilter(int prjID, String tagID, ILoadTasksByFilterHandler handler);
	public static native long runTaskLoadTasksByFilterAndParent(int prjID, String tagID, int parentID, ILoadTasksByFilterHandler handler);
	public static native long runTaskLoadTasksCountByTag(int prjID, int filterID, ILoadTasksCountByFilterHandler handler);
	
	/**
	 * Reminder notifications are delivered to handlers added with registerReminderNotify.
	 */
	public static native void initTaskReminder();
	/**
	 * Data notifications can be scoped to one task, one project, or all data; each registration
	 * returns a handle for unRegisterDataNotify.
	 */
	public static native long registerProjectTaskDataNotify(int prjID, int taskID, IDataNotifyHandler handler);
	public static native long registerProjectDataNotify(int prjID,IDataNotifyHandler handler);
	public static native long registerDataNotify(IDataNotifyHandler handler);
	public static native void unRegisterDataNotify(long handler);
	public static native long registerTagNotify(ITagNotifyHandler handler);
	public static native void unRegisterTagNotify(long handler);	
	public static native long registerReminderNotify(IReminderNotifyHandler handler);
	public static native void unRegisterReminderNotify(long handler);	
	public static native boolean isOnline();
	public static native TeampelTask DefaultTask(int prjID, int parentID, int containerID);
	/**
	 * The task and its related objects are passed as JniParameter wrappers; the outcome comes back
	 * through IOperationResultHandler.onOperationResult with a result code and a task ID.
	 */
	public static native long runTaskNewTask(JniParameter task, String title, IOperationResultHandler handler);
	
	public static native long runTaskCreateTask(JniParameter task, String title, JniParameter parentTask, JniParameter containerFolder, IOperationResultHandler handler);
	
	public static native long runTaskModifyTask(JniParameter task, String title, JniParameter owners, int prjID, IOperationResultHandler handler);
	
	public static native long runTaskDeleteTask(int taskID, int prjID, int folderID, IOperationResultHandler handler);
	
	public static native long runTaskUpdateTaskTags(JniParameter tags, IOperationResultHandler handler);
	public static native long runTaskUpdateTaskReminder(JniParameter reminder, int type, int flags, IOperationResultHandler handler);	
	/**
	 * parentTaskID is passed as an int array next to the tasks array, one entry per task.
	 */
	public static native long runTaskChangeTaskParentArray(int prjID, JniParameter[] tasks, int[] parentTaskID, IOperationResultHandler handler);	
	
	
	public static native long runTaskNewComment(JniParameter task, String comment, IOperationResultHandler handler);
	public static native long runTaskQueryTaskComment(int prjID, int taskID, int rqID, IOperationResultHandler handler);
	public static native long runTaskQueryTaskLog(int prjID, int taskID, int rqID, IOperationResultHandler handler);
	
	public static native long runTaskCreateFolder(int prjID, JniParameter folder, JniParameter parentFolder, IOperationResultHandler handler);
	public static native long runTaskModifyFolder(int prjID, JniParameter folder, JniParameter newFolder, IOperationResultHandler handler);
	public static native long runTaskDeleteFolder(int prjID, JniParameter folder, IOperationResultHandler handler);
	public static native long runTaskMoveFolder(int prjID, JniParameter folder, int newParentFolder, IOperationResultHandler handler);	
	public static native long runTaskMoveTask(int prjID, JniParameter task, int newParentFolderID, IOperationResultHandler handler);	
	public static native boolean IsTaskMapDataReady(int prjID);
	public static native boolean IsTaskParentDataReady(int prjID);	
	/**
	 * Formats a GMT time value given as a long.
	 */
	public static native String formatDateTime(long gmtTime);
	
	public static native TeampelTask CopyTaskForNewPrj(JniParameter task, int targetPrjID, String prjName);
	
	public static native TeampelTask CopyTaskForNewTask(JniParameter task, String parentName);

	// check permission functions	
	public static native boolean curUserCanModifyTask(int prjID, JniParameter task);
	public static native boolean curUserCanMoveTask(int prjID, JniParameter task);
	public static native boolean curUserCanCreateTask(int prjID);	
	public static native boolean curUserCanDeleteTask(int prjID, JniParameter task);	
	public static native boolean curUserCanNewComment(int prjID, JniParameter task);
	public static native boolean curUserCanCreateFolder(int prjID);	
	public static native boolean curUserCanModifyFolder(int prjID, JniParameter folder);
	public static native boolean curUserCanMoveFolder(int prjID, JniParameter folder);	
	public static native boolean curUserCanDeleteFolder(int prjID, JniParameter folder);
	public static native boolean curUserCanTagTask(int prjID, JniParameter task);	
	public static native boolean curUserHasSuperPermission(int prjID);	
	public static native long getCurrentTimeUTC();	
	
	// available task
	public static native TeampelTask[] GetAvailableDependentTasks(int prjID, JniParameter task, int[] exclude);
	public static native TeampelTask[] GetAvailableChildTasks(int prjID, JniParameter task);
	public static native TeampelTask[] GetChildTasks(int prjID, int parentTaskID);
	
	// comments
	public static native TeampelTaskComment GetCommentResult(long handle);
	
	// reference
	public static native long OpenReference(int prjID, int taskID, int refID, boolean isFolder, IOpenReferenceResultHandler handler);
	/**
	 * Updating a reference is asynchronous; the returned handle is what CancelUpdateReference
	 * expects, together with the same prjID.
	 */
	public static native long UpdateReference(int prjID, int taskID, int refID, boolean isFolder, IUpdateReferenceResultHandler handler);
	public static native void CancelUpdateReference(int prjID, long handle);
	public static native void CancelOpenReference(int prjID, long handle);
	
	// java string<->c++ string
	public static native int compareString(String str1, String str2);
	public static native boolean isStringAllWhiteSpace(String str);
	// callback
	public static native void CancelTaskResultNotify(long taskHandle);
	public static native void CancelLoadResultNotify(long nTaskLoadResultHandle);		
	
	/**
	 * The load callbacks pass a count argument next to an untyped Object array of results.
	 */
	public static interface ILoadFilterHandler {
		public void onFilterData(long nTaskLoadResultHandle, int prjID, int cFilter, Object[] data);
	}	
	
	public static interface ILoadFoldersHandler {
		public void onFoldersData(long nTaskLoadResultHandle, int prjID, int folderID, int cFoler, Object[] data);
	}
	
	public static interface ILoadTaskByIDHandler {
		public void loadTaskByIDResult(long nTaskLoadResultHandle, int prjID, int folderID, int taskID, TeampelTask task);
	}
	
	public static interface ILoadTaskCommentHandler {
		public void onTaskCommentData(long nTaskLoadResultHandle, int result, int prjID, int taskID, int group, int cComment,  
				Object[] data);
	}
	
	public static interface ILoadTaskLogHandler {
		public void onTaskLogData(long nTaskLoadResultHandle, int result, int prjID, int taskID, int group, int cLog,  
				Object[] data);
	}
	
	public static interface ILoadTasksByFolderHandler {
		public void onTaskDataOfFolder(long nTaskLoadResultHandle, int prjID, int folderID, int cTask, 
				Object[] data);
	}	
	
	/**
	 * One overload reports results keyed by a String filter ID and the other by an int project ID;
	 * implementers must provide both.
	 */
	public static interface ILoadTasksByFilterHandler {
		public void onTaskData(long nTaskLoadResultHandle, int result, String filterID, int cTask, 
				Object[] data);
		public void onTaskData(long nTaskLoadResultHandle, int result, int prjID, int cTask, 
				Object[] data);
	}
	
	public static interface ILoadTasksByKeywordHandler {
		public void onTaskDataOfKeyword(long nTaskLoadResultHandle, int result, String keyword, int cTask, 
				Object[] data);
	}	
	
	/**
	 * Reports only a task count for a filter or tag, keyed by the String or the int overload in
	 * the same way as ILoadTasksByFilterHandler.
	 */
	public static interface ILoadTasksCountByFilterHandler {
		public void loadTaskCountResult(long nTaskLoadResultHandle, int result, String filterID, int folderID, int cTask);
		public void loadTaskCountResult(long nTaskLoadResultHandle, int result, int prjID, int folderID, int cTask);
	}
	
	
	
	/**
	 * Called for each change matched by a register*Notify registration, with the notify handle,
	 * the affected project and task, a folder flag, a type and a long data value.
	 */
	public static interface IDataNotifyHandler {
		public void onDataNotify(long nTaskNotifyHandle, int prjID, int taskID, int group, boolean isFolder, int type, long data, int nTaskRequiredHandle);						
	}
	
	public static interface IUpdateReferenceResultHandler {
		public void onUpdateReferenceResult(long nTaskRequiredHandle, int result, TeampelTaskReference ref);						
	}
	
	public static interface IOpenReferenceResultHandler {
		public void onOpenReferenceResult(long nTaskRequiredHandle, int result, TeampelTaskReference ref);						
	}	
	
	/**
	 * Receives the handle of the finished operation together with its project, a result code and a
	 * task ID as a long.
	 */
	public static interface IOperationResultHandler {
		public void onOperationResult(long nTaskRequiredHandle, int prjID, int code, long taskID);						
	}
	
	public static interface ITagNotifyHandler {
		public void onTagNotify(long nTasNotifyHandle, int tagID);						
	}	
	
	/**
	 * Unlike the other callbacks this one returns a boolean to the native side.
	 */
	public static interface IReminderNotifyHandler {
		public boolean onReminderNotify(long nTasNotifyHandle, TeampelTask task, int type, long param);						
	}	
}
