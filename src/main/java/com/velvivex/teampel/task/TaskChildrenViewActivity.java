/*
 * Shows the direct children of one task-tree node as a sorted list, with an optional action-bar
 * row that opens under one chosen task. UpdateTaskData looks this screen's node up again by ID in
 * the root tree, rebuilds m_tasks from its children, and TaskListAdapter draws m_tasks, adding one
 * extra row at m_curExpandItem+1 while a task is expanded. Tree change notices arrive in
 * onTaskTreeNotify and are applied at once when the screen is visible, or deferred to onResume
 * otherwise. A long click stores the item's type and ID and opens an option dialog whose choice
 * comes back through onTaskWithMoreOption. That method either opens other screens or starts bridge
 * operations with this object as their result handler, and onOperationResult later clears the
 * handle, closes the progress dialog and shows any error. Dialogs are kept in fields, built on
 * demand by onCreateDialog from their dialog IDs, and dismissed and cleared in onPause.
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
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListActivity;

import java.util.ArrayList;

/**
 * Implements five callback interfaces so that this one object receives bridge operation results,
 * reminder changes, tree change notices, option-dialog choices and project selections.
 */
public class TaskChildrenViewActivity extends TeampelFakeActivity implements TeampelTaskBridge.IOperationResultHandler, TaskReminderDialogView.onTaskReminderChangeListener, TeampelTaskTree.TaskTreeNotify, TaskMoreOptionDialogView.onTaskMoreOptionListener, ProjectListActivity.ProjectListListener {
	
	/**
	 * Handle returned by the last bridge operation started here; reset to 0 when onOperationResult
	 * arrives.
	 */
	protected long m_operationHandler = 0;
	/**
	 * Children of m_treeNode in sorted order; the adapter, the click listeners and m_curExpandItem
	 * all use indexes into this list, not list-view positions.
	 */
	protected ArrayList<TeampelTask> m_tasks;
	protected ProjectData m_prj;
	protected ListView m_list;
	/**
	 * Index into m_tasks of the task whose action bar is open, or -1 when none is open; while it
	 * is set, the list has one extra row at position m_curExpandItem+1.
	 */
	protected int m_curExpandItem;
	
	protected TeampelTaskTree m_treeRoot;
	/**
	 * Node whose children are listed; UpdateTaskData replaces it with the current node found under
	 * the same task ID whenever the tree has been rebuilt.
	 */
	protected TeampelTaskTree m_treeNode;
	protected boolean m_isVisible = false;
	/**
	 * Set when a tree change arrives while the screen is hidden, so that onResume reloads once
	 * instead of refreshing an invisible list.
	 */
	protected boolean m_hasPendingRefresh = false;
	protected TeampelProgressDialog m_process;
	protected TeampelAlertDialog m_alert;
	/**
	 * m_dlg holds first-level dialogs (reminder and option menu) and m_dlg2 holds the delete
	 * dialogs opened from them, so a confirmation can be built while the option dialog is still
	 * referenced.
	 */
	protected TaskDialogView m_dlg;
	protected TaskDialogView m_dlg2;
	private TeampelTaskQuoteHandler mQuoteHandler;
    /**
     * Type and task ID of the row last long-clicked; only type 0 is ever set here. The task is
     * looked up again by ID when an option arrives, so a rebuilt m_tasks still resolves it or
     * yields null.
     */
    protected int m_curLongClickItemType;
    protected int m_curLongClickItemID;
	
	private GPopupDropMenu mDropMenu;
	
	/**
	 * Only stores the references; views and task data are set up later in onCreate.
	 */
	public TaskChildrenViewActivity(ProjectData prj, TeampelTaskTree treeRoot, TeampelTaskTree treeNode) {
		m_prj = prj;
		m_treeRoot = treeRoot;
		m_treeNode = treeNode;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_list);

		enableTitleBar();
		showBackButton();
		showSearchButton();

		// Must exist before UpdateTaskData runs, because that method compares and refills this
		// list.
		m_tasks = new ArrayList<TeampelTask>();
		
		// the newly created ListActivity need to load task data again
		UpdateTaskData();
		// Called after loading so that the count in the title matches m_tasks.
		UpdateTitle();
        
		mDropMenu = new GPopupDropMenu();
		ArrayList<GPopupDropMenu.DropMenuItemInfo> menuitems = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
		menuitems.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task_new_task, R.string.task_drop_menu_new_child_task));
		// The single menu entry (index 0) builds a default task under this screen's task, in the
		// same folder, and opens the property screen with this screen's task passed as the parent.
		mDropMenu.createMenuByTitlebar(this, menuitems, new GPopupDropMenu.OnDropMenuListener() {
			
			@Override
			public void onClickItem(View v, int index) {
				switch(index){
				case 0:
					int taskid = TaskChildrenViewActivity.this.m_treeNode.GetTaskID();
					int fid = TaskChildrenViewActivity.this.m_treeNode.GetTask().getFolderID();
					TeampelTask task = TeampelTaskBridge.DefaultTask(TaskChildrenViewActivity.this.m_prj.getProjectID(), fid, taskid);
			    	getRealActivity().startFakeActivity(new TaskPropertyActivity(TaskChildrenViewActivity.this.m_prj, task, TaskChildrenViewActivity.this.m_treeNode.GetTask(), null));
					break;
				}
			}
			
			@Override
			public void onPrePopMenu() {
				TaskChildrenViewActivity.this.hideSoftInput();
			}
		});
        
		m_list = (ListView) findViewById(R.id.task_list);
		// Stops the row buttons from taking focus, which lets the list still deliver row clicks
		// and long clicks for rows that contain buttons.
		m_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		m_list.setOnItemClickListener(new TaskItemClickListener());
		m_list.setAdapter(new TaskListAdapter());
		
        m_list.setLongClickable(true);
        m_list.setOnItemLongClickListener(new TaskItemLongClickListener());
		
        // Starts with no action bar open, so getCount equals the number of tasks.
        m_curExpandItem = -1;

        // We want to be notified if this task tree has changed
        m_treeRoot.RegisterNotify(m_treeNode.GetTaskID(), this);
	}
	
	public void onDestroy() {
		m_treeRoot.UnRegisterNotify(m_treeNode.GetTaskID(), this);
		super.onDestroy();
	}
	
	public void onResume() {
        Utility.OutputDebug("TaskChildrenViewActivity", "onResume");
        super.onResume();

        if (m_hasPendingRefresh) {
        	// We need to reload task data to check whether we'v been removed or not
            if (UpdateTaskData()) {
            	UpdateTitle();
            	OnTaskLoaded();
            }
            
            // Cleared whether or not anything changed, so each batch of hidden notices causes at
            // most one reload.
            m_hasPendingRefresh = false;
        }

        m_isVisible = true;
	}

	public void onPause() {
        Utility.OutputDebug("TaskChildrenViewActivity", "onPause");
		super.onPause();
		
        // Each dialog is dismissed and its field nulled, so onCreateDialog returns null for it
        // afterwards instead of rebuilding a stale dialog.
        if (m_process != null) {
        	m_process.dismiss();
        	m_process = null;
        }
        
        if (m_dlg != null) {
        	m_dlg.DismissDialog();
        	m_dlg = null;
        }
        
        if (m_dlg2 != null) {
        	m_dlg2.DismissDialog();
        	m_dlg2 = null;
        }
        
        if (m_alert != null) {
        	m_alert.dismissDialog();
        	m_alert = null;
        }
		
        m_isVisible = false;
	}
	
    /**
     * Linear search of m_tasks by task ID; returns null for any type other than 0, for IDs of 0 or
     * below, or when the task is no longer in the list after a reload.
     */
    public TeampelTask GetCurrentLongClickItem(int itemtype, int itemid) {
    	if (itemtype == 0 && itemid > 0) {
    		for (int i=0; i<m_tasks.size(); ++i) {
    			if (m_tasks.get(i).GetID() == itemid) {
    				return m_tasks.get(i);
    			}
    		}
    	}
    	
    	return null;
	}
	
	public void UpdateTitle() {
		String title = m_treeNode.GetTask().GetName();
		// For a task named "Design" with three children, the title becomes "Design ( 3 )".
		title = title + " ( " + (m_tasks != null ? m_tasks.size() : 0) + " )";
		setTitle(title);
	}
	
	public void OnTaskLoaded() {
		// The list may have been rebuilt with different indexes, so the open action bar is closed
		// rather than left under the wrong task.
		m_curExpandItem = -1;
		
		TaskListAdapter adapter = (TaskListAdapter)m_list.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onSearchClicked() {
	    startFakeActivity(new SearchChildrenTaskViewActivity(m_prj, m_treeRoot, m_treeNode, 2));
	}
	
	///////////////////////////////////////////////////////////////////////////
	// from TeampelTaskTree.TaskTreeNotify
    public void onTaskTreeNotify() {
        Utility.OutputDebug("TaskChildrenViewActivity", "onTaskTreeNotify, self=" + m_treeNode.GetTask().GetName() + ",visible=" + m_isVisible);
        // Visibility is tracked by onResume and onPause through m_isVisible.
        if (m_isVisible) {
            //
            // UI is on top, do the refresh immediately
            // If the task reload caused us been removed from the tree (e.g., task deleted), go back upward the UI stack.
            //

            if (UpdateTaskData()) {
            	UpdateTitle();
            	OnTaskLoaded();
            }
        } else {
            //
            // check later onResume
            //
            m_hasPendingRefresh = true;
        }
    }
    
    //
    // reload our tasks, return true if the task list has been rebuilt, false if nothing changed
    // or we have been popped out from the UI stack
    //
    // when return, the field m_treeNode stands for the most recent "me"
    //
    private boolean UpdateTaskData() {
    	// Two cases pop this screen: the node is no longer in the root tree, or it has no children
    	// left to list. Otherwise the list is rebuilt when the node object was replaced or the
    	// child count differs; for example, the same node with 3 children while m_tasks holds 4
    	// gives a rebuild and true. If both the node object and the count are unchanged, m_tasks
    	// is kept and false is returned.
    	boolean ret = false;
        Utility.OutputDebug("TaskChildrenViewActivity", "UpdateTaskData," + "self=" + m_treeNode.GetTask().GetName());
        int selfid = m_treeNode.GetTaskID();
        TeampelTaskTree selfNewNode = m_treeRoot.GetChildByID(selfid);
        if (selfNewNode == null) {
        	//
        	// Just go one step back, pop ourself out from the stack.
        	// 
        	super.onBackClicked();
            return ret;
        }
        
        if (selfNewNode.NumChildren() == 0) {
        	// no more children
        	super.onBackClicked();
        	return ret;
        }
        
        // verify current data
        if (selfNewNode != m_treeNode || m_tasks.size() != m_treeNode.NumChildren()) {
        	m_treeNode = selfNewNode;
        	m_tasks.clear();
        	for (int i=0; i<m_treeNode.NumChildren(); ++i) {
    			m_tasks.add(m_treeNode.GetChildByIndex(i).GetTask());
    		}
        	// Sorted after filling, so list indexes follow the sort order rather than the tree's
        	// child order.
        	TeampelTaskUtility.SortTasks(m_tasks);
        	ret = true;
        }
        
        return ret;
    }
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onOperationResult(long handler, int code, int errcode, long task) {
		Utility.OutputDebug("tasklist", "onOperationResult=" + errcode);

		// Clears the handle first, so no stale handle remains even if the error dialog below
		// fails.
		m_operationHandler = 0;
		
		if (m_process != null) {
			m_process.dismiss();
			m_process = null;
		}

		// A non-zero code is shown only when needShowErrorString accepts it; other failures only
		// close the progress dialog.
		if (errcode != 0 && TeampelTaskUtility.needShowErrorString(errcode)) {
			m_alert = new TeampelAlertDialog(getRealActivity(), TeampelTaskUtility.getErrorString(getView().getResources(), errcode), GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
			m_alert.showDialog();
		}
	}
	
	@Override
	public void onTaskWithMoreOption(final Object obj, int moreOption) {
		 // Get the info on which item was selected
		TeampelTaskTree selitem_tree = (TeampelTaskTree)obj;
		if (selitem_tree == null) {
			return;
		}
		TeampelTask selitem = selitem_tree.GetTask();
		
		if (selitem == null) {
			return;
		}
		
		// Only task items (type 0) are handled by this method.
		if (this.m_curLongClickItemType != 0) {
			return;
		}
		
		// Confirms that the long-clicked task is still in m_tasks; the actions below use selitem,
		// taken from the dialog's node.
		TeampelTask realItem = GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
		if (realItem == null)
			return;
		
		switch (moreOption) {
		case R.string.task_option_view_child_task: {
			// Opens another instance of this screen for the chosen child, sharing the same root
			// tree.
			TaskChildrenViewActivity ctrl = new TaskChildrenViewActivity(m_prj, m_treeRoot, selitem_tree);
	    	startFakeActivity(ctrl);

			break;
		}
		// Copying needs a connection and create permission in the current project; the copy's name
		// uses the copy-prefix string and the property screen opens with no parent task.
		case R.string.task_option_copyto_newtask: {
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
			if (TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID()))
			{
				TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewTask(selitem.ToParams(), m_list.getResources().getString(R.string.task_copy_prefix_name));
				TaskPropertyActivity ctrl = new TaskPropertyActivity(m_prj, newtask, null, null);
				startFakeActivity(ctrl);
				break;
			}
			else
			{
				m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
				m_alert.showDialog();
				break;
			}
		}
		// Opens a project picker with this object as its listener; the copy continues in
		// onProjectSelected.
		case R.string.task_option_copyto_newprj:{
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
            ProjectListActivity activity = new ProjectListActivity(null,0);
            activity.setListener(this);
            startFakeActivity(activity);
			break;
		}
		case R.string.task_option_create_childtask: {
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
			if (TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID()))
			{
				int parentid = selitem.GetID();
				TeampelTask newtask = TeampelTaskBridge.DefaultTask(m_prj.getProjectID(), selitem.getFolderID(), parentid);
				TaskPropertyActivity ctrl = new TaskPropertyActivity(m_prj, newtask, selitem, null);
				startFakeActivity(ctrl);
				
				break;
			}
			else
			{
				m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
				m_alert.showDialog();
				break;
			}
		}
		case R.string.task_option_delete_task_entry: {
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
            // a super user may choose whether the children are deleted too
            if (TeampelTaskBridge.curUserHasSuperPermission(m_prj.getProjectID()) && selitem.getNumChildren() > 0) {
                ArrayList<Integer> cmds = new ArrayList<Integer>();
                cmds.add(R.string.task_options_delete_task_with_children);
                cmds.add(R.string.task_options_delete_task_only);
                m_dlg2 = new TaskMoreOptionDialogView(TaskChildrenViewActivity.this, selitem_tree, TaskChildrenViewActivity.this, R.string.task_options_delete_title, cmds, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
                m_dlg2.ShowDialog();
                break;
            }
            m_dlg2 = new TaskMoreOptionDialogView(TaskChildrenViewActivity.this, selitem_tree, TaskChildrenViewActivity.this, R.string.task_pm_confirm_delete_task,
                    R.string.task_options_delete_task_confirm, R.string.cancel, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
            m_dlg2.ShowDialog();
            break;
		}
		case R.string.task_option_select_childtask: {
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
            SelectChildTaskActivity ctrl = new SelectChildTaskActivity(selitem);
            startFakeActivity(ctrl);
            break;
		}
		case R.string.chat_quote_to_current_project: {
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
            TeampelTaskURLHandler urlHandler=TeampelTaskURLHandler.getInstance();
            long prjid = selitem.getPrjID();
            urlHandler.QuotoTask(selitem, "session.projectchat", Integer.valueOf((int) prjid).toString());
            break;
		}
		case R.string.chat_quote_to: {
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
			mQuoteHandler = new TeampelTaskQuoteHandler(TaskChildrenViewActivity.this, selitem);
			mQuoteHandler.perform();
			
			break;
		}
		// These are the choices from the m_dlg2 delete dialogs; only the with-children choice
		// sends recursive=1 to the bridge.
		case R.string.task_options_delete_task_with_children:
		case R.string.task_options_delete_task_only:
		case R.string.task_options_delete_task_confirm: {
            if (!TeampelTaskBridge.isOnline()) {
            	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
            			GDialogIds.DIALOG_ID_TASK_ALERT);
            	m_alert.showDialog();
            	break;
            }
	    	boolean recursive = false;
	    	if (moreOption == R.string.task_options_delete_task_with_children)
	    		recursive = true;
			m_operationHandler = TeampelTaskBridge.runTaskDeleteTask(m_prj.getProjectID(), selitem.GetID(), recursive ? 1 : 0, TaskChildrenViewActivity.this);
			// The progress dialog stays open until onOperationResult or onPause dismisses it.
			m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_delete_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
			m_process.show();
	    	break;
		}
		case R.string.task_option_uplevel_childtask:{
			JniParameter[] params = new JniParameter[1];
			int[] parentids = new int[1];
			params[0] = selitem.ToParams();
			// The new parent is the parent of this screen's task, so the chosen child moves up one
			// level and becomes a sibling of that task.
			parentids[0] = m_treeNode.GetTask().getParentTaskID();
            m_operationHandler = TeampelTaskBridge.runTaskChangeTaskParentArray(selitem.getPrjID(), params, parentids, TaskChildrenViewActivity.this);
			m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
			m_process.show();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public boolean onProjectSelected(ProjectData prj) {
        // Closes the project picker and any other screens stacked above this one before the
        // property screen is opened.
        MainActivity.mInstance.finishFakeActivitiesAbove(this,true);
        boolean isSuccess = true;
		if (prj != null && this.m_curLongClickItemType == 0) {
			TeampelTask task = GetCurrentLongClickItem(this.m_curLongClickItemType, this.m_curLongClickItemID);
			if (task == null)
				return isSuccess;
			// Checks that the long-clicked task is still a child of the current node before
			// copying it.
			TeampelTaskTree tree_task = this.m_treeNode.GetChildByTask(task);
			if (tree_task == null)
				return isSuccess;
			// Permission is checked against the target project.
			if (TeampelTaskBridge.curUserCanCreateTask(prj.getProjectID()))
			{
				// Copies the task into the selected project, named with the copy prefix, and opens
				// its property screen under that project.
				TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewPrj(task.ToParams(), prj.getProjectID(),
						this.m_list.getResources().getString(R.string.task_copy_prefix_name));
				TaskPropertyActivity ctrl = new TaskPropertyActivity(prj, newtask, null, null);
				startFakeActivity(ctrl);
			}
			else
			{
				m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation,
						GDialogIds.DIALOG_ID_TASK_ALERT);
				m_alert.showDialog();
			}
		}
		return isSuccess;
	}

	public void onCompleteTask(TeampelTask task) {
		// Works on a clone, so the unchanged task can be sent alongside the modified one as the
		// old value.
		TeampelTask newTask = task.Clone();
		newTask.SetPercent(100);

		m_operationHandler = TeampelTaskBridge.runTaskModifyTask(newTask.ToParams(), null, task.ToParams(), 128, TaskChildrenViewActivity.this);
		m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
		m_process.show();
	}
	
	public void onAlarmTask(TeampelTask task) {
		// The chosen reminder comes back through onReminderChanged.
		m_dlg = new TaskReminderDialogView(TaskChildrenViewActivity.this, task, TaskChildrenViewActivity.this);
		m_dlg.ShowDialog();
	}
	
	public void onReferenceTask(TeampelTask task) {
		startFakeActivity(new TaskReferenceActivity(m_prj, task, true));
	}
	
	public void onCommentTask(TeampelTask task) {
		startFakeActivity(new TaskCommentsActivity(m_prj, task));
	}
	
	public void onHistoryTask(TeampelTask task) {
		startFakeActivity(new TaskLogsActivity(m_prj, task));
	}
	
	public void OnFavTask(TeampelTask task) {
        if (!TeampelTaskBridge.isOnline()) {
        	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
        			GDialogIds.DIALOG_ID_TASK_ALERT);
        	m_alert.showDialog();
        	return;
        }
        // The favorite tag is toggled on a clone, so the listed task object stays unchanged until
        // the tree reloads.
        TeampelTask newTask = task.Clone();
        TeampelTaskUtility.ToggleTaskFavorite(newTask);
        m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskTags(newTask.ToParams(), TaskChildrenViewActivity.this);
        m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_tasktags, GDialogIds.DIALOG_ID_TASK_PROCESSING);
        m_process.show();
	}
	
	public void OnTagsTask(TeampelTask task) {
		startFakeActivity(new TaskTagListActivity(task));
	}

	// from TaskReminderDialogView.onTaskReminderChangeListener
	public void onReminderChanged(TeampelTask task, int remindOption) {
        // Choosing the reminder that is already set sends nothing.
        if (task.GetReminderIndex() == remindOption)
        	return;
        if (!TeampelTaskBridge.isOnline()) {
        	m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
        			GDialogIds.DIALOG_ID_TASK_ALERT);
        	m_alert.showDialog();
        } else {
        	m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskReminder(task.ToParams(),
        			TeampelTask.indexToReminderValue(remindOption), TeampelTask.indexToReminderBaseEnd(remindOption), TaskChildrenViewActivity.this);
			m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
			m_process.show();
        }
	}
	
	/**
	 * Maps a list-view position to an m_tasks index around the extra action-bar row. With
	 * m_curExpandItem 2, positions 0 to 2 map to 0 to 2, position 3 is the action bar and maps to
	 * -1, and position 4 maps to 3.
	 */
	public int ItemPositionToTaskIndex(int itempos) {
		int itemindex = itempos;
		if (m_curExpandItem != -1 && itempos >= m_curExpandItem + 1) {
			if (itempos > m_curExpandItem + 1) {
				itemindex--;
			} else {
				itemindex = -1;
			}
		}
		
		return itemindex;
	}

	public void onTaskWithOption(TeampelTask task, int option) {
		if (task == null)
			return;
		// Only acts on tasks that are still children of the current node.
		TeampelTaskTree taskTree = m_treeNode.GetChildByTask(task);
		if (taskTree == null)
			return;
		// Option 0 opens the task's properties; any other value opens this screen for the task's
		// children.
		if (option == 0) {
	    	startFakeActivity(new TaskPropertyActivity(m_prj, task, false));
		}
		else {
	    	startFakeActivity(new TaskChildrenViewActivity(m_prj, m_treeRoot, taskTree));
		}
	}
	
    /**
     * Finds a visible row by its tag. Task rows are tagged with their m_tasks index and the action
     * bar with m_curExpandItem+1, so one tag can match either kind of row. Returns null when the
     * row is scrolled out of view.
     */
    public View GetChildByPosition(int position) {
		for (int i=0; i<m_list.getChildCount(); ++i) {
			View v = m_list.getChildAt(i);
			if ((Integer)v.getTag() == position) {
				return v;
			}
		}
		
		return null;
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Maps each dialog ID to the field that owns that dialog; when the field is null, no
		// dialog is returned.
		Dialog retDlg = null;
        switch (id) {
        case GDialogIds.DIALOG_ID_TASK_PROCESSING:
			if (m_process != null) {
				retDlg = m_process.onCreateDialog(id, args);
			}
			break;
        case GDialogIds.DIALOG_ID_TASK_REMINDER:
        case GDialogIds.DIALOG_ID_TASK_OPEN_OPTION:
        case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
			if (m_dlg != null) {
				retDlg = m_dlg.GetDialog(this.getView().getContext());
			}
			break;
        case GDialogIds.DIALOG_ID_TASK_MORE_OPTION2:
        	if (m_dlg2 != null) {
        		retDlg = m_dlg2.GetDialog(this.getView().getContext());
        	}
        	break;
        case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
        case GDialogIds.DIALOG_ID_TASK_ALERT:
        case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
        case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
			if (m_alert != null) {
				retDlg = m_alert.onCreateDialog(id, args);
			}
			break;
        }
		return retDlg;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	protected class TaskActionTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int tag = (Integer)v.getTag();
			Utility.OutputError("item tag " + tag + " got motion event " + event.getAction());

			// the button and its label are tagged as an even/odd pair; press them together
			View slibling = null;
			if (tag % 2 == 0) {
				slibling = getSlibingByTag(v, tag+1);
			}
			else {
				slibling = getSlibingByTag(v, tag-1);
			}
			
			if (slibling.isPressed() == false && event.getAction() == MotionEvent.ACTION_DOWN) {
				slibling.setPressed(true);
			}
			
			if (slibling.isPressed() == true && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
				slibling.setPressed(false);
			}
			
			return false;
		}
		
		/**
		 * Searches only the views that share this view's parent; returns null when no sibling has
		 * that tag.
		 */
		private View getSlibingByTag(View self, int stag) {
			View ret = null;
			ViewGroup parent = (ViewGroup)self.getParent();
			for (int j=0; j<parent.getChildCount(); ++j) {
				View v = parent.getChildAt(j);
				if ((Integer)v.getTag() == stag) {
					ret = v;
					break;
				}
			}
			
			return ret;
		}
	}
	
	protected class TaskActionClickListener extends OnOneClickListener {
		@Override
		public void onOneClick(View v) {
			// A click can arrive after the action bar has been closed; with no open task, there is
			// nothing to act on.
			if (m_curExpandItem == -1) {
				return;
			}
			
			int tag = (Integer)v.getTag();
			// m_curExpandItem is an index into m_tasks, so it gives the task whose action bar was
			// clicked.
			TeampelTask task = m_tasks.get(m_curExpandItem);
			
			// Both tags of a pair (icon and label) trigger the same action.
			if (tag == 0 || tag == 1) {
				OnFavTask(task);
			}
			else if (tag == 2 || tag == 3) {
				onReferenceTask(task);
			}
			else if (tag == 4 || tag == 5) {
				onCommentTask(task);
			}
			else if (tag == 6 || tag == 7) {
				onHistoryTask(task);
			}
			else if (tag == 8 || tag == 9) {
				OnTagsTask(task);
			}
		}
	}

	/**
	 * Posted to the list so that it runs after the relayout caused by opening the action bar, when
	 * the action-bar row has real bounds.
	 */
	protected class TaskActionBarEnsureVisible implements Runnable {
		@Override
		public void run() {
			if (m_curExpandItem == -1) {
				return;
			}
			
			View actionbar = GetChildByPosition(m_curExpandItem+1);
			if (actionbar != null) {
				if (m_list.getBottom() < actionbar.getBottom()) {
					// Places the action-bar row so that its bottom lines up with the list's bottom
					// edge.
					m_list.setSelectionFromTop(m_curExpandItem + 1, m_list.getHeight() - actionbar.getHeight());
				}
			}
		}
	}
	
	protected class TaskDetailToggleClickListener extends OnOneClickListener {
		@Override
		public void onOneClick(View v) {
			// The toggle button is tagged with its task's m_tasks index.
			int self = (Integer)v.getTag();
			
			if (m_curExpandItem == -1) {
				m_curExpandItem = self;
			}
			else {
				// Tapping the open task's toggle closes its action bar; tapping another task's
				// toggle moves the bar to that task.
				if (self == m_curExpandItem) { // toggle off
					m_curExpandItem = -1;
				}
				else {
					m_curExpandItem = self;
				}
			}
			
			((TaskListAdapter)m_list.getAdapter()).notifyDataSetChanged();
			
			if (m_curExpandItem != -1) {
				ViewGroup me = (ViewGroup)v.getParent();
				View actionbar = GetChildByPosition(m_curExpandItem + 1);
				// A task row tagged with the same index as m_curExpandItem+1 can be matched here;
				// it is not the action bar, so it is treated as not found.
				if (actionbar instanceof TeampelTaskCellView)
					actionbar = null;
				if (actionbar == null) {
					int minActionBarVisibleHeight = 20;
					// Keep 20 pixels of the action bar visible to make the focus obvious
					if ( m_list.getBottom() - me.getBottom() < minActionBarVisibleHeight) {
						m_list.setSelectionFromTop(m_curExpandItem+1, m_list.getHeight() - minActionBarVisibleHeight);
					}
					m_list.post(new TaskActionBarEnsureVisible());
				}
				else {
					if (m_list.getBottom() < actionbar.getBottom()) {
						m_list.post(new TaskActionBarEnsureVisible());
					}
				}
			}
		}
	}
	
	protected class TaskItemClickListener extends OnOneItemClickListenter {
		@Override
		public void onOneItemClick(AdapterView<?> a, View v, int position, long id) {
			int itemindex = ItemPositionToTaskIndex(position);
			if (itemindex != -1) {
			    TeampelTask task = m_tasks.get(itemindex);
			    m_treeRoot.GetChildByID(task.GetID());
			    // Start a new view
			    startFakeActivity(new TaskPropertyActivity(m_prj, task, false));
			}
		}
	}
	
	private class TaskItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			int itemindex = ItemPositionToTaskIndex(position);
			if (itemindex == -1)
				return false;
			
			TeampelTask task = m_tasks.get(itemindex);
			if (task == null)
				return false;
			TeampelTaskTree tree_task = m_treeNode.GetChildByTask(task);
			if (tree_task == null)
				return false;

            m_curLongClickItemType = 0;
            m_curLongClickItemID = task.GetID();

            ArrayList<Integer> cmds = new ArrayList<Integer>();
			if (tree_task.NumChildren() > 0)
				cmds.add(R.string.task_option_view_child_task);
            cmds.add(R.string.task_option_copyto_newtask);
            cmds.add(R.string.task_option_copyto_newprj);
            cmds.add(R.string.task_option_create_childtask);
            cmds.add(R.string.task_option_select_childtask);
            if(task.getParentTaskID()!=0)
                cmds.add(R.string.task_option_uplevel_childtask);
            
            if (TeampelTaskBridge.curUserCanDeleteTask(m_prj.getProjectID(), task.ToParams()) == true) {
                cmds.add(R.string.task_option_delete_task_entry);
            }
            cmds.add(R.string.chat_quote_to_current_project);
            cmds.add(R.string.chat_quote_to);
            
            m_dlg = new TaskMoreOptionDialogView(TaskChildrenViewActivity.this, tree_task, TaskChildrenViewActivity.this, R.string.task_options_title, cmds, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
            m_dlg.ShowDialog();
			
			return true;
		}
	}
	
	protected class TaskListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// An empty or missing task list shows no rows, even if an expand index is set.
			if (m_tasks == null || m_tasks.size() == 0) {
				return 0;
			}
			
			if (m_curExpandItem == -1) {
				return m_tasks.size();
			}
			else {
				// One extra row holds the action bar under the expanded task.
				return m_tasks.size() + 1;
			}
		}
	
		@Override
		public Object getItem(int position) {
			// Items and IDs are plain positions; getView and the listeners find the task through
			// m_curExpandItem and the position.
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Type 1 is used only for the action-bar row, so a recycled view passed in for a
			// type-0 row is always a task cell, which the cast below depends on.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (m_curExpandItem == -1 || position != m_curExpandItem+1) {
				return 0;
			}
			
			return 1;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			TeampelTask task;

			LayoutInflater inflater = (LayoutInflater) m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// True exactly when a task is expanded and this position is the row directly under it.
			if (m_curExpandItem != -1 && (m_curExpandItem == -1 || position == m_curExpandItem+1)) { // expand area
				task = m_tasks.get(m_curExpandItem);
				ArrayList<Integer> tags = task.getTaskTags();
				boolean favored = TeampelTaskUtility.HasTagFav(tags);
				
				// The action bar is inflated again each time and is never reused from convertView.
				v = inflater.inflate(R.layout.task_list_item_action, null);
				
				// fav action

				ImageButton btnFav = (ImageButton)v.findViewById(R.id.task_action_btn_fav);
				// Tags 0/1, 4/5, 6/7 and 8/9 pair each icon with its label for
				// TaskActionTouchListener and select the action in TaskActionClickListener.
				btnFav.setTag(0);
				if (favored) {
					btnFav.setImageResource(R.drawable.task_action_tounfav_button);
				}
				else {
					btnFav.setImageResource(R.drawable.task_action_tofav_button);
				}
				btnFav.setOnClickListener(new TaskActionClickListener());
				btnFav.setOnTouchListener(new TaskActionTouchListener());
				
				Button btnFav2 = (Button)v.findViewById(R.id.task_action_text_fav);
				btnFav2.setText(m_list.getResources().getString(R.string.task_action_fav));
				btnFav2.setTag(1);
				btnFav2.setOnClickListener(new TaskActionClickListener());
				btnFav2.setOnTouchListener(new TaskActionTouchListener());

				// comment action
				ImageButton btnCmt = (ImageButton)v.findViewById(R.id.task_action_btn_comment);
				btnCmt.setTag(4);
				btnCmt.setOnClickListener(new TaskActionClickListener());
				btnCmt.setOnTouchListener(new TaskActionTouchListener());

				TextView cmtTv = (TextView)v.findViewById(R.id.task_action_text_comment);
				cmtTv.setText(m_list.getResources().getString(R.string.task_action_comment));
				cmtTv.setTag(5);
				cmtTv.setOnClickListener(new TaskActionClickListener());
				cmtTv.setOnTouchListener(new TaskActionTouchListener());
				
				// history action
				ImageButton btnHis = (ImageButton)v.findViewById(R.id.task_action_btn_history);
				btnHis.setTag(6);
				btnHis.setOnClickListener(new TaskActionClickListener());
				btnHis.setOnTouchListener(new TaskActionTouchListener());

				TextView hisTv = (TextView)v.findViewById(R.id.task_action_text_history);
				hisTv.setText(m_list.getResources().getString(R.string.task_action_history));
				hisTv.setTag(7);
				hisTv.setOnClickListener(new TaskActionClickListener());
				hisTv.setOnTouchListener(new TaskActionTouchListener());
				
				// tags action
				ImageButton btnTags = (ImageButton)v.findViewById(R.id.task_action_btn_tags);
				btnTags.setTag(8);
				btnTags.setOnClickListener(new TaskActionClickListener());
				btnTags.setOnTouchListener(new TaskActionTouchListener());

				TextView tagsTv = (TextView)v.findViewById(R.id.task_action_text_tags);
				tagsTv.setText(m_list.getResources().getString(R.string.task_action_tags));
				tagsTv.setTag(9);
				tagsTv.setOnClickListener(new TaskActionClickListener());
				tagsTv.setOnTouchListener(new TaskActionTouchListener());
				
				// Tagged with its position so that GetChildByPosition can find it.
				v.setTag(m_curExpandItem+1);
			}
			else {
				int taskidx = position;
				// Positions after the action-bar row are shifted back by one to reach the right
				// task.
				if (m_curExpandItem != -1 && position > m_curExpandItem+1) {
					taskidx = position - 1;
				}
				task = m_tasks.get(taskidx);
				assert(task != null);
					
				// check if the task has children
				boolean expandable = false;
				// The expand mark depends on whether the root tree still lists children for this
				// task's ID.
				TeampelTaskTree t = m_treeRoot.GetChildByID(task.GetID());
				if (t != null && t.NumChildren() > 0) {
					expandable = true;
				}
				
				TeampelTaskCellView cellView = (TeampelTaskCellView)convertView;
				if (cellView == null) {
					cellView = (TeampelTaskCellView) inflater.inflate(R.layout.task_list_item, null);
					cellView.requestLayout();
				}
				// The second argument is true only for the row whose action bar is currently open.
				cellView.SetTask(task, m_curExpandItem != -1 && position == m_curExpandItem, expandable);
				
				ImageButton collapse = (ImageButton)cellView.findViewById(R.id.task_detail);
				collapse.setOnClickListener(new TaskDetailToggleClickListener());
				// The toggle and the cell carry the m_tasks index, which the detail toggle and
				// GetChildByPosition read.
				collapse.setTag(taskidx);
				
				cellView.setTag(taskidx);
				v = cellView;
			}
			
			return v;
		}
	}
}
