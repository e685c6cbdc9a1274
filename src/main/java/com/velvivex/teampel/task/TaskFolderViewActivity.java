/*
 * Shows one folder of a project's tasks as a single list: subfolders first, then the folder's
 * top-level tasks, with an extra action-bar row inserted after the expanded task. Data arrives
 * asynchronously through TeampelTaskBridge: loadTask starts a task load, onTaskDataOfFolder builds
 * the task tree and then calls loadFolder, whose onFoldersData callback refills the folder list,
 * while the adapter reads m_folders, m_tasks and m_curExpandItem directly. Change notifications
 * reload at once while the screen is visible, or set m_hasPendingRefresh so onResume reloads
 * later. A long-click records the item's type and id, and the option-dialog, project-picker and
 * folder-selector callbacks look that item up again before starting a bridge operation, whose
 * outcome arrives in onOperationResult.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.GPopupDropMenu;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListActivity;
import com.velvivex.teampel.utility.TeampelUtility;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TaskFolderViewActivity extends TeampelFakeActivity implements TeampelTaskBridge.ILoadTasksByFolderHandler, TeampelTaskBridge.ILoadFoldersHandler, TeampelTaskBridge.IDataNotifyHandler, TeampelTaskBridge.ITagNotifyHandler, TeampelTaskBridge.IOperationResultHandler, TaskReminderDialogView.onTaskReminderChangeListener, TaskMoreOptionDialogView.onTaskMoreOptionListener, ProjectListActivity.ProjectListListener, TeampelFolderSelector.ITeampelFolderSelEventHandler, TaskFolderNameDialogView.TaskFolderNameChangeListener {

	/**
	 * First-level dialog (reminder, folder name, long-click options); onCreateDialog returns it
	 * for the REMINDER, OPEN_OPTION, MORE_OPTION and FOLDER_NAME ids.
	 */
	protected TaskDialogView m_dlg;
	/**
	 * Second-level option dialog for delete choices and confirmations, served under
	 * DIALOG_ID_TASK_MORE_OPTION2, so it has its own slot next to m_dlg.
	 */
	protected TaskDialogView m_dlg2;
	/**
	 * Alert for offline, permission and operation-error messages; onCreateDialog returns it for
	 * the error, alert and confirm dialog ids.
	 */
	protected TeampelAlertDialog m_alert;
	/**
	 * Progress dialog shown while a bridge operation runs; onOperationResult and onPause dismiss
	 * it and set it back to null.
	 */
	protected TeampelProgressDialog m_process;
	protected ListView m_list;
	/**
	 * Folder being shown; UpdateCurrentFolder replaces it with a fresh lookup by the same id, so
	 * renames made elsewhere appear.
	 */
	protected TeampelTaskFolder m_curFolder;
	protected ProjectData m_prj;
	
	/**
	 * Top-level tasks of the folder in sorted order; an index into this list is the "task
	 * position" used by the adapter, the click listeners and m_curExpandItem.
	 */
	protected ArrayList<TeampelTask> m_tasks;
	/**
	 * Sorted subfolders; they always occupy list rows 0 to size-1, ahead of every task row.
	 */
	protected ArrayList<TeampelTaskFolder> m_folders;	
	/**
	 * Index in m_tasks of the task whose action bar is open, or -1 for none; the action row sits
	 * at list position m_folders.size() + m_curExpandItem + 1.
	 */
	protected int m_curExpandItem;
	/**
	 * Tree built from the loaded tasks; its direct children are the tasks in m_tasks, and it is
	 * handed to the child-task and search screens.
	 */
	protected TeampelTaskTree m_treeData;
	/**
	 * Handle of the pending task load, 0 when none; loadTask cancels a pending load before
	 * starting another, and the load callback resets it.
	 */
	protected long m_loadTaskDataHandler;
	/**
	 * Type (0 for a task, 1 for a folder) and id of the row last long-clicked; later callbacks
	 * look the item up again by these rather than holding the object across reloads.
	 */
	protected int m_curLongClickItemType;
	protected int m_curLongClickItemID;
	/**
	 * Notification registration handles, 0 when not registered; onDestroy releases only the
	 * non-zero ones.
	 */
	protected long m_taskChangeNotifyHandler;
    protected long m_tagsChangeNotifyHandler;
    /**
     * True between onResume and onPause; notifications reload immediately only while this is true.
     */
    protected boolean m_isVisible;
    /**
     * Set when data changed while hidden; it starts true so the first onResume performs the
     * initial load.
     */
    protected boolean m_hasPendingRefresh;
    protected boolean m_initialLoad;
	/**
	 * Handle of the last started bridge operation; onOperationResult clears it.
	 */
	protected long m_operationHandler;
	/**
	 * Created on the first move request and reused afterwards; its selection comes back through
	 * onSelectFolderEnd.
	 */
	private TeampelFolderSelector mFolderSelector;
	private GPopupDropMenu mDropMenu;
	/**
	 * Held in a field so the quote handler stays referenced after perform() returns.
	 */
	private TeampelTaskQuoteHandler mQuoteHandler;
	
	/**
	 * Shared by every instance: the id of the folder shown by the most recently resumed screen of
	 * this class, which onDataNotify uses to pick the instance that refreshes project-wide counts.
	 */
	private static int	m_uppestFolderID = 0;
	
	/**
	 * A null folder means the project's root folder. Handles start at 0, meaning nothing is
	 * registered or pending, and the pending-refresh flag starts true so the first onResume loads
	 * data.
	 */
	public TaskFolderViewActivity(ProjectData prj, TeampelTaskFolder folder){
		super();
		m_prj = prj;
		m_curFolder = folder;
		if(m_curFolder == null){
			m_curFolder = TeampelTaskBridge.GetRootFolder(m_prj.getProjectID());
		}
		m_loadTaskDataHandler = 0;
		m_taskChangeNotifyHandler = 0;
		m_tagsChangeNotifyHandler = 0;
		m_operationHandler = 0;
		m_isVisible = false;
		m_hasPendingRefresh = true;
		m_initialLoad = true;
	}
		
	/**
	 * The list is looked up before UpdateTitle, which reads its resources; m_tasks is still null
	 * there, so the first title shows a count of 0. The adapter is attached before the lists
	 * exist, and getCount treats null lists as empty.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_folder_view);
		enableTitleBar();
		showBackButton();
		showSearchButton();
		m_list = (ListView)findViewById(R.id.folderlist);
		// Blocking descendant focus keeps the buttons inside rows from taking focus, so taps on
		// the row body still reach the list's item click and long-click listeners.
		m_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		m_list.setOnItemClickListener(new TaskItemClickListener());
		m_list.setAdapter(new TaskListAdapter());
		m_list.setLongClickable(true);
		m_list.setOnItemLongClickListener(new TaskItemLongClickListener());
		UpdateTitle();
		m_tasks = new ArrayList<TeampelTask>();
		m_folders = new ArrayList<TeampelTaskFolder>();
		m_curExpandItem = -1;
		m_treeData = new TeampelTaskTree(null);
		
		// Both handles are released in onDestroy; without that, callbacks would keep reaching this
		// screen after it is gone.
		m_taskChangeNotifyHandler = TeampelTaskBridge.registerProjectDataNotify(m_prj.getProjectID(), this);
		m_tagsChangeNotifyHandler = TeampelTaskBridge.registerTagNotify(this);

        // Menu indexes follow the order the infos are added: 0 is new task, 1 is new folder, and
        // onClickItem switches on exactly those.
        mDropMenu = new GPopupDropMenu();
        ArrayList<GPopupDropMenu.DropMenuItemInfo> infos = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
        infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task_new_task, R.string.task_drop_menu_new_task));
        infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task_new_folder, R.string.task_drop_menu_new_folder));
        mDropMenu.createMenuByTitlebar(this, infos, new GPopupDropMenu.OnDropMenuListener() {
			
			@Override
			public void onPrePopMenu() {
				hideSoftInput();
			}
			
			@Override
			public void onClickItem(View view, int index) {
				switch (index) {
				case 0:
					// The last argument is 0 here, where the create-child option passes the parent
					// task's id, so this builds a top-level task in the current folder.
					TeampelTask task = TeampelTaskBridge.DefaultTask(m_prj.getProjectID(), m_curFolder.getId(), 0);
					getRealActivity().startFakeActivity(new TaskPropertyActivity(m_prj, task, null, m_curFolder));
					break;
				case 1:
					// A new folder has id 0 and only its parent set; onTaskFolderNameSet treats id
					// 0 as a create rather than a rename.
					TeampelTaskFolder folder = new TeampelTaskFolder();
					folder.setParentID(m_curFolder.getId());
					m_dlg = new TaskFolderNameDialogView(TaskFolderViewActivity.this, folder, TaskFolderViewActivity.this);
					m_dlg.ShowDialog();
					break;
				default:
					break;
				}
			}
		});
		
		// Requests the project's task counts grouped by folder; no result handler is passed from
		// this class.
		TeampelTaskBridge.runTaskLoadProjectTaskCountGroupByFolder(m_prj.getProjectID());
	}
	
	/**
	 * Cancels the pending load and unregisters both notifications so no callback reaches a
	 * destroyed screen; each handle is reset to 0, so a second call does nothing.
	 */
	public void onDestroy(){
		if(m_loadTaskDataHandler != 0){
			TeampelTaskBridge.CancelLoadResultNotify(m_loadTaskDataHandler);
			m_loadTaskDataHandler = 0;
		}
		if(m_taskChangeNotifyHandler != 0){
			TeampelTaskBridge.unRegisterDataNotify(m_taskChangeNotifyHandler);
			m_taskChangeNotifyHandler = 0;
		}
		if(m_tagsChangeNotifyHandler != 0){
			TeampelTaskBridge.unRegisterTagNotify(m_tagsChangeNotifyHandler);
			m_tagsChangeNotifyHandler = 0;
		}
		super.onDestroy();
	}
	
	/**
	 * Reloads on the first resume and after any change noticed while hidden. If the folder no
	 * longer exists, UpdateCurrentFolder has already navigated back, so the method returns before
	 * setting m_isVisible or recording m_uppestFolderID.
	 */
	public void onResume(){
		Utility.OutputDebug("TaskFolderViewActivity", "onResume");
		super.onResume();
		if(m_hasPendingRefresh){
			if(UpdateCurrentFolder()==true){
				// folder was deleted
				return;
			}
			loadTask();
			m_hasPendingRefresh = false;
		}
		m_isVisible = true;
	    // Marks this folder as the most recently resumed one, which onDataNotify compares against.
	    m_uppestFolderID = m_curFolder.getId();
	}
	
	/**
	 * Every dialog is dismissed and its reference dropped, so onCreateDialog returns null for it
	 * afterwards and no dialog stays over a hidden screen.
	 */
	public void onPause(){
		Utility.OutputDebug("TaskFolderViewActivity", "onPause");
		super.onPause();
		if(m_process != null){
			m_process.dismiss();
			m_process = null;
		}
		if(m_dlg != null){
			m_dlg.DismissDialog();
			m_dlg = null;
		}
		if(m_dlg2 != null){
			m_dlg2.DismissDialog();
			m_dlg2 = null;
		}
		if(m_alert != null){
			m_alert.dismissDialog();
			m_alert = null;
		}
		m_isVisible = false;
	}
		
	/**
	 * Linear search by id in the current lists: type 0 returns a TeampelTask, type 1 a
	 * TeampelTaskFolder, and null is returned when a reload has removed the item or the type is
	 * neither. Tasks also need id > 0; folder ids match as given.
	 */
	public Object GetCurrentLongClickItem(int itemtype, int id){
		if(itemtype == 0 && id > 0){
			for(int i =0 ; i < m_tasks.size() ; i ++){
				if(m_tasks.get(i).GetID() == id){
					return m_tasks.get(i);
				}
			}
		}else if(itemtype == 1){
			for(int i =0 ; i < m_folders.size() ; i ++){
				if(m_folders.get(i).getId() == id){
					return m_folders.get(i);
				}
			}	
		}
		return null;
	}

	/**
	 * Example: folder "Docs" with 3 top-level tasks gives "Docs ( 3 )". Subfolders are not
	 * counted.
	 */
	public void UpdateTitle(){
		String title = m_curFolder.getDisplayName(m_list.getResources());
		title += (" ( " + ((m_tasks != null) ? m_tasks.size() : 0));
		title += " )";
		setTitle(title);
	}
	
	/**
	 * Re-reads the folder by its id; returns true after navigating back when it no longer exists,
	 * and false after refreshing m_curFolder otherwise.
	 */
	public boolean UpdateCurrentFolder(){
		m_curFolder = TeampelTaskBridge.GetFolderByID(m_prj.getProjectID(), m_curFolder.getId());
		if(m_curFolder == null){
			super.onBackClicked();
			return true;
		}
		return false;
	}
	
	/**
	 * The search screen receives the tree built from this folder's tasks.
	 */
	protected void onSearchClicked() {
		startFakeActivity(new SearchChildrenTaskViewActivity(m_prj, m_treeData, m_treeData, 3));
	}

	/**
	 * Asks for the subfolders of the current folder; the result arrives in onFoldersData.
	 */
	public void loadFolder(){
	    Utility.OutputDebug("TaskFolderViewActivity", "try loadFolder, folder id=" + m_curFolder.getId() + ",name=" + m_curFolder.getName());
		TeampelTaskBridge.loadTaskFolders(m_prj.getProjectID(), m_curFolder.getId(), this);
	}
	
	/**
	 * Replaces the folder list wholesale: a null array leaves it empty, and each element is cast
	 * to TeampelTaskFolder, then the list is sorted. It does not notify the adapter; OnTaskLoaded
	 * does that after calling loadFolder.
	 */
	public void onFoldersData(long handler, int prjid, int type, int errorcode, Object[] folders) {
	   
	    Utility.OutputDebug("TaskFolderViewActivity", "onFoldersData loaded, count=" + ((folders != null) ? Array.getLength(folders) : 0));

	    m_folders.clear();
	    if (folders != null) {
	        for (int i = 0; i < Array.getLength(folders); i++) {
	            m_folders.add((TeampelTaskFolder) Array.get(folders, i));
	        }
	    }
	    TeampelTaskUtility.SortFolders(m_folders);
	}

	/**
	 * Cancelling the previous result notification first keeps only the newest request's callback
	 * updating the lists.
	 */
	public void loadTask(){
		if(m_loadTaskDataHandler != 0){
			TeampelTaskBridge.CancelLoadResultNotify(m_loadTaskDataHandler);
			m_loadTaskDataHandler = 0;
		}
		m_loadTaskDataHandler = TeampelTaskBridge.runTaskLoadTaskByFolder(m_prj.getProjectID(), m_curFolder.getId(), this);
	}
	
	/**
	 * The flat array is turned into a tree, and m_tasks takes only the root's direct children, so
	 * subtasks are reached through their parent. Sorting afterwards can change the order relative
	 * to the tree, which is why tree lookups go by task or id rather than by index.
	 */
	private void UpdateTaskData(Object[] tasks){
		m_treeData.BuildTree(tasks);
		m_tasks.clear();
		for(int i = 0 ; i < m_treeData.NumChildren() ; i ++){
			TeampelTaskTree child = m_treeData.GetChildByIndex(i);
			m_tasks.add(child.GetTask());
		}
		TeampelTaskUtility.SortTasks(m_tasks);
	}

	/**
	 * The handle is cleared first because this load has finished; tasks may be null, as the log
	 * line allows.
	 */
	public void onTaskDataOfFolder(long handler, int prjid, int folderid, int errorcode, Object[] tasks) {
		Utility.OutputDebug("TaskFolderViewActivity", "onTaskData loaded, count=" + ((tasks != null) ? Array.getLength(tasks) : 0));
		m_loadTaskDataHandler = 0;
		UpdateTaskData(tasks);
		OnTaskLoaded();
	}
	
	/**
	 * Requests the folders and collapses any open action bar, because task positions may have
	 * moved after the new sort, then refreshes the title and redraws the list.
	 */
	public void OnTaskLoaded(){
		loadFolder();
		m_curExpandItem = -1;
		UpdateTitle();
		((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Only tag notification types 1, 2, 5 and 6 cause a reload; while hidden the reload is
	 * deferred to onResume.
	 */
	@Override
	public void onTagNotify(long notifyHandler, int type){
		if(type == 1 || 
			type == 2 ||
			type == 5 ||
			type == 6){
			Utility.OutputDebug("TaskFolderViewActivity", "onTagNotify");
			if(m_isVisible){
				loadTask();
			}else{
				m_hasPendingRefresh = true;
			}
		}
	}
	
	/**
	 * Ignores other projects. Types 15, 40 and 53 always count; types 10–12 and 50–52 count only
	 * when masterTask is true.
	 */
	@Override
	public void onDataNotify(long notifyHandler, int prjid, int notifyType, int dataType, boolean masterTask, int notifyChanged, long itemId, int subId) {
		if(prjid == m_prj.getProjectID()){
			if(notifyType == 15 ||
					notifyType == 40 ||
					notifyType == 53 ||
					(masterTask && ( notifyType == 10 ||
					notifyType == 11 ||
					notifyType == 12 ||
					notifyType == 50 ||
					notifyType == 51 ||
					notifyType == 52))){
			    
			    Utility.OutputDebug("TaskFolderViewActivity", "onDataNotify, this=" + m_curFolder.getName() + ",uppest=" + m_uppestFolderID);
			    // Only the instance showing the most recently resumed folder refreshes the
			    // project-wide counts, so several stacked copies of this screen do not each
			    // request them.
			    if(m_curFolder.getId() == m_uppestFolderID){
			        Utility.OutputDebug("TaskFolderViewActivity", "load task count by folder");
			        TeampelTaskBridge.runTaskLoadProjectTaskCountGroupByFolder(m_prj.getProjectID());
			    }
				// When this is the most recently resumed folder but hidden, it reloads now and
				// still marks a pending refresh, so onResume reloads again; otherwise a visible
				// screen re-checks that its folder exists before reloading, and a hidden one only
				// defers.
				if(m_curFolder.getId() == m_uppestFolderID && !m_isVisible){
				    loadTask();
					m_hasPendingRefresh = true;
				}else{
				    if(m_isVisible){
				       if(UpdateCurrentFolder()==true){
				    	    // folder was deleted
				       }else{
			    	        loadTask();
				        }
				    }else{
				    	m_hasPendingRefresh = true;
				    }
				}
			}
		}
	}

	@Override
	public void onOperationResult(long handler, int operationType, int errorcode, long itemid) {
		Utility.OutputDebug("TaskFolderViewActivity", "onOperationResult=" + errorcode);
		m_operationHandler = 0;
		if(m_process != null){
			m_process.dismiss();
			m_process = null;
		}
		if(errorcode != 0
				&& TeampelTaskUtility.needShowErrorString(errorcode)){
			m_alert = new TeampelAlertDialog(getRealActivity(), TeampelTaskUtility.getErrorString(getView().getResources(), errorcode), GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
			m_alert.showDialog();
		}
	}
	
	/**
	 * The clone set to 100 percent is sent with the original's params, so the shown task keeps its
	 * old state until fresh data arrives; the progress dialog is shown after the request starts.
	 */
	public void onCompleteTask(TeampelTask task){
		TeampelTask newTask = task.Clone();
		newTask.SetPercent(100);
		m_operationHandler = TeampelTaskBridge.runTaskModifyTask(newTask.ToParams(), null, task.ToParams(), 128, this);
		m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
		m_process.show();
	}
	
	/**
	 * The chosen reminder comes back through onReminderChanged.
	 */
	public void onAlarmTask(TeampelTask task){
		m_dlg = new TaskReminderDialogView(this, task, this);
		m_dlg.ShowDialog();
	}
	
	public void onReferenceTask(TeampelTask task){
		startFakeActivity(new TaskReferenceActivity(m_prj, task, true));
	}
	
	public void onCommentTask(TeampelTask task){
		startFakeActivity(new TaskCommentsActivity(m_prj, task));
	}
	
	public void onHistoryTask(TeampelTask task){
		startFakeActivity(new TaskLogsActivity(m_prj, task));
	}
	
	/**
	 * Offline use is refused before anything changes; the favourite tag is toggled on a clone and
	 * sent as a tag update.
	 */
	public void OnFavTask(TeampelTask task){
		if(!TeampelTaskBridge.isOnline()){
			m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
			m_alert.showDialog();
			return;
		}
		TeampelTask newtask = task.Clone();
		TeampelTaskUtility.ToggleTaskFavorite(newtask);
		m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskTags(newtask.ToParams(), this);
		m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_modify_tasktags, GDialogIds.DIALOG_ID_TASK_PROCESSING);
		m_process.show();
	}
	
	public void OnTagsTask(TeampelTask task){
		startFakeActivity(new TaskTagListActivity(task));
	}
	
	@Override
	public void onReminderChanged(TeampelTask curTask, int newIndex) {
		if(curTask.GetReminderIndex() == newIndex){
			return;
		}
		if(!TeampelTaskBridge.isOnline()){
			m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
			m_alert.showDialog();
			return;
		}
		m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskReminder(curTask.ToParams(), 
				TeampelTask.indexToReminderValue(newIndex), TeampelTask.indexToReminderBaseEnd(newIndex), this);
		m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
		m_process.show();
	}
	
	/**
	 * Tasks missing from the current tree are ignored; option 0 opens the task's properties and
	 * any other index opens its child-task view.
	 */
	public void onTaskWithOption(TeampelTask task, int localOptionIndex){
		if(task == null) return;
		TeampelTaskTree tree = m_treeData.GetChildByTask(task);
		if(tree == null) return;
		if(localOptionIndex == 0){
			startFakeActivity(new TaskPropertyActivity(m_prj, task, false));
		}else{
			startFakeActivity(new TaskChildrenViewActivity(m_prj, m_treeData, tree));
		}
	}
	
	@Override
	public void onTaskWithMoreOption(Object info, int optionID) {
		if(info == null)
			return;
		Object curLongClickItem = GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
		if(curLongClickItem == null){
			return;
		}
		// Task options are handled here, and the two quote options only when a task was
		// long-clicked; folder options fall through to the branch below.
		if(optionID == R.string.task_option_view_child_task || 
				optionID == R.string.task_option_copyto_newtask ||
				optionID == R.string.task_option_copyto_newprj ||
				optionID == R.string.task_option_move_task ||
				optionID == R.string.task_option_create_childtask ||
				optionID == R.string.task_option_delete_task_entry ||
				optionID == R.string.task_options_delete_task_with_children ||
				optionID == R.string.task_options_delete_task_only ||
				optionID == R.string.task_options_delete_task_confirm ||
				optionID == R.string.task_option_select_childtask ||
		        ((optionID == R.string.chat_quote_to_current_project || optionID == R.string.chat_quote_to) && m_curLongClickItemType == 0)){
			if(m_curLongClickItemType == 0){
				// The cast holds because task option dialogs, including the second-level delete
				// dialog, are built with the task's tree.
				TeampelTaskTree tree = (TeampelTaskTree) info;
				TeampelTask task = tree.GetTask();
				if(task == null) return;
				switch(optionID){
				case R.string.task_option_view_child_task:
					startFakeActivity(new TaskChildrenViewActivity(m_prj, m_treeData, tree));
					break;
				
				case R.string.task_option_copyto_newtask:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   if(!TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID())){
						   m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
						   m_alert.showDialog();
						   return;
					   }
					   // The copy gets the localised prefix on its name and opens in the property
					   // screen without a parent task or folder argument.
					   TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewTask(task.ToParams(), m_list.getResources().getString(R.string.task_copy_prefix_name));
					   TaskPropertyActivity ctrl = new TaskPropertyActivity(m_prj, newtask, null, null);
					   startFakeActivity(ctrl);
					   break;
				case R.string.task_option_copyto_newprj:				
		               if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
                	   // The chosen project arrives in onProjectSelected, which looks up the
                	   // long-clicked task again.
                	   ProjectListActivity listctrl = new ProjectListActivity(null, 0);
                	   listctrl.setListener(this);
                	   startFakeActivity(listctrl);
					   break;
				case R.string.task_option_create_childtask:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   if(!TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID())){
						   m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
						   m_alert.showDialog();
						   return;
					   }
                       // The new child task goes in the parent's folder and carries the parent's
                       // id.
                       newtask = TeampelTaskBridge.DefaultTask(m_prj.getProjectID(), task.getFolderID(), task.GetID());
                       ctrl = new TaskPropertyActivity(m_prj, newtask, task, null);
                       startFakeActivity(ctrl);
                       break;
				case R.string.task_option_select_childtask:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   SelectChildTaskActivity picktask = new SelectChildTaskActivity(task);
                       startFakeActivity(picktask);
                       break;
				case R.string.task_option_move_task:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
                       // The selector starts at the project root; the task's current folder is
                       // passed along, and tag 0 tells onSelectFolderEnd to move a task.
                       if(mFolderSelector == null){
                           mFolderSelector = new TeampelFolderSelector(this);
                       }
                       mFolderSelector.setBtnResource(R.string.task_select_cur_folder_btn);
                       TeampelTaskFolder rootFolder = TeampelTaskBridge.GetRootFolder(m_prj.getProjectID());
                       TaskFolderSelectItem rootItem = new TaskFolderSelectItem(m_list.getResources(), m_prj, rootFolder, task.getFolderID(), -1);
                       rootItem.SetTag(0);
                       mFolderSelector.selectFolder(rootItem);
					break;
					
				case R.string.task_option_delete_task_entry:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   // delete option;
					   if(TeampelTaskBridge.curUserHasSuperPermission(m_prj.getProjectID()) && task.getNumChildren() > 0){
						   ArrayList<Integer> optionlist = new ArrayList<Integer>();
						   optionlist.add(R.string.task_options_delete_task_with_children);
						   optionlist.add(R.string.task_options_delete_task_only);
						   m_dlg2 = new TaskMoreOptionDialogView(this, tree, this, R.string.task_options_delete_title, optionlist, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
						   m_dlg2.ShowDialog();
					   }else{
						   m_dlg2 = new TaskMoreOptionDialogView(this, tree, this, R.string.task_pm_confirm_delete_task, R.string.task_options_delete_task_confirm, R.string.cancel, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
						   m_dlg2.ShowDialog();
					   }
					   break;
					   
				case R.string.task_options_delete_task_only:
				case R.string.task_options_delete_task_with_children:
				case R.string.task_options_delete_task_confirm:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   // Only the "with children" choice passes 1; "task only" and the plain
					   // confirm both pass 0.
					   boolean withChildren = (optionID == R.string.task_options_delete_task_with_children) ? true : false;
					   m_operationHandler = TeampelTaskBridge.runTaskDeleteTask(m_prj.getProjectID(), task.GetID(), withChildren ? 1 : 0, this);
					   m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_delete_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
					   m_process.show();					 
					   break;
				case R.string.chat_quote_to_current_project:
				    if(!TeampelTaskBridge.isOnline()){
                        m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
                        m_alert.showDialog();
                        return;
                   }
				   // Quotes the task into the project chat, identified by the task's project id as
				   // a string.
				   TeampelTaskURLHandler.getInstance().QuotoTask(task, "session.projectchat", Integer.valueOf(task.getPrjID()).toString());
				   break;
                case R.string.chat_quote_to:
                    if (!TeampelTaskBridge.isOnline()) {
                        m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
                                GDialogIds.DIALOG_ID_TASK_ALERT);
                        m_alert.showDialog();
                        return;
                    } else {
                        mQuoteHandler = new TeampelTaskQuoteHandler(this, task);
                        mQuoteHandler.perform();
                    }
                    break;
				default:
					break;
				}
			}
		}else if((optionID == R.string.task_option_rename_folder ||
				optionID == R.string.task_option_move_folder ||
				optionID == R.string.task_option_delete_folder_entry ||
				optionID == R.string.task_options_delete_folder_confirm ||
				((optionID == R.string.chat_quote_to_current_project || optionID == R.string.chat_quote_to) && m_curLongClickItemType == 1))
				&& m_curLongClickItemType == 1){
				// The outer condition requires type 1, so info here is the folder the dialog was
				// built with.
				TeampelTaskFolder folder = (TeampelTaskFolder) info;
				switch(optionID){
				case R.string.task_option_rename_folder:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   // rename
					   m_dlg = new TaskFolderNameDialogView(this, folder, this);
					   m_dlg.ShowDialog();
					   break;
				case R.string.task_option_move_folder:						
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   // move
	                   if(mFolderSelector == null){
	                       mFolderSelector = new TeampelFolderSelector(this);
	                   }
	                   mFolderSelector.setBtnResource(R.string.task_select_cur_folder_btn);
	                   TeampelTaskFolder rootFolder = TeampelTaskBridge.GetRootFolder(m_prj.getProjectID());
	                   // The folder's parent and its own id are passed along, and tag 1 tells
	                   // onSelectFolderEnd to move a folder.
	                   TaskFolderSelectItem rootItem = new TaskFolderSelectItem(m_list.getResources(), m_prj, rootFolder, folder.getParentID(), folder.getId());
	                   rootItem.SetTag(1);
	                   mFolderSelector.selectFolder(rootItem);
					break;						
				case R.string.task_option_delete_folder_entry:
					   if(!TeampelTaskBridge.isOnline()){
						    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
						    m_alert.showDialog();
						    return;
					   }
					   // delete;
					   if(!TeampelTaskBridge.curUserCanDeleteFolder(m_prj.getProjectID(), folder.ToParams())){
						   m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
						   m_alert.showDialog();
						   return;
					   }
					   m_dlg2 = new TaskMoreOptionDialogView(this, folder, this, R.string.task_pm_confirm_delete_folder, R.string.task_options_delete_folder_confirm, R.string.cancel, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
					   m_dlg2.ShowDialog();
					   break;
				case R.string.task_options_delete_folder_confirm:
					   // The folder must still be in m_folders when the confirmation comes back;
					   // otherwise the delete is skipped.
					   if(GetCurrentLongClickItem(1, folder.getId()) != null){
					   	    Utility.OutputDebug("TaskFolderViewActivity", "DeleteFolder id=" + folder.getName() + ",=" + folder.getId());
						    m_operationHandler = TeampelTaskBridge.runTaskDeleteFolder(m_prj.getProjectID(), folder.ToParams(), this);
		 				    m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_delete_folder, GDialogIds.DIALOG_ID_TASK_PROCESSING);
				 		    m_process.show();	
					   }
					   break;
		           case R.string.chat_quote_to_current_project:
	                    if(!TeampelTaskBridge.isOnline()){
	                        m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
	                        m_alert.showDialog();
	                        return;
	                   }
                       TeampelTaskURLHandler.getInstance().QuotoTaskFolder(folder, "session.projectchat", Integer.valueOf(folder.getPrjID()).toString());	                    
                       break;
	               case R.string.chat_quote_to:
	                   if (!TeampelTaskBridge.isOnline()) {
	                       m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
	                               GDialogIds.DIALOG_ID_TASK_ALERT);
	                       m_alert.showDialog();
	                       return;
	                   } else {
	                       mQuoteHandler = new TeampelTaskQuoteHandler(this, folder);
	                       mQuoteHandler.perform();
	                   }
	                   break;
				default:
					break;
				}
		}
	}

    @Override
    public boolean onProjectSelected(ProjectData curSel) {
        MainActivity.mInstance.finishFakeActivitiesAbove(this, true);
        if(curSel != null){
            TeampelTask task = (TeampelTask) GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
            if(m_curLongClickItemType == 0 && task != null){
                TeampelTaskTree tree = m_treeData.GetChildByTask(task);
                if(tree == null) return true;
                // Permission to create is checked against the selected target project.
                if(!TeampelTaskBridge.curUserCanCreateTask(curSel.getProjectID())){
                    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    return true;
                }
                TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewPrj(task.ToParams(), curSel.getProjectID(), m_list.getResources().getString(R.string.task_copy_prefix_name));
                TaskPropertyActivity ctrl = new TaskPropertyActivity(curSel, newtask, null, null);
                startFakeActivity(ctrl);
                return true;
            }
        }
        return true;
    }

    @Override
    public void onSelectFolderEnd(TeampelFolderSelector selector, TeampelFolderSelector.ITeampelFolderSelItem curSel) {
        if(curSel == null)
            return;
        if(!TeampelTaskBridge.isOnline()){
             m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
             m_alert.showDialog();
             return;
        }
        TaskFolderSelectItem item = (TaskFolderSelectItem)curSel;
        TeampelTaskFolder check = TeampelTaskBridge.GetFolderByID(m_prj.getProjectID(), item.GetFolder().getId());
        if(check == null){
            m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_error_group_notexist, GDialogIds.DIALOG_ID_TASK_ALERT);
            m_alert.showDialog();
            return;
        }
        if(item.GetTag() == 0){
            TeampelTask task = (TeampelTask) GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
            if(m_curLongClickItemType == 0 && task != null){
                if(!TeampelTaskBridge.curUserCanMoveTask(m_prj.getProjectID(), task.ToParams())){
                    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    return;
                }
                TeampelTaskBridge.runTaskMoveTask(m_prj.getProjectID(), task.ToParams(), item.GetFolder().getId(), this);
                m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_move_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
                m_process.show();       
            }
        }else{
            TeampelTaskFolder folder = (TeampelTaskFolder) GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
            if(m_curLongClickItemType == 1 && folder != null){
                if(!TeampelTaskBridge.curUserCanMoveFolder(m_prj.getProjectID(), folder.ToParams())){
                    m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    return;
                }
                TeampelTaskBridge.runTaskMoveFolder(m_prj.getProjectID(), folder.ToParams(), item.GetFolder().getId(), this);
                m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_move_folder, GDialogIds.DIALOG_ID_TASK_PROCESSING);
                m_process.show();
            }
        }
    }

	@Override
	public void onTaskFolderNameSet(TeampelTaskFolder folder, String newName) {
		if(!TeampelTaskBridge.isOnline()){
			   m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline , GDialogIds.DIALOG_ID_TASK_ALERT);
			   m_alert.showDialog();
			   return;
		}
        if(newName == null || newName.isEmpty() || TeampelTaskBridge.isStringAllWhiteSpace(newName)){
        	m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_folder_name_cant_be_empty, GDialogIds.DIALOG_ID_TASK_ALERT);
        	m_alert.showDialog();
        	return;
        }
        // a new folder has no id yet
        if(folder.getId() == 0){
        	folder.setName(newName);
        	m_operationHandler = TeampelTaskBridge.runTaskCreateFolder(m_prj.getProjectID(), folder.ToParams(), null, this);
        	m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_create_folder, GDialogIds.DIALOG_ID_TASK_PROCESSING);
        	m_process.show();
        }else if(newName.compareTo(folder.getName()) != 0){
	        TeampelTaskFolder newfolder = new TeampelTaskFolder(folder);
	        newfolder.setName(newName);
	        
	        m_operationHandler = TeampelTaskBridge.runTaskModifyFolder(m_prj.getProjectID(), folder.ToParams(), newfolder.ToParams(), this);
	        m_process = new TeampelProgressDialog(getRealActivity(),  R.string.task_operation_rename_folder, GDialogIds.DIALOG_ID_TASK_PROCESSING);
	        m_process.show();
        }
	}

	/**
	 * Example: 2 folders, 4 tasks and m_curExpandItem = 1 give a count of 7: rows 0–1 are folders,
	 * 2–3 tasks 0–1, 4 the action bar, 5–6 tasks 2–3.
	 */
	protected class TaskListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			int count = 0;
			if(m_folders != null) count+= m_folders.size();
			if(m_tasks != null)   count+= m_tasks.size();
			if(m_curExpandItem != -1)
				count += 1;
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int position){
			if(position >= 0 && position < m_folders.size()){
				return 0;
			}
			int taskIndex = position - m_folders.size();
			if(m_curExpandItem != -1 
				&& taskIndex == (m_curExpandItem + 1)){
				return 2;
			}
			return 1;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = null;
			LayoutInflater inflater = (LayoutInflater)m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(position >= 0 && position < m_folders.size()){
				TeampelTaskFolder folder = m_folders.get(position);
				item = inflater.inflate(R.layout.task_folder_item, null);
				TextView name = (TextView)item.findViewById(R.id.folder_name);
				if(name != null){
					// The shown count adds the folder's own tasks to its number of child folders;
					// for 3 tasks and 2 subfolders, "Name (5)".
					int numChild = folder.getNumChildTasks() + TeampelTaskBridge.GetNumChildFolders(m_prj.getProjectID(), folder.getId());
					String nameStr = folder.getName();
					nameStr += " (";
					nameStr += Integer.valueOf(numChild).toString();
					nameStr += ")";
					name.setText(nameStr);
				}
				TextView createtime = (TextView)item.findViewById(R.id.folder_createtime);
				if(createtime != null){
					createtime.setText(TeampelUtility.formatDataTime(folder.getModifytime(), true));
				}
			}
			else{
				int taskIndex = position - m_folders.size();
				// The action row always belongs to the task at m_curExpandItem.
				if(m_curExpandItem != -1 && (m_curExpandItem == -1 || taskIndex == (m_curExpandItem + 1))){
					TeampelTask task = m_tasks.get(m_curExpandItem);
			        ArrayList<Integer> list = task.getTaskTags();
			        boolean hasfav = TeampelTaskUtility.HasTagFav(list);
					item = inflater.inflate(R.layout.task_list_item_action, null);
					ImageButton favbtn = (ImageButton) item.findViewById(R.id.task_action_btn_fav);
					// Icons get even tags and their labels the next odd one: 0/1 favourite, 4/5
					// comment, 6/7 history, 8/9 tags, which TaskActionClickListener and
					// TaskActionTouchListener rely on.
					favbtn.setTag((Integer)0);
					if(hasfav){
			        	favbtn.setImageResource(R.drawable.task_action_tounfav_button);
					}else{
				        favbtn.setImageResource(R.drawable.task_action_tofav_button);
					}
					favbtn.setOnClickListener(new TaskActionClickListener());
					favbtn.setOnTouchListener(new TaskActionTouchListener());
					Button favtext = (Button) item.findViewById(R.id.task_action_text_fav);
					favtext.setText(m_list.getResources().getString(R.string.task_action_fav));
					favtext.setTag((Integer)1);
					favtext.setOnClickListener(new TaskActionClickListener());
					favtext.setOnTouchListener(new TaskActionTouchListener());

					ImageButton commentbtn = (ImageButton)item.findViewById(R.id.task_action_btn_comment);
					commentbtn.setTag((Integer)4);
					commentbtn.setOnClickListener(new TaskActionClickListener());
					commentbtn.setOnTouchListener(new TaskActionTouchListener());
					TextView commenttext = (TextView)item.findViewById(R.id.task_action_text_comment);
					commenttext.setText(m_list.getResources().getString(R.string.task_action_comment));
					commenttext.setTag((Integer)5);
					commenttext.setOnClickListener(new TaskActionClickListener());
					commenttext.setOnTouchListener(new TaskActionTouchListener());
						
					ImageButton historybtn = (ImageButton)item.findViewById(R.id.task_action_btn_history);
					historybtn.setTag((Integer)6);
					historybtn.setOnClickListener(new TaskActionClickListener());
					historybtn.setOnTouchListener(new TaskActionTouchListener());
					TextView historytext = (TextView)item.findViewById(R.id.task_action_text_history);
					historytext.setText(m_list.getResources().getString(R.string.task_action_history));
					historytext.setTag((Integer)7);
					historytext.setOnClickListener(new TaskActionClickListener());
					historytext.setOnTouchListener(new TaskActionTouchListener());
						 
					ImageButton tagsbtn = (ImageButton)item.findViewById(R.id.task_action_btn_tags);
					tagsbtn.setTag((Integer)8);
					tagsbtn.setOnClickListener(new TaskActionClickListener());
					tagsbtn.setOnTouchListener(new TaskActionTouchListener());
					TextView tagstext = (TextView)item.findViewById(R.id.task_action_text_tags);
					tagstext.setText(m_list.getResources().getString(R.string.task_action_tags));
					tagstext.setTag((Integer)9);
					tagstext.setOnClickListener(new TaskActionClickListener());
					tagstext.setOnTouchListener(new TaskActionTouchListener());
					// The row's tag m_curExpandItem + 1 lets GetActionBar find this row among the
					// visible children.
					item.setTag((Integer) (m_curExpandItem+1));
				}
				else{
					// Rows past the action bar shift back by one; with m_curExpandItem = 1,
					// taskIndex 3 maps to task 2.
					int taskPosition = taskIndex;
					if(m_curExpandItem != -1 && taskPosition > (m_curExpandItem + 1)){
						taskPosition = taskIndex - 1;
					}
					TeampelTask task = m_tasks.get(taskPosition);
					assert(task != null);
					// convertView can be cast because the list recycles a view only into a row of
					// the same view type, and type 1 rows are always TeampelTaskCellView.
					TeampelTaskCellView itemLayout = (TeampelTaskCellView)convertView;
					TeampelTaskTree curTree = m_treeData.GetChildByID(task.GetID());
					boolean isParent = (curTree.NumChildren() != 0);
					if(itemLayout == null){
						itemLayout = (TeampelTaskCellView)inflater.inflate(R.layout.task_list_item, null);
						itemLayout.requestLayout();
					}
					// The cell draws as expanded when its position is the open one, and as a
					// parent when its tree node has children.
					itemLayout.SetTask(task, ((m_curExpandItem != -1) && (taskPosition == m_curExpandItem)), isParent);
					ImageButton detail = (ImageButton)itemLayout.findViewById(R.id.task_detail);
					detail.setOnClickListener(new TaskDetailToggleClickListener());
					// Both the detail button and the cell carry the task position;
					// TaskDetailToggleClickListener reads it from the button.
					detail.setTag((Integer)taskPosition);
					itemLayout.setTag((Integer)taskPosition);
					item = itemLayout;
				}
			}
			return item;
		}
				
	}
	
	/**
	 * Runs the action for the tapped icon or label against the expanded task; with nothing
	 * expanded it does nothing.
	 */
	protected class TaskActionClickListener extends OnOneClickListener{

		@Override
		public void onOneClick(View v) {
			if(m_curExpandItem == -1){
				return;
			}
			int tag = (Integer)v.getTag();
			TeampelTask task = m_tasks.get(m_curExpandItem);
			// Each pair of tags maps to one action; 2/3 (reference) is handled here, though the
			// action row built in getView assigns no view those tags.
			if(tag == 0 || tag == 1){
				OnFavTask(task);
			}else if(tag == 2 || tag == 3){
				onReferenceTask(task);
			}else if(tag == 4 || tag == 5){
				onCommentTask(task);
			}else if(tag == 6 || tag == 7){
				onHistoryTask(task);
			}else if(tag == 8 || tag == 9){
				OnTagsTask(task);
			}
		}		
	}
	
	/**
	 * Mirrors the pressed state onto the paired icon or label, e.g. tag 4 presses tag 5, and
	 * returns false so normal click handling still runs.
	 */
	protected class TaskActionTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			int tag = (Integer) v.getTag();
			Utility.OutputError("item tag " + tag + " got motion event " + e.getAction());
			// icon and label of an action share even/odd tags, press them together
			View slibling;
			if(tag % 2 == 0){
				slibling = getSlibingByTag(v, tag + 1);
			}else{
				slibling = getSlibingByTag(v, tag - 1);
			}
			if(!slibling.isPressed() && e.getAction() == MotionEvent.ACTION_DOWN){
				slibling.setPressed(true);
			}
			if(slibling.isPressed() && (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP)){
				slibling.setPressed(false);
			}
			return false;
		}
		/**
		 * Scans the sibling views in the same parent for the given tag; returns null when none has
		 * it.
		 */
		private View getSlibingByTag(View v, int tag){
			ViewGroup parent = (ViewGroup) v.getParent();
			for(int i = 0 ; i < parent.getChildCount() ; i ++){
				View child = parent.getChildAt(i);
				if(((Integer)child.getTag()) == tag){
					return child;
				}
			}
			return null;
		}
	}
	
	protected class TaskItemClickListener  extends OnOneItemClickListenter{
		/**
		 * Folder rows open that folder in a new screen of this class; task rows open the task's
		 * properties.
		 */
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position >= 0 && position < m_folders.size()){
				TeampelTaskFolder folder = m_folders.get(position);
				if(folder != null){
					startFakeActivity(new TaskFolderViewActivity(m_prj, folder));
				}
			}else{
				// The action-bar row leaves taskPosition at -1 and is ignored: with 2 folders and
				// m_curExpandItem = 1, position 4 is ignored and position 5 maps to task 2.
				int taskIndex = position - m_folders.size();
				int taskPosition = -1;
				if(m_curExpandItem == -1){
					taskPosition = taskIndex;
				}
				else if(taskIndex < (m_curExpandItem + 1)){
					taskPosition = taskIndex;
				}
				else if(taskIndex > (m_curExpandItem + 1)){
					taskPosition = taskIndex - 1;
				}
				if(taskPosition == -1)
					return;
				TeampelTask task = m_tasks.get(taskPosition);
				if(task != null){
					TeampelTaskTree tree = m_treeData.GetChildByTask(task);
					if(tree != null){
						startFakeActivity(new TaskPropertyActivity(m_prj, task, false));
					}
				}
			}				
		}		
	}
	
	private class TaskItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(position >= 0 && position < m_folders.size()){
				TeampelTaskFolder folder = m_folders.get(position);
				m_curLongClickItemType = 1;
				m_curLongClickItemID = folder.getId();
				ArrayList<Integer> optionlist = new ArrayList<Integer>();
				optionlist.add(R.string.task_option_rename_folder);
				optionlist.add(R.string.task_option_move_folder);
				// Delete is offered only when the bridge allows deleting this folder.
				if(TeampelTaskBridge.curUserCanDeleteFolder(m_prj.getProjectID(), folder.ToParams())){
					optionlist.add(R.string.task_option_delete_folder_entry);
				}
                optionlist.add(R.string.chat_quote_to_current_project);
                optionlist.add(R.string.chat_quote_to);

				m_dlg = new TaskMoreOptionDialogView(TaskFolderViewActivity.this, folder,
						TaskFolderViewActivity.this, R.string.task_folder_options_title, optionlist, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
				m_dlg.ShowDialog();
			}
			else{
				int taskIndex = position - m_folders.size();
				int taskPosition = -1;
				if(m_curExpandItem == -1){
					taskPosition = taskIndex;
				}
				else if(taskIndex < (m_curExpandItem + 1)){
					taskPosition = taskIndex;
				}
				else if(taskIndex > (m_curExpandItem + 1)){
					taskPosition = taskIndex - 1;
				}
				if(taskPosition == -1)
					return false;
				TeampelTask task = m_tasks.get(taskPosition);
				TeampelTaskTree tree = m_treeData.GetChildByTask(task);
				if(tree == null)
					return false;
				m_curLongClickItemType = 0;
				m_curLongClickItemID = task.GetID();

				ArrayList<Integer> optionlist = new ArrayList<Integer>();
				// Option entries depend on state: view children only when the tree has children,
				// and move only for tasks whose parent task id is 0.
				if(tree.NumChildren() > 0)
				   optionlist.add(R.string.task_option_view_child_task);
				optionlist.add(R.string.task_option_copyto_newtask);
				optionlist.add(R.string.task_option_copyto_newprj);
				if(task.getParentTaskID() == 0){
					optionlist.add(R.string.task_option_move_task);
				}
				optionlist.add(R.string.task_option_create_childtask);
				optionlist.add(R.string.task_option_select_childtask);

				if(TeampelTaskBridge.curUserCanDeleteTask(m_prj.getProjectID(), task.ToParams())){
				   optionlist.add(R.string.task_option_delete_task_entry);
			    }
                optionlist.add(R.string.chat_quote_to_current_project);
                optionlist.add(R.string.chat_quote_to);

				m_dlg = new TaskMoreOptionDialogView(TaskFolderViewActivity.this, tree,
							TaskFolderViewActivity.this, R.string.task_options_title, optionlist, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
				m_dlg.ShowDialog();				
			}
			return true;
		}
	}
	
	protected class TaskDetailToggleClickListener extends OnOneClickListener{
		
		@Override
		public void onOneClick(View v) {
			// Tapping the open task closes it, and tapping any other task opens it instead, so at
			// most one action bar exists.
			int taskPosition = (Integer)v.getTag();
			if(m_curExpandItem == -1){
				m_curExpandItem = taskPosition;
			}else if(taskPosition == m_curExpandItem){
				m_curExpandItem = -1;
			}else{
				m_curExpandItem = taskPosition;
			}
			((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
			if(m_curExpandItem != -1){
				ViewGroup item = (ViewGroup) v.getParent();
				View actionBar = GetActionBar(m_curExpandItem);
				// When the action bar is not laid out yet and less than 20 px is left below the
				// row, the list scrolls so the action row starts 20 px above its bottom, e.g. list
				// bottom 800 and row bottom 790 leave 10 < 20. A posted check then runs after
				// layout.
				if(actionBar == null){
					int minActionBarVisibleHeight = 20;
					int remainHeight = (m_list.getBottom() - item.getBottom());
					if(remainHeight < minActionBarVisibleHeight){
						m_list.setSelectionFromTop(m_curExpandItem + 1 + m_folders.size(), m_list.getHeight() - minActionBarVisibleHeight);
					}
					m_list.post(new TaskActionBarEnsureVisible());
				}else{
					if(m_list.getBottom() < actionBar.getBottom()){
						m_list.post(new TaskActionBarEnsureVisible());
					}
				}
			}
		}		
	}	
	
	/**
	 * Runs after layout; if the action bar extends below the list, the list scrolls so the whole
	 * bar fits at the bottom.
	 */
	protected class TaskActionBarEnsureVisible implements Runnable{
		@Override
		public void run() {
			if(m_curExpandItem != -1){
				View actionBar = GetActionBar(m_curExpandItem);
				if(actionBar != null){
					if(m_list.getBottom() < actionBar.getBottom()){
						m_list.setSelectionFromTop(m_curExpandItem + 1 + m_folders.size(), m_list.getHeight() - actionBar.getHeight());
					}
				}
			}
		}		
	}

	/**
	 * Maps between list rows and m_tasks indexes by the folder count only, ignoring the action
	 * row: with 3 folders, list row 5 is task 2.
	 */
	public int ListItemIndexToTaskIndex(int listIndex){
		return listIndex - m_folders.size();
	}
	
	public int TaskIndexToListItemIndex(int taskIndex){
		return m_folders.size() + taskIndex;
	}
	
	/**
	 * Folder rows have no tag and task cells are skipped, so the match is the visible action row
	 * tagged expandTaskIndex + 1; null when it is scrolled off or not laid out yet.
	 */
	public View GetActionBar(int expandTaskIndex){
		for(int i = 0 ; i < m_list.getChildCount() ; i ++){
			View child = m_list.getChildAt(i);
			if(child == null)
				continue;
			if(child.getTag() == null)
				continue;
			if(child instanceof TeampelTaskCellView)
				continue;
			int tag = ((Integer)child.getTag()).intValue();
			if(tag == expandTaskIndex + 1)
				return child;
		}
		return null;
	} 
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch(id){
			case GDialogIds.DIALOG_ID_TASK_PROCESSING:
				if(m_process != null){
					dlg = m_process.onCreateDialog(id, args);
				}
				break;
			case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
			case GDialogIds.DIALOG_ID_TASK_ALERT:
			case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
			case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:		
				if(m_alert != null){
					dlg = m_alert.onCreateDialog(id, args);
				}
				break;		
			case GDialogIds.DIALOG_ID_TASK_REMINDER:
			case GDialogIds.DIALOG_ID_TASK_OPEN_OPTION:
			case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
			case GDialogIds.DIALOG_ID_TASK_FOLDER_NAME:
				if(m_dlg != null){
					dlg = m_dlg.GetDialog(getView().getContext());
				}
				break;
			case GDialogIds.DIALOG_ID_TASK_MORE_OPTION2:
				if(m_dlg2 != null){
					dlg = m_dlg2.GetDialog(getView().getContext());
				}
				break;
			default:
				break;
		}
		return dlg;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		return false;
	}

}
