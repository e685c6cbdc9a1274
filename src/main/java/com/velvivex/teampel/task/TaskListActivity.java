/*
 * Shows the tasks of one project that match a filter or a tag, loaded asynchronously through
 * TeampelTaskBridge and reloaded when the bridge reports task or tag changes. onResume starts a
 * load and registers both notifications; onPause cancels the load, unregisters them and dismisses
 * any open dialog, so each long handle field is nonzero only while its request or registration is
 * live. The adapter inserts one action-bar row directly after the expanded task (m_curExpandItem),
 * so list positions past that row are one higher than task indices. Action buttons start bridge
 * operations that show a progress dialog (id 1056) until onOperationResult dismisses it.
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

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TaskListActivity extends TeampelFakeActivity implements 
TeampelTaskBridge.ILoadTasksByFilterHandler, TeampelTaskBridge.IDataNotifyHandler, TeampelTaskBridge.IOperationResultHandler, TaskReminderDialogView.onTaskReminderChangeListener, TeampelTaskBridge.ITagNotifyHandler
{
	protected ListView m_list;
	protected ArrayList<TeampelTask> m_tasks;
	/**
	 * Index into m_tasks of the task whose action bar is showing, or -1 for none; set back to -1
	 * whenever a load delivers a non-null task array, because indices change after a reload.
	 */
	protected int m_curExpandItem;
	/**
	 * Registration handle from registerProjectDataNotify; 0 means not registered, and onPause
	 * resets it to 0 after unregistering.
	 */
	protected long m_taskChangeNotifyHandler;
	protected long m_tagsChangeNotifyHandler;
	/**
	 * Handle of the pending load; it is cleared to 0 when a result arrives or the load is
	 * cancelled, which is how loadTask and onPause know whether there is anything to cancel.
	 */
	protected long m_loadTaskDataHandler;
	/**
	 * All three flags start true; onCreate, onResume and UpdateTitle each check one of them to
	 * decide whether to build the view, start a load or set the title.
	 */
	protected boolean m_needInitView;
	protected boolean m_needInitLoadTask;
	protected boolean m_needShowTitle;	
	protected TeampelTaskFilter m_filter;
	protected ProjectData m_prj;
	/**
	 * Set when a modify, tags or reminder operation starts and cleared in onOperationResult.
	 */
	protected long m_operationHandler;
	protected TeampelProgressDialog m_process;
	protected TeampelAlertDialog m_alert;
	protected TaskDialogView m_dlg;

	public TaskListActivity(ProjectData prj, TeampelTaskFilter filter)
	{
		m_filter = filter;
		m_prj = prj;
		m_loadTaskDataHandler = 0;
		m_taskChangeNotifyHandler = 0;
		m_operationHandler = 0;
		
		m_needInitView = true;
		m_needInitLoadTask = true;
		m_needShowTitle = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only when this flag is set are the list, its adapter and m_tasks created; the load
		// callbacks and the adapter use all three.
		if (m_needInitView)
		{
			setContentView(R.layout.activity_task_list);
			enableTitleBar();
			showBackButton();
			showSearchButton();
			UpdateTitle();
			
			m_list = (ListView) findViewById(R.id.task_list);
			// Blocking descendant focus keeps the detail ImageButton inside each row from taking
			// focus, so the row itself still receives item clicks.
			m_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			m_list.setOnItemClickListener(new TaskItemClickListener());
			m_list.setAdapter(new TaskListAdapter());
			
			m_tasks = new ArrayList<TeampelTask>();
			m_curExpandItem = -1;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Utility.OutputDebug("tasklist", "onResume, load data and register notify");
		// Notifications are registered again on every resume because onPause unregisters them.
		if (m_needInitLoadTask)
			loadTask();
		m_taskChangeNotifyHandler = TeampelTaskBridge.registerProjectDataNotify(m_prj.getProjectID(), this);
		m_tagsChangeNotifyHandler = TeampelTaskBridge.registerTagNotify(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();		
		
		// Cancels the pending load's result notification and clears the handle.
		if (m_loadTaskDataHandler != 0)
		{
			Utility.OutputDebug("tasklist", "onPause, cancel load data");
			TeampelTaskBridge.CancelLoadResultNotify(m_loadTaskDataHandler);
			m_loadTaskDataHandler = 0;
		}
		if (m_taskChangeNotifyHandler != 0)
		{
			Utility.OutputDebug("tasklist", "onPause, unregister task notify");
			TeampelTaskBridge.unRegisterDataNotify(m_taskChangeNotifyHandler);
			m_taskChangeNotifyHandler = 0;
		}
		if (m_tagsChangeNotifyHandler != 0)
		{
			Utility.OutputDebug("tasklist", "onPause, unregister tags notify");
			TeampelTaskBridge.unRegisterTagNotify(m_tagsChangeNotifyHandler);
			m_tagsChangeNotifyHandler = 0;
		}
		// Dropping the references also makes onCreateDialog return null for these ids afterwards.
		if (m_process != null)
		{
			m_process.dismiss();
			m_process = null;
		}
		if (m_dlg != null)
		{
			m_dlg.DismissDialog();
			m_dlg = null;
		}
		if (m_alert != null)
		{
			m_alert.dismissDialog();
			m_alert = null;
		}
	}
	
	public void UpdateTitle()
	{
		if (m_needShowTitle && m_filter != null)
		{
			String title = m_filter.getName();
			// For a filter named "Today" with 3 loaded tasks the title becomes "Today ( 3 )";
			// before m_tasks exists the count shows 0.
			title = title + " ( " + ((m_tasks != null) ? m_tasks.size() : 0) + " )";
	        setTitle(title);
		}
	}
	
	/**
	 * onTaskData checks this to choose between refreshing the list here and calling OnTaskLoaded,
	 * which does nothing here.
	 */
	public boolean IsInSearch()
	{
		return false;
	}
	
	public void OnTaskLoaded()
	{		
	}
    
	@Override
    protected void onSearchClicked()
    {
        startFakeActivity(new TaskSearchActivity(m_prj, m_filter, m_tasks));
    }
	
	public void loadTask()
	{
		// Only one load is kept outstanding: an earlier request is cancelled before a new one
		// starts.
		if (m_loadTaskDataHandler != 0)
		{
			TeampelTaskBridge.CancelLoadResultNotify(m_loadTaskDataHandler);
			m_loadTaskDataHandler = 0;
		}
		// Tag filters load by tag id and other filters by filter id; each result arrives in the
		// matching onTaskData overload.
		if (!m_filter.isTag())
		{	
			m_loadTaskDataHandler = TeampelTaskBridge.runTaskLoadTasksByFilter(m_prj.getProjectID(), m_filter.getFilterID(), this);	
		}
		else
		{			
			m_loadTaskDataHandler = TeampelTaskBridge.runTaskLoadTasksByTag(m_prj.getProjectID(), m_filter.getTagID(), this);	
		}
	}
	
	@Override
	public void onTaskData(long op, int prjID, String filterID, int result, Object[] tasks)
	{
		Utility.OutputDebug("tasklist", "onTaskData loaded, count=" + ((tasks != null) ? Array.getLength(tasks) : 0));
		
		m_loadTaskDataHandler = 0;
		// The list is cleared before refilling, so a null array leaves it empty; m_curExpandItem
		// then keeps its old value, but getCount returns 0 for an empty list.
		m_tasks.clear();
		
		if (tasks != null)
		{
			// java.lang.reflect.Array reads the length and elements of the array passed in.
			for (int i = 0; i < Array.getLength(tasks); i++)
			{
				m_tasks.add((TeampelTask)Array.get(tasks, i));
			}
			// List rows follow this sorted order, so positions are only meaningful after sorting.
			TeampelTaskUtility.SortTasks(m_tasks);
			
			m_curExpandItem = -1;
		}
		if (!IsInSearch())
		{
			UpdateTitle();
			
			((BaseAdapter)(m_list.getAdapter())).notifyDataSetChanged();
		}
		else
		{			
			this.OnTaskLoaded();
		}
	}
	
	@Override
	public void onTaskData(long op, int prjID, int tagID, int result, Object[] tasks)
	{
		// Same steps as the filter overload; this one also logs the filter name.
		Utility.OutputDebug("tasklist", "onTaskData loaded, count=" + ((tasks != null) ? Array.getLength(tasks) : 0) + ",filter=" + m_filter.getName());
		
		m_loadTaskDataHandler = 0;
		
		m_tasks.clear();
		
		if (tasks != null)
		{
			for (int i = 0; i < Array.getLength(tasks); i++)
			{
				m_tasks.add((TeampelTask)Array.get(tasks, i));
			}
			TeampelTaskUtility.SortTasks(m_tasks);
			
			m_curExpandItem = -1;
		}
		if (!IsInSearch())
		{
			UpdateTitle();
			
			((BaseAdapter)(m_list.getAdapter())).notifyDataSetChanged();
		}
		else
		{			
			this.OnTaskLoaded();
		}
	}
	
	@Override
	public void onTagNotify(long op, int type)
	{
        // Only these notify types redraw the list; no reload happens, the visible rows are just
        // rebuilt.
        if (type == 1 || type == 2 || type == 5 || type == 6)
        {
        	Utility.OutputDebug("tasklist", "onTagNotify");
			((BaseAdapter)(m_list.getAdapter())).notifyDataSetChanged();
        }		
	}
	
	@Override
	public void onDataNotify(long op, int prjID, int notifyType, int itemID, boolean local,
			int user, long stamp, int fields)
	{		
		// Notifications about other projects are ignored.
		if (prjID != m_prj.getProjectID())
			return;
		// These notify types trigger a full reload through loadTask, which first cancels any load
		// already running.
		if (notifyType == 9 || notifyType == 18 ||
				notifyType == 6 || notifyType == 7 || notifyType == 8)
		{
			Utility.OutputDebug("tasklist", "onDataNotify");
			loadTask();
		}
	}

	@Override
	public void onOperationResult(long op, int type, int result, long stamp)
	{
		Utility.OutputDebug("tasklist", "onOperationResult=" + result);
		
		m_operationHandler = 0;
		if (m_process != null)
		{
			m_process.dismiss();
			m_process = null;
		}
		
    	// A result of 0 shows nothing; a nonzero result shows an alert only when
    	// needShowErrorString accepts it.
    	if (result != 0)
    	{
    		if (TeampelTaskUtility.needShowErrorString(result))
    		{
    			// Dialog id 1057 is one of the ids onCreateDialog maps to m_alert.
    			m_alert = new TeampelAlertDialog(getRealActivity(), TeampelTaskUtility.getErrorString(this.getView().getResources(), result), 1057);
    			m_alert.showDialog();
    		}
    	}
	}
	
	public void onCompleteTask(TeampelTask task)
	{
		// The clone is modified, so the original task stays unchanged and is passed as the old
		// state next to the new one.
		TeampelTask newTask = task.Clone();
		newTask.SetPercent(100);
		
		m_operationHandler = TeampelTaskBridge.runTaskModifyTask(newTask.ToParams(), null, task.ToParams(), 128, this);
		// Shown after the operation starts and dismissed in onOperationResult.
		m_process = new TeampelProgressDialog(this.getRealActivity(), R.string.task_operation_modify_task, 1056);
		m_process.show();
	}
	
	public void onAlarmTask(TeampelTask task)
	{
		// Because this activity is the listener, the chosen reminder comes back through
		// onReminderChanged.
		m_dlg = new TaskReminderDialogView(this, task, this);
		m_dlg.ShowDialog();
	}
	
	public void onCommentTask(TeampelTask task)
	{
		startFakeActivity(new TaskCommentsActivity(m_prj, task));
	}
	
	public void onHistoryTask(TeampelTask task)
	{
		startFakeActivity(new TaskLogsActivity(m_prj, task));
	}
	
	public void OnFavTask(TeampelTask task)
	{
		TeampelTask newTask = task.Clone();
		ArrayList<Integer> tags = newTask.getTaskTags();
		boolean hasFav = TeampelTaskUtility.HasTagFav(tags);
		// tag id 1 is the favourite tag
		if (hasFav)
			tags.remove(Integer.valueOf(1));
		else
			tags.add(Integer.valueOf(1));
		// Called after editing the list returned by getTaskTags and before ToParams builds the
		// request.
		newTask.CombineTags();
			
		m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskTags(newTask.ToParams(), this);
		m_process = new TeampelProgressDialog(this.getRealActivity(), R.string.task_operation_modify_tasktags, 1056);
		m_process.show();
	}
	
	public void OnTagsTask(TeampelTask task)
	{
		startFakeActivity(new TaskTagListActivity(task));
	}
	
	@Override
	public void onReminderChanged(TeampelTask task, int newReminderIndex)
	{
		// Picking the current reminder again starts no operation and shows no progress dialog.
		if (task.GetReminderIndex() != newReminderIndex)
		{
			m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskReminder(task.ToParams(),TeampelTask.indexToReminderValue(newReminderIndex),TeampelTask.indexToReminderBaseEnd(newReminderIndex), this);
			m_process = new TeampelProgressDialog(this.getRealActivity(), R.string.task_operation_modify_task, 1056);
			m_process.show();
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		// Maps dialog ids to their owners: 1050 to m_dlg, 1056 to the progress dialog, 1057 to
		// 1060 to the alert; any other id, or a missing owner, returns null.
		Dialog dlg = null;
		
		switch (id)
		{
		case 1050:
			if (m_dlg != null)
				dlg = m_dlg.GetDialog(getView().getContext());
			break;
		case 1056:
			if (m_process != null)
				dlg = m_process.onCreateDialog(id, args);
			break;
		case 1057:
		case 1058:
		case 1059:
		case 1060:
			if (m_alert != null)
				dlg = m_alert.onCreateDialog(id, args);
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
	 * With 5 tasks and task 2 expanded, getCount returns 6 and position 3 is the action bar.
	 */
	protected class TaskListAdapter extends BaseAdapter
	{		
		@Override
		public int getCount()
		{
			if ((m_tasks == null) || (m_tasks.size() == 0))
				return 0;
			
			if (m_curExpandItem == -1)
				return m_tasks.size();
			else
				return m_tasks.size() + 1;
		}

		@Override
		public Object getItem(int position)
		{
			// The position itself is returned; callers reach tasks through ItemPositionToTaskIndex
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getViewTypeCount()
		{
			// Two view types keep the list from handing an action-bar view to a task row as
			// convertView, which getView casts to TeampelTaskCellView.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// The action bar is the row directly after the expanded task.
			if (m_curExpandItem != -1 && position == m_curExpandItem + 1)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TeampelTask task = null;
			LayoutInflater li = (LayoutInflater) m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// This condition is true for every row except the action bar.
			if (m_curExpandItem == -1 || (m_curExpandItem != -1 && position != m_curExpandItem + 1))
			{
				int taskPosition = position;
				// Rows after the action bar shift back by one: with task 2 expanded, position 4
				// shows task 3.
				if (m_curExpandItem != -1 && position > m_curExpandItem + 1)
				{
					taskPosition = position - 1;
				}
				task = m_tasks.get(taskPosition);
				assert(task != null);
				
				TeampelTaskCellView view = (TeampelTaskCellView) convertView;
				if (view == null)
				{
					view = (TeampelTaskCellView)(li.inflate(R.layout.task_list_item, null));
					view.requestLayout();
				}
				// The second argument is true only for the expanded task's own cell.
				view.SetTask(task, (m_curExpandItem != -1 && position == m_curExpandItem));
				ImageButton ib = (ImageButton)view.findViewById(R.id.task_detail);
				// The button's tag holds the task index that TaskDetailToggleClickListener reads.
				ib.setOnClickListener(new TaskDetailToggleClickListener());
				ib.setTag(Integer.valueOf(taskPosition));		
				// Task rows are tagged with their task index, not their list position;
				// GetChildByPosition compares against these tags.
				view.setTag(Integer.valueOf(taskPosition));
				
				return view;
			}
			else
			{				
				task = m_tasks.get(m_curExpandItem);
				ArrayList<Integer> tags = task.getTaskTags();
				boolean hasFav = TeampelTaskUtility.HasTagFav(tags);
				// The action bar is inflated fresh each time instead of reusing convertView.
				View view = li.inflate(R.layout.task_list_item_action, null);
				
				ImageButton ib = (ImageButton)view.findViewById(R.id.task_action_btn_fav);
				// Image buttons get even tags and their labels the following odd tag: 0/1 fav, 2/3
				// alarm, 4/5 comment, 6/7 history, 8/9 tags; both listeners depend on this
				// numbering.
				ib.setTag(0);
				// The icon offers to unfavourite when the favourite tag is present and to
				// favourite otherwise.
				if (hasFav)
					ib.setImageResource(R.drawable.task_action_tounfav_button);
				else
					ib.setImageResource(R.drawable.task_action_tofav_button);
				ib.setOnClickListener(new TaskActionClickListener());
				ib.setOnTouchListener(new TaskActionTouchListener());
				Button button = (Button)view.findViewById(R.id.task_action_text_fav);
				button.setText(m_list.getResources().getString(R.string.task_action_fav));
				button.setTag(1);
				button.setOnClickListener(new TaskActionClickListener());
				button.setOnTouchListener(new TaskActionTouchListener());
				
				ib = (ImageButton)view.findViewById(R.id.task_action_btn_alarm);
				ib.setTag(2);
				ib.setOnClickListener(new TaskActionClickListener());
				ib.setOnTouchListener(new TaskActionTouchListener());
				button = (Button)view.findViewById(R.id.task_action_text_alarm);
				button.setText(m_list.getResources().getString(R.string.task_action_alarm));
				button.setTag(3);
				button.setOnClickListener(new TaskActionClickListener());
				button.setOnTouchListener(new TaskActionTouchListener());
				
				ib = (ImageButton)view.findViewById(R.id.task_action_btn_comment);
				ib.setTag(4);
				ib.setOnClickListener(new TaskActionClickListener());
				ib.setOnTouchListener(new TaskActionTouchListener());
				TextView textView = (TextView)view.findViewById(R.id.task_action_text_comment);
				textView.setText(m_list.getResources().getString(R.string.task_action_comment));
				textView.setTag(5);
				textView.setOnClickListener(new TaskActionClickListener());
				textView.setOnTouchListener(new TaskActionTouchListener());
				
				ib = (ImageButton)view.findViewById(R.id.task_action_btn_history);
				ib.setTag(6);
				ib.setOnClickListener(new TaskActionClickListener());
				ib.setOnTouchListener(new TaskActionTouchListener());
				textView = (TextView)view.findViewById(R.id.task_action_text_history);
				textView.setText(m_list.getResources().getString(R.string.task_action_history));
				textView.setTag(7);
				textView.setOnClickListener(new TaskActionClickListener());
				textView.setOnTouchListener(new TaskActionTouchListener());
				
				ib = (ImageButton)view.findViewById(R.id.task_action_btn_tags);
				ib.setTag(8);
				ib.setOnClickListener(new TaskActionClickListener());
				ib.setOnTouchListener(new TaskActionTouchListener());
				textView = (TextView)view.findViewById(R.id.task_action_text_tags);
				textView.setText(m_list.getResources().getString(R.string.task_action_tags));
				textView.setTag(9);
				textView.setOnClickListener(new TaskActionClickListener());
				textView.setOnTouchListener(new TaskActionTouchListener());
				
				// The action row is tagged with its list position, which the toggle listener and
				// TaskActionBarEnsureVisible look up.
				view.setTag(m_curExpandItem + 1);
				return view;
			}
		}
	}
	
	// presses the paired button or label together with the touched one
	protected class TaskActionTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{		
			// An even tag pairs with tag+1 and an odd tag with tag-1; the alarm label (3) pairs
			// with its button (2).
			int tag = (Integer)v.getTag();
    		Utility.OutputError("item tag " + tag + " got motion event " + event.getAction());
    		
    		View slibling;
    		if (tag % 2 == 0)
    			slibling = getSlibingByTag(v, tag + 1);
    		else
    			slibling = getSlibingByTag(v, tag - 1);
    		
    		// The partner mirrors the pressed state: pressed on down, released on up or cancel.
    		if (!slibling.isPressed() && event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			slibling.setPressed(true);
    		}
    		if (slibling.isPressed() && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP))
    		{
    			slibling.setPressed(false);
    		}
    		
    		// Returning false leaves the event to the touched view, so its own press and click
    		// still happen.
    		return false;
		}
		
		/**
		 * Searches the touched view's siblings; each needs an Integer tag because the tag is
		 * unboxed for comparison, and null is returned when none matches.
		 */
		private View getSlibingByTag(View v, int tag)
		{
			ViewGroup p = (ViewGroup)v.getParent();
			
			View plb;
			for (int k = 0; k < p.getChildCount(); k++)
			{
				plb = p.getChildAt(k);
				if ((Integer)(plb.getTag()) == tag)
				{
					return plb;
				}
			}
			return null;
		}	
	}		

	protected class TaskItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A click on the action-bar row maps to -1 and opens nothing.
			int taskIndex = ItemPositionToTaskIndex(position);
			if (taskIndex != -1)
				startFakeActivity(new TaskPropertyActivity(m_prj, m_tasks.get(taskIndex)));
		}
	}
	
	//given an item position in the listview, translate the position
	// to item index in the tasks ArrayList, -1 means the action bar item
	public int ItemPositionToTaskIndex(int position)
	{
		int taskIndex = position;

		// With task 2 expanded, position 2 gives 2, position 3 gives -1 and position 4 gives 3.
		if (m_curExpandItem != -1 && position >= m_curExpandItem + 1)
		{
			if (position > m_curExpandItem + 1)
				taskIndex = position - 1;
			else
				taskIndex = -1;
		}
        
        return taskIndex;
	}
	
	/**
	 * Only rows currently attached to the list are searched, so an off-screen or not yet laid-out
	 * row gives null.
	 */
	public View GetChildByPosition(int position)
	{
		View child;
		for (int i = 0; i < m_list.getChildCount(); i++)
		{
			child = m_list.getChildAt(i);
			if (((Integer)(child.getTag())).intValue() == position)
				return child;
		}
		return null;
	}
	
	protected class TaskDetailToggleClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int taskPosition = ((Integer)v.getTag()).intValue();
			
			// Clicking the expanded task collapses it; clicking another task moves the expansion
			// there.
			if (m_curExpandItem == -1)
				m_curExpandItem = taskPosition;
			else
			{
				if (taskPosition == m_curExpandItem)
				{
					m_curExpandItem = -1;
				}
				else
				{
					m_curExpandItem = taskPosition;
				}					
			}
			((TaskListAdapter)(m_list.getAdapter())).notifyDataSetChanged();
			
			if (m_curExpandItem != -1)
			{
				int minActionBarVisibleHeight = 20;
				ViewGroup taskItem = (ViewGroup)v.getParent();
				View actionBar = GetChildByPosition(m_curExpandItem + 1);
				// A task cell whose task index equals m_curExpandItem + 1 carries the same tag, so
				// it is ruled out here.
				if (actionBar instanceof TeampelTaskCellView)
					actionBar = null;
				// The action row is usually not attached yet because the data change has not been
				// laid out; if the expanded row ends within 20 pixels of the list bottom, the list
				// scrolls so the action row starts 20 pixels above it, then a check is posted for
				// after layout.
				if (actionBar == null)
				{					
					if (m_list.getBottom() - taskItem.getBottom() < minActionBarVisibleHeight)
					{
						m_list.setSelectionFromTop(m_curExpandItem + 1, m_list.getHeight() - minActionBarVisibleHeight);
					}
					m_list.post(new TaskActionBarEnsureVisible());
				}
				else
				{
					// When the action row is already attached, a recheck is only posted if it
					// extends below the list.
					if (m_list.getBottom() < actionBar.getBottom())
						m_list.post(new TaskActionBarEnsureVisible());
				}				
			}
		}
		
	}
    
	protected class TaskActionClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int tag = ((Integer)v.getTag()).intValue();

			// Action buttons exist only while a task is expanded, so m_curExpandItem is a valid
			// task index here.
			TeampelTask task = m_tasks.get(m_curExpandItem);
			
			// A button and its label trigger the same action.
			if (tag == 0 || tag == 1)
			{
				OnFavTask(task);
			}
			else if (tag == 2 || tag == 3)
			{
				onAlarmTask(task);
			}
			else if (tag == 4 || tag == 5)
			{
				onCommentTask(task);
			}
			else if (tag == 6 || tag == 7)
			{
				onHistoryTask(task);
			}
			else if (tag == 8 || tag == 9)
			{
				OnTagsTask(task);
			}
		}
	}

	/**
	 * Runs after layout through post; if the action bar still ends below the list, the list
	 * scrolls so the bar sits flush with the bottom: an 800 pixel list and a 120 pixel bar put the
	 * bar's top at 680.
	 */
	protected class TaskActionBarEnsureVisible implements Runnable
	{
		@Override
		public void run()
		{
			if (m_curExpandItem != -1)
			{
				View actionBar = GetChildByPosition(m_curExpandItem + 1);
				if (actionBar != null && m_list.getBottom() < actionBar.getBottom())
					m_list.setSelectionFromTop(m_curExpandItem + 1, m_list.getHeight() - actionBar.getHeight());
			}
		}		
	}
}
