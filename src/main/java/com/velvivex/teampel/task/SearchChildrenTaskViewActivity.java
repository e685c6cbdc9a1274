/*
 * Searches the tasks under one task-tree node for those whose name or executer matches the text
 * typed in a search bar, lists them, and offers actions on each result. Each keystroke stores the
 * lowercased text in m_searchTarget and calls UpdateTaskData, which looks the node up again in the
 * root tree, rebuilds m_tasks through EnumTree and onEnumTask, and sorts it; OnTaskLoaded then
 * collapses any open action bar and redraws the list. The adapter inserts one action-bar row under
 * the expanded task, and the click listeners map list rows back to task indexes. Actions go
 * through TeampelTaskBridge; asynchronous ones show a progress dialog that onOperationResult
 * dismisses. Tree changes arrive through onTaskTreeNotify and wait in m_hasPendingRefresh while
 * the view is hidden; the open dialogs live in m_dlg, m_dlg2, m_alert and m_process, and
 * onCreateDialog hands them out by dialog id.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFakeSearchBar;
import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListActivity;

import java.util.ArrayList;

/**
 * Implements the bridge result, reminder, more-option, tree notify and enumerate, folder selector
 * and project list callbacks, so all of those components report straight back to this view.
 */
public class SearchChildrenTaskViewActivity extends TeampelFakeActivity implements TeampelTaskBridge.IOperationResultHandler, TaskReminderDialogView.onTaskReminderChangeListener, TeampelTaskTree.TaskTreeNotify, TaskMoreOptionDialogView.onTaskMoreOptionListener, TeampelFolderSelector.ITeampelFolderSelEventHandler, ProjectListActivity.ProjectListListener, TeampelTaskTree.TaskTreeEnumerator{

	protected ListView m_list;
	/**
	 * Handle returned by the last bridge operation started here; onOperationResult sets it back to
	 * 0.
	 */
	protected long m_operationHandler = 0;

	/**
	 * Filtered and sorted search results, rebuilt in place by UpdateTaskData; it stays empty while
	 * the search text is null or empty.
	 */
	protected ArrayList<TeampelTask> m_tasks;
	protected ProjectData m_prj;

	protected TeampelProgressDialog m_process;
	protected TaskDialogView m_dlg;
	protected TaskDialogView m_dlg2;
	protected TeampelAlertDialog m_alert;
	/**
	 * Index into m_tasks of the task whose action bar is open, or -1 when none is open; the action
	 * bar occupies list row m_curExpandItem + 1.
	 */
	protected int m_curExpandItem;
	/**
	 * The long-pressed item's type (0 for a task) and its id are kept instead of the task object,
	 * so a dialog or selector that returns later can find the task again through
	 * GetCurrentLongClickItem even if m_tasks was rebuilt in between.
	 */
	protected int m_curLongClickItemType;
	protected int m_curLongClickItemID;
    private TeampelFolderSelector mFolderSelector;
	/**
	 * m_treeRoot is the whole tree and receives the notify registration; m_treeNode is the node
	 * whose subtree is searched, and UpdateTaskData may swap it for a fresh node with the same
	 * task id.
	 */
	protected TeampelTaskTree m_treeRoot;
	protected TeampelTaskTree m_treeNode;
	/**
	 * While m_isVisible is false, tree notifications only set m_hasPendingRefresh, and onResume
	 * applies the refresh later.
	 */
	protected boolean m_isVisible = false;
	protected boolean m_hasPendingRefresh = false;
	protected int m_searchType;
	public static final int SEARCH_TASKLISTVIEW = 1;
	public static final int SEARCH_TASKCHILDVIEW = 2;
	public static final int SEARCH_TASKFOLDERVIEW = 3;
	/**
	 * Lowercased search text; it is null until the first edit, and onEnumTask compares it against
	 * task names and executers.
	 */
	protected String m_searchTarget;

	/**
	 * Only stores the arguments; views and the tree registration are set up in onCreate.
	 */
	public SearchChildrenTaskViewActivity(ProjectData prj, TeampelTaskTree tree, TeampelTaskTree node, int searchType){
		m_prj = prj;
		m_treeRoot = tree;
		m_treeNode = node;
		m_searchType = searchType;
	}

	/**
	 * Installs a search bar as the title bar, but only when no title bar exists yet, and adds the
	 * back button to it; getSearchBar casts mTitleBar, so it depends on this having run first.
	 */
	@Override
	protected void enableTitleBar(){
		if(mTitleBar == null){
			setTitleBar(new TeampelFakeSearchBar(getRealActivity()));
			if(mBtnBack != null){
				mTitleBar.addLeftBarItem(mBtnBack);
			}
		}
	}

	protected TeampelFakeSearchBar getSearchBar(){
		return (TeampelFakeSearchBar)mTitleBar;
	}

	/**
	 * Order matters here: the search bar must exist before getSearchBar is used, and m_tasks must
	 * be allocated before UpdateTaskData clears it. The first UpdateTaskData runs with no search
	 * text, so the list starts empty unless the node is already gone, in which case the view backs
	 * out.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_list);

		enableTitleBar();
		showBackButton();
		showSearchButton();

		m_tasks = new ArrayList<TeampelTask>();
		UpdateTaskData();

		EditText searchView = getSearchBar().getSearchView();
		searchView.setHint(getRealActivity().getString(R.string.task_search_place_holder));
		searchView.addTextChangedListener(new SearchTextWatcher());

		m_list = (ListView) findViewById(R.id.task_list);
        // Blocking descendant focus keeps the focusable detail button in each row from swallowing
        // the list's item clicks.
        m_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        m_list.setOnItemClickListener(new TaskItemClickListener());
        m_list.setAdapter(new TaskListAdapter());
        m_list.setLongClickable(true);
        m_list.setOnItemLongClickListener(new TaskItemLongClickListener());
        m_curExpandItem = -1;
		// Registered under the node's task id; onDestroy removes it with the same id, which stays
		// valid because UpdateTaskData only swaps in a node looked up by that id.
		m_treeRoot.RegisterNotify(m_treeNode.GetTaskID(), this);
	}

	@Override
	public void onDestroy(){
		m_treeRoot.UnRegisterNotify(m_treeNode.GetTaskID(), this);
		super.onDestroy();
	}

	/**
	 * Applies a refresh that was deferred while the view was hidden, then opens the keyboard when
	 * there are no results, as on first entry.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(m_hasPendingRefresh){
			if(UpdateTaskData()){
				OnTaskLoaded();
			}
		}
		m_isVisible = true;
		EditText searchView = getSearchBar().getSearchView();
		if(searchView != null && m_tasks.size() == 0){
			showSoftInput(searchView);
		}
	}

	/**
	 * Dismisses and drops the progress, option and alert dialogs so they do not outlive the
	 * visible view; onCreateDialog returns null for them afterwards.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(m_process != null){
			m_process.dismiss();
			m_process = null;
		}
		if(m_dlg != null){
			m_dlg.DismissDialog();
			m_dlg = null;
		}
		if(m_alert != null){
			m_alert.dismissDialog();
			m_alert = null;
		}
		m_isVisible = false;
	}

    /**
     * Collapses the action bar because a rebuilt m_tasks may no longer hold the same task at the
     * expanded index.
     */
    public void OnTaskLoaded(){
    	m_curExpandItem = -1;
    	((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Row layout: when a task is expanded, one action row follows it. For example, with 5 tasks
     * and m_curExpandItem 2, getCount is 6, row 3 is the action bar, and rows 4 and 5 show tasks 3
     * and 4.
     */
    protected class TaskListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_tasks == null || m_tasks.size() == 0 ? 0 : m_curExpandItem == -1 ? m_tasks.size() : m_tasks.size() + 1;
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
		public int getViewTypeCount(){
			// Two view types keep the list from recycling a task cell for the action row, or the
			// action row for a cell.
			return 2;
		}

		@Override
	    public int getItemViewType(int position){
			return (m_curExpandItem != -1 && position == m_curExpandItem + 1) ? 1 : 0;
	    }

		/**
		 * Action buttons come in pairs, an even-tagged image and the odd-tagged label next to it
		 * (0/1 favourite, 4/5 comment, 6/7 history, 8/9 tags). TaskActionClickListener treats both
		 * members of a pair alike, and TaskActionTouchListener finds a partner by its tag.
		 */
		@Override @SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) m_list
					.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View item = null;
			// Taken only for the action row directly below the expanded task; that row is inflated
			// fresh every time instead of reusing convertView.
			if(m_curExpandItem != -1 && (m_curExpandItem == -1 || position == m_curExpandItem + 1)){
				TeampelTask task = m_tasks.get(m_curExpandItem);
				ArrayList<Integer> tags = task.getTaskTags();
				boolean hasFav = TeampelTaskUtility.HasTagFav(tags);

				item = inflater.inflate(R.layout.task_list_item_action, null);
				ImageButton btnFav = (ImageButton)item.findViewById(R.id.task_action_btn_fav);
				btnFav.setTag(0);
				// The icon shows the opposite of the task's current favourite state, so pressing
				// it toggles.
				if(hasFav){
					btnFav.setImageResource(R.drawable.task_action_tounfav_button);
				}
				else{
					btnFav.setImageResource(R.drawable.task_action_tofav_button);
				}
				btnFav.setOnClickListener(new TaskActionClickListener());
				btnFav.setOnTouchListener(new TaskActionTouchListener());

				Button textFav = (Button)item.findViewById(R.id.task_action_text_fav);
				textFav.setText(m_list.getResources().getString(R.string.task_action_fav));
				textFav.setTag(1);
				textFav.setOnClickListener(new TaskActionClickListener());
				textFav.setOnTouchListener(new TaskActionTouchListener());

				ImageButton btnComment = (ImageButton)item.findViewById(R.id.task_action_btn_comment);
				btnComment.setTag(4);
				btnComment.setOnClickListener(new TaskActionClickListener());
				btnComment.setOnTouchListener(new TaskActionTouchListener());

				TextView textComment = (TextView)item.findViewById(R.id.task_action_text_comment);
				textComment.setText(m_list.getResources().getString(R.string.task_action_comment));
				textComment.setTag(5);
				textComment.setOnClickListener(new TaskActionClickListener());
				textComment.setOnTouchListener(new TaskActionTouchListener());

				ImageButton btnHistory = (ImageButton)item.findViewById(R.id.task_action_btn_history);
				btnHistory.setTag(6);
				btnHistory.setOnClickListener(new TaskActionClickListener());
				btnHistory.setOnTouchListener(new TaskActionTouchListener());

				TextView textHistory = (TextView)item.findViewById(R.id.task_action_text_history);
				textHistory.setText(m_list.getResources().getString(R.string.task_action_history));
				textHistory.setTag(7);
				textHistory.setOnClickListener(new TaskActionClickListener());
				textHistory.setOnTouchListener(new TaskActionTouchListener());

				ImageButton btnTags = (ImageButton)item.findViewById(R.id.task_action_btn_tags);
				btnTags.setTag(8);
				btnTags.setOnClickListener(new TaskActionClickListener());
				btnTags.setOnTouchListener(new TaskActionTouchListener());

				TextView textTags = (TextView)item.findViewById(R.id.task_action_text_tags);
				textTags.setText(m_list.getResources().getString(R.string.task_action_tags));
				textTags.setTag(9);
				textTags.setOnClickListener(new TaskActionClickListener());
				textTags.setOnTouchListener(new TaskActionTouchListener());
				// The action row is tagged with its list row position, which GetChildByPosition
				// and TaskActionBarEnsureVisible look for.
				item.setTag(m_curExpandItem + 1);
			}
			else{
				// Rows after the action bar are shifted down by one, so subtract one to get the
				// task index.
				int taskPosition = position;
				if(m_curExpandItem != -1 && position > m_curExpandItem + 1){
					taskPosition = position - 1;
				}
				TeampelTask task = m_tasks.get(taskPosition);
				assert(task != null);
				// The child lookup goes through the root tree, so the cell can show whether the
				// task has subtasks of its own.
				TeampelTaskTree childNode = m_treeRoot.GetChildByID(task.GetID());
				boolean hasChild = childNode != null && childNode.NumChildren() > 0;
				// Recycled views of type 0 come only from earlier task rows, so the cast to a cell
				// holds; a new cell is inflated when none is offered.
				TeampelTaskCellView cellView = (TeampelTaskCellView) convertView;
				if (cellView == null) {
					cellView = (TeampelTaskCellView)inflater.inflate(R.layout.task_list_item, null);
					cellView.requestLayout();
				}
				// The second argument marks the cell as the expanded one.
				cellView.SetTask(task, m_curExpandItem != -1 && position == m_curExpandItem, hasChild);
				ImageButton detail = (ImageButton)cellView.findViewById(R.id.task_detail);
				detail.setOnClickListener(new TaskDetailToggleClickListener());
				// The detail button and the cell both carry the task index, not the row position;
				// for rows above the action bar the two are the same.
				detail.setTag(taskPosition);
				cellView.setTag(taskPosition);
				item = cellView;
			}
			return item;
		}
	}

    /**
     * Mirrors the pressed state onto the partner view so the icon and its label highlight
     * together. It returns false so the click listener still receives the touch.
     */
    protected class TaskActionTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int tag = (Integer)v.getTag();
			Utility.OutputError("item tag " + tag + " got motion event " + event.getAction());
			View slibling = null;
			// The partner of an even tag is tag + 1 and of an odd tag is tag - 1, for example 4
			// pairs with 5 and 9 pairs with 8.
			if(tag % 2 == 0){
				slibling = getSlibingByTag(v, tag + 1);
			}
			else{
				slibling = getSlibingByTag(v, tag - 1);
			}
			if(slibling.isPressed() == false && event.getAction() == MotionEvent.ACTION_DOWN){
				slibling.setPressed(true);
			}
			if(slibling.isPressed() == true && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)){
				slibling.setPressed(false);
			}
			return false;
		}
		
		/**
		 * Linear scan of the parent's children by tag; returns null when no child carries the tag.
		 */
		private View getSlibingByTag(View v, int tag){
			ViewGroup parent = (ViewGroup)v.getParent();
			for(int i = 0; i < parent.getChildCount(); i++){
				View slibling = parent.getChildAt(i);
				if((Integer)slibling.getTag() == tag){
					return slibling;
				}
			}
			return null;
		}
    }

    /**
     * Acts on the task at m_curExpandItem and does nothing while no task is expanded; both tags of
     * a pair lead to the same action.
     */
    protected class TaskActionClickListener extends OnOneClickListener{

		@Override
		public void onOneClick(View v) {
			if(m_curExpandItem != -1){
				int type = (Integer)v.getTag();
				TeampelTask task = m_tasks.get(m_curExpandItem);
				switch(type){
				case 0:
				case 1:
				{
					OnFavTask(task);
					break;
				}
				case 2:
				case 3:
				{
					onReferenceTask(task);
					break;
				}
				case 4:
				case 5:
				{
					onCommentTask(task);
					break;
				}
				case 6:
				case 7:
				{
					onHistoryTask(task);
					break;
				}
				case 8:
				case 9:
				{
					OnTagsTask(task);
					break;
				}
				}
			}
		}
    }

    /**
     * Opens the action bar for the tapped task, closes it when the same task is tapped again, or
     * moves it to another task, and then tries to bring the bar into view.
     */
    protected class TaskDetailToggleClickListener extends OnOneClickListener{

		@Override
		public void onOneClick(View v) {
			ViewGroup item = null;
			int taskPosition = (Integer) v.getTag();
			if (m_curExpandItem == -1) {
				m_curExpandItem = taskPosition;
			} else {
				if (taskPosition == m_curExpandItem) {
					m_curExpandItem = -1;
				} else {
					m_curExpandItem = taskPosition;
				}
			}
			((TaskListAdapter) m_list.getAdapter()).notifyDataSetChanged();
			if (m_curExpandItem != -1) {
				// The detail button's parent is the task cell, whose bottom edge is compared with
				// the list's bottom.
				item = (ViewGroup) v.getParent();
				// A task cell whose tag happens to equal the bar's row position is not the bar, so
				// it is treated as not found.
				View actionBar = GetChildByPosition(m_curExpandItem + 1);
				if (actionBar instanceof TeampelTaskCellView)
					actionBar = null;
				if (actionBar == null) {
					Utility.OutputError("TaskActionBar not visible, bottom="
							+ m_list.getBottom() + "," + item.getBottom());
					// If the expanded cell ends within 20 pixels of the list bottom, the list is
					// scrolled so the bar's row starts 20 pixels above the bottom. For example,
					// with a list bottom of 800 and a cell bottom of 790, the gap of 10 triggers
					// setSelectionFromTop(row, height - 20).
					int minActionBarVisibleHeight = 20;
					if (m_list.getBottom() - item.getBottom() < minActionBarVisibleHeight) {
						Utility.OutputError("show min height of action bar");
						m_list.setSelectionFromTop(m_curExpandItem + 1, m_list.getHeight() - minActionBarVisibleHeight);
					}
					// Posted so it runs after the list has laid out the new rows, when the bar
					// view exists and its height is known.
					m_list.post(new TaskActionBarEnsureVisible());
				} else {
					if (m_list.getBottom() < actionBar.getBottom()) {
						Utility.OutputError("TaskActionBar not fully visible, height=" + actionBar.getHeight());				
						m_list.post(new TaskActionBarEnsureVisible());
					}
				}
			}
		}
    }

    /**
     * If the action bar still reaches past the list bottom after layout, it scrolls so the bar
     * ends exactly at the bottom. For example, with a list height of 800 and a bar height of 120,
     * the bar row is placed 680 pixels from the top.
     */
    protected class TaskActionBarEnsureVisible implements Runnable {
	    public void run(){
			Utility.OutputError("TaskActionBarEnsureVisible runnable");
	    	if(m_curExpandItem != -1){
				Utility.OutputError("TaskActionBarEnsureVisible has m_curExpandItem");
	    		View actionBar = GetChildByPosition(m_curExpandItem + 1);
	    		if(actionBar != null){
					Utility.OutputError("TaskActionBarEnsureVisible has actionBar");
	    			if(m_list.getBottom() < actionBar.getBottom()){
						Utility.OutputError("TaskActionBarEnsureVisible not fully visible");
	    				m_list.setSelectionFromTop(m_curExpandItem + 1, m_list.getHeight() - actionBar.getHeight());
	    			}
	    		}
	    	}
	    }	
    }

    /**
     * Converts a list row to a task index, or -1 for the action row. For example, with
     * m_curExpandItem 2, rows 0 to 2 map to 0 to 2, row 3 maps to -1, and row 5 maps to 4.
     */
    public int ItemPositionToTaskIndex(int position){
		int taskIndex = position;
		if(m_curExpandItem != -1 && position >= m_curExpandItem + 1){
			if(position > m_curExpandItem + 1){
				taskIndex -= 1;
			}
    		else{
    			taskIndex = -1;
    		}
    	}
    	return taskIndex;
    }

    /**
     * Opens the property view for the tapped task; taps on the action row are ignored.
     */
    protected class TaskItemClickListener extends OnOneItemClickListenter{

    	public void onOneItemClick(final AdapterView<?> parent, final View view, int position, long id){
    		int taskIndex = ItemPositionToTaskIndex(position);
			if(taskIndex != -1){
				TeampelTask task = m_tasks.get(taskIndex);
				startFakeActivity(new TaskPropertyActivity(m_prj, task, false));
			}
	    }
    }

    /**
     * Offers options only when m_treeNode's GetChildByID finds the task; otherwise it returns
     * false. It records type 0 and the task id for the callbacks that follow the dialog.
     */
    private class TaskItemLongClickListener implements AdapterView.OnItemLongClickListener{
		 @Override
		 public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
			boolean handled = false;
 			int taskIndex = ItemPositionToTaskIndex(position);
			if(taskIndex != -1){
				TeampelTask task = (TeampelTask)m_tasks.get(taskIndex);
				if(task != null){
					TeampelTaskTree child = m_treeNode.GetChildByID(task.GetID());
					if(child != null){
						m_curLongClickItemType = 0;
						m_curLongClickItemID = task.GetID();

						ArrayList<Integer> options = new ArrayList<Integer>();

						// Child-view only appears for tasks with subtasks, move only for top-level
						// tasks, level-up only for subtasks when this view is not searching the
						// root, and delete only when the bridge grants the permission.
						if(child.NumChildren() > 0){
							options.add(R.string.task_option_view_child_task);
						}
						options.add(R.string.task_option_copyto_newtask);
						options.add(R.string.task_option_copyto_newprj);

						if(task.getParentTaskID() == 0){
							options.add(R.string.task_option_move_task);
						}

						options.add(R.string.task_option_create_childtask);

						options.add(R.string.task_option_select_childtask);
						if(task.getParentTaskID() != 0 && m_treeNode.GetTaskID() != m_treeRoot.GetTaskID()){
							options.add(R.string.task_option_uplevel_childtask);
						}

						if(TeampelTaskBridge.curUserCanDeleteTask(m_prj.getProjectID(), task.ToParams())){
							options.add(R.string.task_option_delete_task_entry);
						}

						options.add(R.string.chat_quote_to_current_project);

						options.add(R.string.chat_quote_to);
						
						m_dlg = new TaskMoreOptionDialogView(SearchChildrenTaskViewActivity.this, task, SearchChildrenTaskViewActivity.this, R.string.task_options_title, options, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
						m_dlg.ShowDialog();

						handled = true;
					}
				}
			}
			return handled;
		 }
    }

	/**
	 * A null selection means the selector was closed without a choice, so nothing happens. The
	 * chosen folder is fetched again by id to make sure it still exists, and tag 0 marks the
	 * request made by the move option.
	 */
	public void onSelectFolderEnd(TeampelFolderSelector folderSelector, TeampelFolderSelector.ITeampelFolderSelItem folderSelItem) {
		if(folderSelItem != null){
			if(TeampelTaskBridge.isOnline() == false){
				m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
				m_alert.showDialog();
				return;
			}
			TaskFolderSelectItem item = (TaskFolderSelectItem)folderSelItem;
			TeampelTaskFolder folderInfo = TeampelTaskBridge.GetFolderByID(m_prj.getProjectID(), item.GetFolder().getId());
			if(folderInfo == null){
   				m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_error_group_notexist, GDialogIds.DIALOG_ID_TASK_ALERT);
        		m_alert.showDialog();
			}
			else{
            	if(item.GetTag() == 0){
        			// The task is looked up again by its remembered id; if a refresh has dropped
        			// it from the results, the move is skipped.
        			TeampelTask task = GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
					if(task != null){
						if(TeampelTaskBridge.curUserCanMoveTask(m_prj.getProjectID(), task.ToParams()) == false){
							m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
							m_alert.showDialog();
						}
						else{
		        			TeampelTaskBridge.runTaskMoveTask(m_prj.getProjectID(), task.ToParams(), item.GetFolder().getId(), this);
			        		m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_move_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
			        		m_process.show();
						}
            		}
            	}
			}
        }
	}

	/**
	 * Closes the views stacked above this one, such as the project list, before acting; a null
	 * project means no choice was made. It copies the remembered task into the chosen project with
	 * the copy prefix and opens the property view on the copy, and it always returns true.
	 */
	public boolean onProjectSelected(ProjectData newPrj) {

		MainActivity.mInstance.finishFakeActivitiesAbove(this, true);

		if(newPrj != null){
			TeampelTask task = GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
			if(task != null){
				TeampelTaskTree child = m_treeNode.GetChildByID(task.GetID());
				if(child != null){
					if(TeampelTaskBridge.curUserCanCreateTask(newPrj.getProjectID()) == false){
						m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
						m_alert.showDialog();
					}
					else{
						TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewPrj(task.ToParams(), newPrj.getProjectID(), m_list.getResources().getString(R.string.task_copy_prefix_name));
        				TaskPropertyActivity ctrl = new TaskPropertyActivity(newPrj, newtask, null, null);
        				startFakeActivity(ctrl);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Handles results from both the first options dialog and the delete dialogs held in m_dlg2. It
	 * acts only while the long-pressed task can still be found in the current results and in
	 * m_treeNode, and most options first stop with an alert when offline.
	 */
	public void onTaskWithMoreOption(Object taskData, int optionResourceID){
		if(taskData != null && m_curLongClickItemType == 0){
			if(GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID) != null){
				if (optionResourceID == R.string.task_option_view_child_task
						|| optionResourceID == R.string.task_option_copyto_newtask
						|| optionResourceID == R.string.task_option_copyto_newprj
						|| optionResourceID == R.string.task_option_move_task
						|| optionResourceID == R.string.task_option_create_childtask
						|| optionResourceID == R.string.task_option_delete_task_entry
						|| optionResourceID == R.string.task_options_delete_task_with_children
						|| optionResourceID == R.string.task_options_delete_task_only
						|| optionResourceID == R.string.task_options_delete_task_confirm
						|| optionResourceID == R.string.task_option_select_childtask
						|| optionResourceID == R.string.task_option_uplevel_childtask
						|| optionResourceID == R.string.chat_quote_to_current_project
						|| optionResourceID == R.string.chat_quote_to) {

					TeampelTask task = (TeampelTask) taskData;
					TeampelTaskTree child = m_treeNode.GetChildByID(task.GetID());
					if (child != null) {
						if (optionResourceID == R.string.task_option_view_child_task) {
							startFakeActivity(new TaskChildrenViewActivity(m_prj, m_treeRoot, child));
						} else if (optionResourceID == R.string.task_option_copyto_newtask) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
							else if(TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID()) == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
							else{
								TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewTask(task.ToParams(), m_list.getResources().getString(R.string.task_copy_prefix_name));
		        				TaskPropertyActivity ctrl = new TaskPropertyActivity(m_prj, newtask, null, null);
		        				startFakeActivity(ctrl);
							}
						} else if (optionResourceID == R.string.task_option_copyto_newprj) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
							else{
		        				ProjectListActivity ctrl = new ProjectListActivity(null, 0);
		        				ctrl.setListener(this);
		        				startFakeActivity(ctrl);
							}
						} else if (optionResourceID == R.string.task_option_move_task) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
							else{
	        					if(mFolderSelector == null){
	        						mFolderSelector = new TeampelFolderSelector(this);
	        					}
	        					mFolderSelector.setBtnResource(R.string.task_select_cur_folder_btn);
	                			TeampelTaskFolder rootfolder = TeampelTaskBridge.GetRootFolder(m_prj.getProjectID());
	        					TaskFolderSelectItem rootitem = new TaskFolderSelectItem(m_list.getResources(), m_prj, rootfolder, task.getFolderID(), -1);
	            				rootitem.SetTag(0);
	                			mFolderSelector.selectFolder(rootitem);
							}
						} else if (optionResourceID == R.string.task_option_create_childtask) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
							else if(TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID()) == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_no_permission_do_operation, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
							else{
		        				TeampelTask newtask = TeampelTaskBridge.DefaultTask(m_prj.getProjectID(), task.getFolderID(), task.GetID());
		        				TaskPropertyActivity ctrl = new TaskPropertyActivity(m_prj, newtask, task, null);
		        				startFakeActivity(ctrl);
							}
						} else if (optionResourceID == R.string.task_option_delete_task_entry) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
							else if(TeampelTaskBridge.curUserHasSuperPermission(m_prj.getProjectID()) == false || task.getNumChildren() <= 0){
								m_dlg2 = new TaskMoreOptionDialogView(this, task, this, R.string.task_pm_confirm_delete_task, R.string.task_options_delete_task_confirm, R.string.cancel, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
								m_dlg2.ShowDialog();
							}
							else{
								ArrayList<Integer> options2 = new ArrayList<Integer>();
								options2.add(R.string.task_options_delete_task_with_children);
								options2.add(R.string.task_options_delete_task_only);
			                    m_dlg2 = new TaskMoreOptionDialogView(this, task, this, R.string.task_options_delete_title, options2, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
			                    m_dlg2.ShowDialog();
							}
						} else if (optionResourceID == R.string.task_options_delete_task_confirm
								|| optionResourceID == R.string.task_options_delete_task_only
								|| optionResourceID == R.string.task_options_delete_task_with_children) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
			            	else{
			            		// The bridge receives 1 only for the delete-with-children option;
			            		// confirm and task-only both send 0.
			            		boolean deleteChildren = optionResourceID == R.string.task_options_delete_task_with_children;
			            		m_operationHandler = TeampelTaskBridge.runTaskDeleteTask(m_prj.getProjectID(), task.GetID(), deleteChildren ? 1 : 0, this);
			            		m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_delete_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
			            		m_process.show();
			            	}
						} else if (optionResourceID == R.string.task_option_select_childtask) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}
			            	else{
			            		startFakeActivity(new SelectChildTaskActivity(task));
			            	}
						} else if (optionResourceID == R.string.task_option_uplevel_childtask) {
							// The new parent is the parent of the task this view is searching,
							// which moves the selected task up one level.
							JniParameter tasks[] = new JniParameter[1];
							int parentIDs[] = new int[1];
	        				tasks[0] = task.ToParams();
	        				parentIDs[0] = m_treeNode.GetTask().getParentTaskID();
	        				m_operationHandler = TeampelTaskBridge.runTaskChangeTaskParentArray(task.getPrjID(), tasks, parentIDs, this);
	        				m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
	        				m_process.show();
						} else if (optionResourceID == R.string.chat_quote_to_current_project) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}	
							else{
								// Quotes the task into its own project's chat, passing the project
								// id as a decimal string.
								TeampelTaskURLHandler.getInstance().QuotoTask(task, "session.projectchat", Integer.valueOf(task.getPrjID()).toString());
							}
						}
						else if(optionResourceID == R.string.chat_quote_to) {
							if(TeampelTaskBridge.isOnline() == false){
								m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
								m_alert.showDialog();
							}	
							else{
								// Kept in a field so the handler stays referenced while it
								// performs the quote.
								mQuoteHandler = new TeampelTaskQuoteHandler(this, task);
								mQuoteHandler.perform();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds right away while visible; otherwise it only marks the refresh for onResume.
	 */
	public void onTaskTreeNotify(){
		if(m_isVisible){
			if(UpdateTaskData()){
				OnTaskLoaded();
			}
		}
		else{
			m_hasPendingRefresh = true;
		}
	}

	/**
	 * Returns false after backing out of the view, either when the node has left the tree or when
	 * a non-root node has no children left, so callers skip redrawing. Otherwise it refills
	 * m_tasks, leaving it empty when there is no search text, sorts it, and returns true.
	 */
	private boolean UpdateTaskData(){
		boolean updated = false;
		int taskID = m_treeNode.GetTaskID();
		TeampelTaskTree newNode = m_treeRoot.GetChildByID(taskID);
		if(newNode == null){
			super.onBackClicked();
		}
		else if(newNode.NumChildren() == 0 && m_treeRoot != m_treeNode){
			super.onBackClicked();
		}
		else{
			if(newNode != m_treeNode){
				m_treeNode = newNode;
			}
			m_tasks.clear();
			if(m_searchTarget != null && m_searchTarget.length() > 0){
				m_treeNode.EnumTree(this);
			}
			TeampelTaskUtility.SortTasks(m_tasks);
			updated = true;
		}
		return updated;
	}
    
    /**
     * Called by EnumTree for each task it visits; it keeps the task when its name or executer
     * matches the lowercased search text.
     */
    public void onEnumTask(TeampelTask task){
    	if(task.filterByTaskNameOrExecuter(m_searchTarget)){
    		m_tasks.add(task);
    	}
    }

	/**
	 * Always clears the handle and the progress dialog; an alert appears only for nonzero results
	 * that needShowErrorString accepts.
	 */
	public void onOperationResult(long handle, int op, int result, long task_id) {
		Utility.OutputDebug("tasklist", "onOperationResult=" + result);
		m_operationHandler = 0;
		if(m_process != null){
			m_process.dismiss();
			m_process = null;
		}
		if(result != 0 && TeampelTaskUtility.needShowErrorString(result)){
    		m_alert = new TeampelAlertDialog(getRealActivity(), TeampelTaskUtility.getErrorString(getView().getResources(), result), GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
    		m_alert.showDialog();
		}
	}

    /**
     * Edits a clone set to 100 percent and passes it together with the unchanged original to the
     * bridge as the modification.
     */
    public void onCompleteTask(TeampelTask task){
		TeampelTask newTask = task.Clone();
		newTask.SetPercent(100);
        m_operationHandler = TeampelTaskBridge.runTaskModifyTask(newTask.ToParams(), null, task.ToParams(), 128, this);
        m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
        m_process.show();
    }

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
     * Toggles the favourite tag on a clone so the listed task stays unchanged until the bridge
     * applies the new tags.
     */
    public void OnFavTask(TeampelTask task){
        if(TeampelTaskBridge.isOnline() == false){
        	m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
    		m_alert.showDialog();
        }
        else{
			TeampelTask newTask = task.Clone();
			TeampelTaskUtility.ToggleTaskFavorite(newTask);
    		m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskTags(newTask.ToParams(), this);
    		m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_tasktags, GDialogIds.DIALOG_ID_TASK_PROCESSING);
    		m_process.show();
        }
    }

    public void OnTagsTask(TeampelTask task){
		startFakeActivity(new TaskTagListActivity(task));
    }

    /**
     * Does nothing when the reminder index is unchanged; otherwise it converts the index into a
     * reminder value and base-end before sending it.
     */
    public void onReminderChanged(TeampelTask task, int newReminderIndex){
    	if(task.GetReminderIndex() != newReminderIndex){
            if(TeampelTaskBridge.isOnline() == false){
            	m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
        		m_alert.showDialog();
            }
            else{
        		m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskReminder(task.ToParams(), TeampelTask.indexToReminderValue(newReminderIndex), TeampelTask.indexToReminderBaseEnd(newReminderIndex), this);
        		m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
	    		m_process.show();
            }
    	}
    }

    /**
     * Searches only the rows currently laid out on screen, matching on tag; it returns null for
     * rows scrolled out of view.
     */
    public View GetChildByPosition(int position){
    	for(int i = 0; i < m_list.getChildCount(); i++){
        	View child = m_list.getChildAt(i);
        	if((Integer)child.getTag() == position){
    			return child;
        	}
    	}
    	return null;
    }

    /**
     * Finds a task only for type 0 and a positive id, by a linear search of the current results;
     * it returns null when a refresh has removed the task.
     */
    public TeampelTask GetCurrentLongClickItem(int type, int id){
        if(type == 0 && id > 0){
	        for(int i = 0; i < m_tasks.size(); i++){
	    		TeampelTask task = m_tasks.get(i);
	    		if(task.GetID() == id){
	    			return task;
	    		}
	    	}
    	}
    	return null;
    }
    
    private class SearchTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Every edit lowercases the whole text and rebuilds the results; clearing the text
			// empties the list.
			m_searchTarget = s.toString().toLowerCase();
			if(UpdateTaskData()) {
				OnTaskLoaded();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
    }

	/**
	 * Returns the dialog held for the id, or null when that holder has been cleared, for example
	 * after onPause. The reminder, open-option, folder-name and first more-option ids all use
	 * m_dlg, while the second more-option id uses m_dlg2.
	 */
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch(id){
		case GDialogIds.DIALOG_ID_TASK_PROCESSING:
			if(m_process != null){
				dlg = m_process.onCreateDialog(id, args);
			}
            break;
		case GDialogIds.DIALOG_ID_TASK_REMINDER:
		case GDialogIds.DIALOG_ID_TASK_OPEN_OPTION:
		case GDialogIds.DIALOG_ID_TASK_FOLDER_NAME:
		{
			if(m_dlg != null){
				dlg = m_dlg.GetDialog(getView().getContext());
			}
			break;
		}
		case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
    	case GDialogIds.DIALOG_ID_TASK_ALERT:
    	case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
    	case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
		{
			if(m_alert != null){
				dlg = m_alert.onCreateDialog(id, args);
			}
            break;
		}
		case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
		{
			if(m_dlg != null){
				dlg = m_dlg.GetDialog(getView().getContext());
			}
            break;
		}
		case GDialogIds.DIALOG_ID_TASK_MORE_OPTION2:
		{
			if(m_dlg2 != null){
				dlg = m_dlg2.GetDialog(getView().getContext());
			}
            break;
		}
		}
		return dlg;
	}

	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		return false;
	}

	private TeampelTaskQuoteHandler mQuoteHandler;
}
