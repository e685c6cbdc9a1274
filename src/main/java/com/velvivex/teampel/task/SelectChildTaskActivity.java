/*
 * Lets the user choose which tasks of a project are direct children of one task, then saves the
 * differences as a batch of parent changes. On creation it registers for project data
 * notifications and asks the bridge for task map and parent data. Each matching notification
 * reruns PrepareTasks, which fills the lists once both data sets are ready. mInitialChild keeps
 * the children as loaded, mCurrentChild follows the toggles made in the list, and mCandidates
 * feeds the adapter. Saving compares the two child lists into TaskChangeParentRec entries, and the
 * operation's result callback closes the screen.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class SelectChildTaskActivity extends TeampelFakeActivity implements TeampelTaskBridge.IDataNotifyHandler, TeampelTaskBridge.IOperationResultHandler {
	protected TaskDialogView m_dlg;
	protected TeampelAlertDialog m_alert;
	protected TeampelProgressDialog m_process;
	private ListView	mList;
	private TeampelTask mTask;
	private ArrayList<TeampelTask> mCandidates;
	/**
	 * Moves built by onSaveClicked: tasks to attach to mTask and tasks to detach from it; rebuilt
	 * on each save.
	 */
	private ArrayList<TaskChangeParentRec> mResult;
	/**
	 * Children of mTask as first loaded; only PrepareTasks adds to it, so it stays the baseline
	 * for IsChildChanged and for the save comparison.
	 */
	private ArrayList<TeampelTask> mInitialChild;
	/**
	 * Working selection, changed by list clicks through SetCurrentChild; starts with the same
	 * tasks as mInitialChild.
	 */
	private ArrayList<TeampelTask> mCurrentChild;
	/**
	 * Handle from registerProjectDataNotify, released in onDestroy.
	 */
	private long	mHandlerDataNotify;
	/**
	 * Set only when this screen sent the map request, so onDestroy withdraws only requests it
	 * made; mRequestParentData does the same for parent data.
	 */
	private boolean	mRequestMapData;
	private boolean	mRequestParentData;
	/**
	 * Keeps PrepareTasks from filling the lists a second time when later notifications arrive.
	 */
	private boolean	mTasksLoaded;
	/**
	 * Handle of the pending change-parent operation; onOperationResult sets it back to zero.
	 */
	private long	m_operationHandler;

	public SelectChildTaskActivity(final TeampelTask task)
	{
		this.mTask = task;
		mRequestMapData = false;
		mRequestParentData = false;
		this.mCandidates = new ArrayList<TeampelTask>();
		this.mResult = new ArrayList<SelectChildTaskActivity.TaskChangeParentRec>();
		this.mInitialChild = new ArrayList<TeampelTask>();
		this.mCurrentChild = new ArrayList<TeampelTask>();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_task_select_childtask);
		this.enableTitleBar();
		this.setTitle(this.getResources().getString(R.string.task_select_childtask_title));
		this.showBackButton();
		this.showSaveButton();

		this.mList = (ListView) this.findViewById(R.id.tasks_list);
		// Blocking descendant focus keeps row views from taking focus, so taps reach the list's
		// item click listener.
		this.mList.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
		this.mList.setOnItemClickListener(new ChildTaskItemClickListener());
		this.mList.setAdapter(new ChildTaskListAdapter());

		// Registered before PrepareTasks sends its requests, so the notification that requested
		// data is ready reaches onDataNotify.
		this.mHandlerDataNotify = TeampelTaskBridge.registerProjectDataNotify(this.mTask.getPrjID(), this);

		// If the data is not ready yet, this returns with empty lists and onDataNotify fills them
		// later.
		this.PrepareTasks();
	}
	@Override
	public void onPause()
	{
		Utility.OutputDebug("SelectChildTaskActivity", "onPause");
        super.onPause();
        // Dialogs are dismissed and their references dropped, so onCreateDialog returns null for
        // them afterwards.
        if ( this.m_process != null )
		{
			this.m_process.dismiss();
			this.m_process = null;
		}
		if ( this.m_dlg != null )
		{
			this.m_dlg.DismissDialog();
			this.m_dlg = null;
		}
		if ( this.m_alert != null )
		{
			this.m_alert.dismissDialog();
			this.m_alert = null;
		}
	}
	@Override
	public void onDestroy() {
		TeampelTaskBridge.unRegisterDataNotify(this.mHandlerDataNotify);
		if ( this.mRequestMapData )
		{
			Utility.OutputDebug("SelectChildTaskActivity onDestroy", "1");
			TeampelTaskBridge.UnRequestTaskMapData(this.mTask.getPrjID());
		}
		if ( this.mRequestParentData )
		{
			Utility.OutputDebug("SelectChildTaskActivity onDestroy", "2");
			TeampelTaskBridge.UnRequestTaskParentData(this.mTask.getPrjID());
		}
		super.onDestroy();
	}

	@Override
	public void onSaveClicked()
	{
		// Without both data sets the lists were never filled, so there is nothing to save and the
		// screen just closes.
		boolean taskmap = TeampelTaskBridge.IsTaskMapDataReady(this.mTask.getPrjID());
		boolean taskparent = TeampelTaskBridge.IsTaskParentDataReady(this.mTask.getPrjID());
		if ( !taskmap || !taskparent )
		{
			super.onBackClicked();
			return;
		}
		if ( !this.IsChildChanged() )
		{
			super.onBackClicked();
			return;
		}
		// Offline, the alert is shown and the screen stays open with the selection kept.
		if ( !TeampelTaskBridge.isOnline() )
		{
			this.m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
                                            GDialogIds.DIALOG_ID_TASK_ALERT);
			this.m_alert.showDialog();
			return;
		}
		// Cleared first so a second save does not resend moves from an earlier attempt.
		this.mResult.clear();
		int i = 0;
		// Tasks selected now but not at load get mTask as their new parent.
		for ( i=0; i<this.mCurrentChild.size(); i++ )
		{
			TeampelTask tmp = this.mCurrentChild.get(i);
			if ( this.IsInitialChild(tmp) )
				continue;
			TaskChangeParentRec rec = new TaskChangeParentRec();
			rec.task = tmp;
			rec.newParentID = this.mTask.GetID();
			this.mResult.add(rec);
		}

		// Tasks deselected since load move up to mTask's own parent; if mTask's parent ID is 5, a
		// removed child ends up under 5.
		for ( i=0; i<this.mInitialChild.size(); i++ )
		{
			TeampelTask tmp = this.mInitialChild.get(i);
			if ( this.IsCurrentChild(tmp) )
				continue;
			TaskChangeParentRec rec = new TaskChangeParentRec();
			rec.task = tmp;
			rec.newParentID = this.mTask.getParentTaskID();
			this.mResult.add(rec);
		}

		// Parallel arrays: pars[i] describes the task whose new parent ID is parents[i].
		JniParameter[] pars = new JniParameter[this.mResult.size()];
		int[] parents = new int[this.mResult.size()];
		for ( i=0; i<this.mResult.size(); i++ )
		{
			pars[i] = this.mResult.get(i).task.ToParams();
			parents[i] = this.mResult.get(i).newParentID;
		}
		this.m_operationHandler = TeampelTaskBridge.runTaskChangeTaskParentArray(this.mTask.getPrjID(), pars, parents, this);

		// Progress dialog stays up until onOperationResult dismisses it.
		this.m_process = new TeampelProgressDialog(this.getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
		this.m_process.show();
	}

	private void PrepareTasks()
	{
		// Each of the two requests is sent at most once per screen, guarded by its flag.
		boolean taskmap = TeampelTaskBridge.IsTaskMapDataReady(this.mTask.getPrjID());
		if ( !taskmap && !this.mRequestMapData )
		{
			this.mRequestMapData = true;
			TeampelTaskBridge.RequestTaskMapData(this.mTask.getPrjID());
		}

		boolean taskparent = TeampelTaskBridge.IsTaskParentDataReady(this.mTask.getPrjID());
		if ( !taskparent && !this.mRequestParentData )
		{
			this.mRequestParentData = true;
			TeampelTaskBridge.RequestTaskParentData(this.mTask.getPrjID());
		}

		// The lists stay empty until both data sets are ready, and are filled only once.
		if ( !taskmap || !taskparent || this.mTasksLoaded )
			return;
		this.mTasksLoaded = true;

        // The same task objects go into both child lists; the helper methods compare them by ID.
        TeampelTask[] tmpChild = TeampelTaskBridge.GetChildTasks(this.mTask.getPrjID(), this.mTask.GetID());
        // A null array counts as zero children.
        for ( int i=0; i<(tmpChild != null ? Array.getLength(tmpChild) : 0); i++ )
        {
            this.mInitialChild.add(tmpChild[i]);
            this.mCurrentChild.add(tmpChild[i]);
        }
        Utility.OutputDebug("tasklist", "current child task num=" + this.mInitialChild.size());

		JniParameter tmp = this.mTask.ToParams();
        // The list shows these candidates, fetched with mTask's parameters, rather than only the
        // current children.
        TeampelTask[] tmpCandidates = TeampelTaskBridge.GetAvailableChildTasks(this.mTask.getPrjID(), tmp);
        for ( int i=0; i<(tmpCandidates != null ? Array.getLength(tmpCandidates) : 0); i++ )
        {
            this.mCandidates.add(tmpCandidates[i]);
        }
        Utility.OutputDebug("tasklist", "current candidates num=" + this.mCandidates.size());

		TeampelTaskUtility.SortTasks(this.mCandidates);

		((BaseAdapter) this.mList.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onOperationResult(long op, int type, int result, long task)
	{
		Utility.OutputDebug("tasklist", "onOperationResult=" + result);
		// Zero marks that no change operation is pending.
		this.m_operationHandler = 0;
		if ( this.m_process != null )
		{
			this.m_process.dismiss();
			this.m_process = null;
		}
		// The alert appears only for a nonzero result that needShowErrorString accepts; the screen
		// closes in every case.
		if ( result != 0 && TeampelTaskUtility.needShowErrorString(result) )
		{
			this.m_alert = new TeampelAlertDialog(this.getRealActivity(), TeampelTaskUtility.getErrorString(this.getView().getResources(), result), GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
			this.m_alert.showDialog();
		}
		super.onBackClicked();
	}

	@Override
	public void onDataNotify(long op, int prjID, int type, int ID, boolean local, int user, long task, int fields)
	{
		Utility.OutputDebug("onDataNotify", "type=" + type);
		// Notifications for other projects are ignored.
		if ( prjID != this.mTask.getPrjID() )
			return;
		// 60: task map updated, 62: subtask data updated
		if (type == 60 || type == 62 )
		{
			this.PrepareTasks();
		}
	}

	/**
	 * Linear search of the loaded children by task ID.
	 */
	boolean IsInitialChild(final TeampelTask task)
	{
		boolean ret = false;
		TeampelTask tmp;
		for ( int i=0; i<this.mInitialChild.size(); i++ )
		{
			tmp = this.mInitialChild.get(i);
			if ( tmp.GetID() == task.GetID() )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Different sizes mean a change; with equal sizes, a change means some initial child is
	 * missing from the current list. Initial {1,2} and current {1,3}: 2 is missing, so true.
	 * SetCurrentChild never adds a duplicate ID, so equal sizes with nothing missing means the
	 * same set.
	 */
	private boolean IsChildChanged()
	{
		boolean ret = false;

		if ( this.mInitialChild.size() != this.mCurrentChild.size() )
			return true;

		for ( int i=0; i<this.mInitialChild.size(); i++ )
		{
			TeampelTask tmp = this.mInitialChild.get(i);
			if ( !this.IsCurrentChild(tmp) )
			{
				ret = true;
				break;
			}
			else
				ret = false;
		}
		return ret;
	}
	private boolean IsCurrentChild(final TeampelTask target)
	{
		boolean ret = false;
		TeampelTask tmp;
		for ( int i=0; i<this.mCurrentChild.size(); i++ )
		{
			tmp = this.mCurrentChild.get(i);
			if ( tmp.GetID() == target.GetID() )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Removes the first entry with the target's ID when it is not wanted, and adds the target only
	 * when no entry has its ID, so each ID appears at most once.
	 */
	private void SetCurrentChild(final TeampelTask target, boolean wantedChild)
	{
		TeampelTask tmp;
		for ( int i=0; i<this.mCurrentChild.size(); i++ )
		{
			tmp = this.mCurrentChild.get(i);
			if ( tmp.GetID() != target.GetID() )
				continue;
			if ( !wantedChild )
				this.mCurrentChild.remove(i);
			return;
		}
		if ( wantedChild )
			this.mCurrentChild.add(target);
	}
	/**
	 * Hands back the dialog held by the matching field; returns null when that field was cleared,
	 * as onPause does.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch ( id )
		{
		case GDialogIds.DIALOG_ID_TASK_REMINDER:
		case GDialogIds.DIALOG_ID_TASK_OPEN_OPTION:
		case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
		case GDialogIds.DIALOG_ID_TASK_FOLDER_NAME:
			if ( this.m_dlg != null )
				dlg = this.m_dlg.GetDialog(this.getView().getContext());
			break;
		case GDialogIds.DIALOG_ID_TASK_PROCESSING:
			if ( this.m_process != null )
				dlg = this.m_process.onCreateDialog(id, args);
			break;
		case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
		case GDialogIds.DIALOG_ID_TASK_ALERT:
		case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
		case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
			if ( this.m_alert != null )
				dlg = this.m_alert.onCreateDialog(id, args);
			break;
		default:
			break;
		}
		return dlg;
	}
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		return false;
	}
	/**
	 * Rows come from mCandidates; the check mark comes from IsCurrentChild, so
	 * notifyDataSetChanged after a toggle redraws the marks.
	 */
	private class ChildTaskListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCandidates.size();
		}
		@Override
		public Object getItem(int position) {
			return mCandidates.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every call; convertView is not reused.
			LayoutInflater inflate = (LayoutInflater) mList.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			View childTaskView = null;
			if ( null == childTaskView)
			{
				childTaskView = inflate.inflate(R.layout.task_select_childtask_item, null);
			}

			TeampelTask task = mCandidates.get(position);

			ImageView selected = (ImageView) childTaskView.findViewById(R.id.childtask_item_selected);
			TextView name = (TextView) childTaskView.findViewById(R.id.childtask_item_name);
			name.setText(task.GetName());
			if ( IsCurrentChild(task) )
				selected.setImageResource(R.drawable.task_multi_selected);
			else
				selected.setImageResource(R.drawable.task_multi_unselected);
			return childTaskView;
		}
	}
	/**
	 * Each tap toggles the tapped candidate in or out of mCurrentChild and redraws the list.
	 */
	protected class ChildTaskItemClickListener extends OnOneItemClickListenter {
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
			TeampelTask task = mCandidates.get(position);
			boolean selected = IsCurrentChild(task);
			SetCurrentChild(task, !selected);
			((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
		}
	}
	/**
	 * Pairs a task with the parent ID it should move to.
	 */
	public class TaskChangeParentRec
	{
		TeampelTask task;
		int newParentID;
	}
}
