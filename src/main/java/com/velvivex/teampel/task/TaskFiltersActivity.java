/*
 * Lists one project's task filters (plain filters and tags) with a task count on each row, and
 * opens a task list or folder view when a row is tapped. onResume registers for notifications and
 * calls loadTaskFilters, whose onFilterData callback fills m_filters. LoadFilterCounters then
 * starts one count request per entry, with the handles kept in m_loadCounterHandlers at the same
 * index. Each loadTaskCountResult zeroes its slot and stores the count. When no slot is left
 * non-zero, CheckLoadTaskCountFinish rebuilds m_filtersVisible, the only list the adapter reads.
 * onPause unregisters and cancels pending counts, and the title-bar menu creates a task or a
 * folder.
 */
package com.velvivex.teampel.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.GPopupDropMenu;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TaskFiltersActivity extends TeampelFakeActivity
		implements	TeampelTaskBridge.IDataNotifyHandler, 
					TeampelTaskBridge.ILoadFilterHandler,
					TeampelTaskBridge.ILoadTasksCountByFilterHandler,
					TeampelTaskBridge.ITagNotifyHandler,
					TaskFolderNameDialogView.TaskFolderNameChangeListener,
					TeampelTaskBridge.IOperationResultHandler {

	private GPopupDropMenu mDropMenu;
	private ListView						m_list;
	private long 							m_tagNotifyHandler;
	private long 							m_dataNotifyHandler;
	/**
	 * Every filter, with non-tag filters first and the sorted tags after them. Indexes here line
	 * up with m_loadCounterHandlers.
	 */
	private ArrayList<TeampelTaskFilter> 	m_filters;
	/**
	 * The subset of m_filters that the list shows. It is rebuilt only when all counts have
	 * arrived.
	 */
	private ArrayList<TeampelTaskFilter> 	m_filtersVisible;
	/**
	 * One pending count-request handle per m_filters index. A zero slot means its count has
	 * arrived. The array is null after a cancel.
	 */
	private long[]							m_loadCounterHandlers;
	/**
	 * The dialog view that onCreateDialog asks for the Dialog when one of its IDs is shown.
	 */
	protected TaskDialogView				m_dlg;
	protected TeampelAlertDialog 			m_alert;
	protected long						 	m_operationHandler;
	protected TeampelProgressDialog 		m_process;
	private ProjectData	m_prj;
	public TaskFiltersActivity(ProjectData prj) {
		m_prj = prj;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_fiters);	
		enableTitleBar();
		setTitleId(R.string.task_activity_title);
		showBackButton();
		m_list = (ListView)findViewById(R.id.task_filter_list);
		m_list.setOnItemClickListener(new FilterItemClickListener());
		m_list.setAdapter(new FilterListAdapter());
		m_filters = new ArrayList<TeampelTaskFilter>();
		m_filtersVisible = new ArrayList<TeampelTaskFilter>();
		// drop menu
		mDropMenu = new GPopupDropMenu();
		ArrayList<GPopupDropMenu.DropMenuItemInfo> infos = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task_new_task, R.string.task_drop_menu_new_task));
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task_new_folder, R.string.task_drop_menu_new_folder));

		mDropMenu.createMenuByTitlebar(this, infos, new GPopupDropMenu.OnDropMenuListener() {

			@Override
			public void onClickItem(View v, int position) {
				// Positions follow the order of infos above: 0 is new task, 1 is new folder.
				switch (position) {
				case 0:
					TeampelTask task = TeampelTaskBridge.DefaultTask(m_prj.getProjectID(), 0, 0);
					getRealActivity().startFakeActivity(new TaskPropertyActivity(m_prj, task, null, null));
					break;
				case 1:
					TeampelTaskFolder folder = new TeampelTaskFolder();
					// This activity is the listener, so the entered name comes back through
					// onTaskFolderNameSet. m_dlg is kept so onCreateDialog can build it for
					// DIALOG_ID_TASK_FOLDER_NAME.
					m_dlg = new TaskFolderNameDialogView(TaskFiltersActivity.this, folder, TaskFiltersActivity.this);
					m_dlg.ShowDialog();
					break;
				}
			}

			@Override
			public void onPrePopMenu() {
				hideSoftInput();
			}
		});
	}
	@Override
	public void onResume() {
		Utility.OutputDebug("TaskFiltersActivity", "onResume");
		super.onResume();
		// Both handles are stored so that onPause can unregister them. onPause resets them to 0,
		// which marks them as not registered.
		m_dataNotifyHandler = TeampelTaskBridge.registerDataNotify(this);
		m_tagNotifyHandler	= TeampelTaskBridge.registerTagNotify(this);
		// The project is watched on every resume but unwatched only in onDestroy.
		TeampelTaskBridge.watchProject(m_prj.getProjectID());
		TeampelTaskBridge.boostSyncProject(m_prj.getProjectID());
		TeampelTaskBridge.loadTaskFilters(m_prj.getProjectID(),  this);
		((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
		LoadFilterCounters();
	}
	@Override
	public void onPause() {
		Utility.OutputDebug("TaskFiltersActivity", "onPause");
		super.onPause();
		if (m_dataNotifyHandler != 0) {
			TeampelTaskBridge.unRegisterDataNotify(m_dataNotifyHandler);
			m_dataNotifyHandler = 0;
		}
		if (m_tagNotifyHandler != 0) {
			TeampelTaskBridge.unRegisterTagNotify(m_tagNotifyHandler);
			m_tagNotifyHandler = 0;
		}
		// Cancels the outstanding count requests so their results are not delivered while paused.
		CancelUnFinishedLoadCounters();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		TeampelTaskBridge.unWatchProject(m_prj.getProjectID());
	}
	/**
	 * Only the listed tag notification types reload the filters and recount them. All other types
	 * are ignored.
	 */
	public void onTagNotify(long op, int type) {
		if (type == 1 ||
			type == 2 ||
			type == 5 ||
			type == 6 ||
			type == 4) {
			Utility.OutputDebug("TaskFilters", "onTagNotify, GTN_TAGS_CHANGED");
			TeampelTaskBridge.loadTaskFilters(m_prj.getProjectID(),  this);
			((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
			LoadFilterCounters();
		}
	}
	public void onDataNotify(long op, int prjID, int notifyType, int itemID, boolean local, int user, long stamp, int fields) {
		// This type is handled without checking prjID. It restarts watching and syncing and
		// reloads everything.
		if (notifyType == 1) {
			Utility.OutputDebug("TaskFilters", "onDataNotify, GTN_TASKOWNER_INITIALIZED");
			TeampelTaskBridge.watchProject(m_prj.getProjectID());
			TeampelTaskBridge.boostSyncProject(m_prj.getProjectID());
			TeampelTaskBridge.loadTaskFilters(m_prj.getProjectID(),  this);
			((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
			LoadFilterCounters();
		}
		else if (prjID == m_prj.getProjectID()) {
			if (notifyType == 34) {
				Utility.OutputDebug("TaskFilters", "onDataNotify, GTN_FILTERS_CHANGED");
				TeampelTaskBridge.loadTaskFilters(m_prj.getProjectID(),  this);
				((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
				LoadFilterCounters();
			}
			else if (notifyType == 15 	 ||
					 notifyType == 40 	 ||
					 (local &&
					 ( notifyType == 10 	 ||
					   notifyType == 11 	 ||
					   notifyType == 12))) {
				Utility.OutputDebug("TaskFilters", "onDataNotify, type="+notifyType);
				LoadFilterCounters();
			}
		}
	}
	/**
	 * Rebuilds m_filters from the callback array, touching no visible rows. Tags are collected and
	 * sorted first. Non-tag filters are then inserted at the front in their input order. Example:
	 * input [T1, F1, T2, F2] with tags sorted as [T2, T1] gives [F1, T2, T1], then [F1, F2, T2,
	 * T1].
	 */
	public void onFilterData(long op, int prjID, int result, Object[] filters) {
		Utility.OutputDebug("TaskFilters", "onFilterData,result="+result+",count="+(filters!=null?Array.getLength(filters):0));
		m_filters.clear();
		for (int i=0;i< Array.getLength(filters);++i) {
			TeampelTaskFilter filter = (TeampelTaskFilter)Array.get(filters, i);
			if (filter.isTag()) {
				filter.updateName(getView().getContext());
				m_filters.add(filter);
			}
		}
		TeampelTaskUtility.SortTags(m_filters);
		// non-tag filters are placed in front of the sorted tags, keeping their order
		int numFilter=0;
		for (int i=0;i< Array.getLength(filters);++i) {
			TeampelTaskFilter filter = (TeampelTaskFilter)Array.get(filters, i);
			if (!filter.isTag()) {
				filter.updateName(getView().getContext());
				m_filters.add(numFilter, filter);
				numFilter++;
			}
		}
	}

	/**
	 * Serves rows from m_filtersVisible only, so rows change only after CheckLoadTaskCountFinish.
	 */
	private class FilterListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return m_filtersVisible == null?0:m_filtersVisible.size();
		}
		@Override
		public Object getItem(int position) {
			return m_filtersVisible.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflate = (LayoutInflater)m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TeampelTaskFilter filter = m_filtersVisible.get(position);
			View filterView = convertView;
			// Inflates a row only when there is no recycled view to reuse.
			if (filterView == null) {
				filterView = inflate.inflate(R.layout.task_filter_item, null);
				if (filterView.getTag() == Integer.valueOf(2)) {
					Log.d("filterlist", "re-use tag item");
					filterView.invalidate();
				}
			}
			
			TeampelColorView color = (TeampelColorView)filterView.findViewById(R.id.tag_color);
			ImageView fav   = (ImageView)filterView.findViewById(R.id.tag_fav);
			// There are three row kinds. A non-tag filter gets no swatch or star and tag 0. The
			// favourite tag gets the star and tag 1. Any other tag gets its colour swatch and tag
			// 2.
			if (!filter.isTag()) {
				color.setVisibility(View.GONE);
				fav.setVisibility(View.GONE);
				filterView.setTag(Integer.valueOf(0));
			}
			else if (filter.getTagID() == TeampelTask.FAV_TAG_TAGID){
				// favourite tag
				color.setVisibility(View.GONE);
				fav.setVisibility(View.VISIBLE);
				filterView.setTag(Integer.valueOf(1));
			}
			else {
				color.setVisibility(View.VISIBLE);
				color.SetColor(filter.getTagR(), filter.getTagG(), filter.getTagB());
				fav.setVisibility(View.GONE);
				filterView.setTag(Integer.valueOf(2));
			}
			
			ImageView detail = (ImageView)filterView.findViewById(R.id.filter_details);
			TextView filterName = (TextView)filterView.findViewById(R.id.filter_name);
			filterName.setText(filter.getName());
			
			TextView filterCounter = (TextView)filterView.findViewById(R.id.filter_counter);
			// Example: a count of 5 is shown as "( 5 )".
			String strCounter = "( "+Integer.valueOf(filter.getCounter()).toString()+" )";
			filterCounter.setText(strCounter);
			
			// The name's max width is the list's inner width minus the detail icon and the counter
			// text. Example: width 480, padding 10+10, icon 40, counter 60 gives 360.
			int maxWidth = m_list.getWidth() - m_list.getPaddingLeft() - m_list.getPaddingRight();
			int detailWidth = detail.getDrawable().getIntrinsicWidth(); 
			maxWidth = maxWidth - detailWidth;
			int counterWidth = TeampelTaskUtility.GetTextViewWidth(filterCounter, strCounter);
			maxWidth = maxWidth - counterWidth;
			
			filterName.setMaxWidth(maxWidth);
			
			return filterView;
		}
	}
	private class FilterItemClickListener extends OnOneItemClickListenter 
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
			TeampelTaskFilter filter = m_filtersVisible.get(position);
			// A non-tag filter in all-folder mode opens the folder view at its root (null folder).
			// Every other filter opens a task list for that filter.
			if (!filter.isTag() && filter.getFilterType() == TeampelTask.FILTER_ALL_FOLDER_MODE) {
				startFakeActivity(new TaskFolderViewActivity(m_prj, null));
			}
			else {
				startFakeActivity(new TaskListViewActivity(m_prj, filter));
			}
		}
	};	
	
	/**
	 * Finds the slot whose handle equals op, zeroes it, and stores the count on the filter at the
	 * same index. An op that matches no slot changes nothing.
	 */
	public void loadTaskCountResult(long op, int prjID, int tagID, int result, int tasksCount) {
		Utility.OutputDebug("TaskFilters", "loadTaskCountResult, tagID="+tagID+",count="+tasksCount);
		for(int i=0;i< Array.getLength(m_loadCounterHandlers);++i) {
			if (op == Array.getLong(m_loadCounterHandlers, i)) {
				Array.set(m_loadCounterHandlers, i, 0);
				m_filters.get(i).setCounter(tasksCount);
				CheckLoadTaskCountFinish();
				break;
			}
		}
	}
	/**
	 * Handles filter-based counts the same way as the tag overload above.
	 */
	public void loadTaskCountResult(long op, int prjID, String filterID, int result, int tasksCount) {
		Utility.OutputDebug("TaskFilters", "loadTaskCountResult, filterid="+filterID+",count="+tasksCount);
		for(int i=0;i< Array.getLength(m_loadCounterHandlers);++i) {
			if (op == Array.getLong(m_loadCounterHandlers, i)) {
				Array.set(m_loadCounterHandlers, i, 0);
				m_filters.get(i).setCounter(tasksCount);
				CheckLoadTaskCountFinish();
				break;
			}
		}
	}
	/**
	 * Acts only once every slot is zero. It then keeps every non-tag filter, the favourite tag,
	 * and any tag whose counter is above 0, in m_filters order. Example: a tag with 0 tasks is
	 * hidden unless it is the favourite tag.
	 */
	public void CheckLoadTaskCountFinish() {
		boolean shouldUpdate = true;
		for(int i=0;i< Array.getLength(m_loadCounterHandlers);++i) {
			long handler = Array.getLong(m_loadCounterHandlers, i);
			if (handler != 0) { //not finished
				shouldUpdate = false;
				break;
			}
		}
		if (shouldUpdate) {
			Utility.OutputDebug("TaskFilters", "loadTaskCountResult, finish for all filters");
			m_filtersVisible.clear();
			for (int i=0;i<m_filters.size();++i) {
				TeampelTaskFilter filter = m_filters.get(i);
				if (!filter.isTag() ||
					(filter.isTag() && 
					(filter.getTagID() == TeampelTask.FAV_TAG_TAGID || filter.getCounter() > 0))) {
					m_filtersVisible.add(m_filters.get(i));
				}
			}
			((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
		}
	}
	/**
	 * Cancels any earlier round, then issues one request per filter. Non-tag filters are counted
	 * by filter ID and tags by tag ID. With no filters the array is empty and no request is
	 * issued.
	 */
	private void LoadFilterCounters() {
		CancelUnFinishedLoadCounters();
		m_loadCounterHandlers = (long[])Array.newInstance(long.class, m_filters.size());
		for(int i=0;i< Array.getLength(m_loadCounterHandlers);++i) {
			TeampelTaskFilter filter = m_filters.get(i);
			if (!filter.isTag()) {
				long handler = TeampelTaskBridge.runTaskLoadTasksCountByFilter(m_prj.getProjectID(), filter.getFilterID(), this);
				Array.set(m_loadCounterHandlers, i, handler);
			}
			else {
				long handler = TeampelTaskBridge.runTaskLoadTasksCountByTag(m_prj.getProjectID(), filter.getTagID(), this);
				Array.set(m_loadCounterHandlers, i, handler);
			}
		}
	}
	/**
	 * Cancels only slots that are still non-zero, then drops the array so that a later call does
	 * not cancel them again.
	 */
	private void CancelUnFinishedLoadCounters() {
		if (m_loadCounterHandlers != null) {
			for(int i=0;i< Array.getLength(m_loadCounterHandlers);++i) {
				long handler = Array.getLong(m_loadCounterHandlers, i);
				if (handler != 0) { //not finished
					TeampelTaskBridge.CancelLoadResultNotify(handler);
				}
			}
			m_loadCounterHandlers = null;
		}
	}
	/**
	 * Checks run in order: when offline an alert is shown, and when the name is null, empty or all
	 * whitespace another alert is shown. Otherwise the name is set, folder creation starts, and a
	 * progress dialog is shown until onOperationResult.
	 */
	@Override
	public void onTaskFolderNameSet(TeampelTaskFolder folder, String name) {
		if (!TeampelTaskBridge.isOnline()) {
			m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
			m_alert.showDialog();
		}
		else if (name == null || name.isEmpty() || TeampelTaskBridge.isStringAllWhiteSpace(name)) {
			m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_folder_name_cant_be_empty, GDialogIds.DIALOG_ID_TASK_ALERT);
			m_alert.showDialog();
		}
		else {
			folder.setName(name);
			m_operationHandler = TeampelTaskBridge.runTaskCreateFolder(m_prj.getProjectID(), folder.ToParams(), null, this);
			m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_create_folder, GDialogIds.DIALOG_ID_TASK_PROCESSING);
			m_process.show();
		}
	}
	/**
	 * Always closes the progress dialog. An error alert is shown only when result is non-zero and
	 * needShowErrorString accepts it.
	 */
	public void onOperationResult(long op, int type, int result, long dataStamp) {
		m_operationHandler = 0;
		if (m_process != null) {
			m_process.dismiss();
			m_process = null;
		}
		if (result != 0) {
			if (TeampelTaskUtility.needShowErrorString(result)) {
				m_alert = new TeampelAlertDialog(getRealActivity(), TeampelTaskUtility.getErrorString(getView().getResources(), result), GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
				m_alert.showDialog();
			}
		}
	}
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		return false;
	}
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch(id) {
		case GDialogIds.DIALOG_ID_TASK_PROCESSING: 
			if (m_process != null)
				dlg = m_process.onCreateDialog(id, args);
			break;
		case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
		case GDialogIds.DIALOG_ID_TASK_ALERT:
		case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
		case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
			if (m_alert != null)
				dlg = m_alert.onCreateDialog(id, args);
			break;
		case GDialogIds.DIALOG_ID_TASK_REMINDER:
		case GDialogIds.DIALOG_ID_TASK_OPEN_OPTION:
		case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
		case GDialogIds.DIALOG_ID_TASK_FOLDER_NAME: 
			if (m_dlg != null)
				dlg = m_dlg.GetDialog(getView().getContext());
			break;
		default: break;
		}
		return dlg;
	}
	
}
