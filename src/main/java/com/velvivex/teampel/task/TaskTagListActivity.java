/*
 * Lets the user tick tags on a cloned copy of a task and save the changed set through
 * TeampelTaskBridge. The constructor rebuilds the clone's tag list from the original, keeping tag
 * 1 and any tag that still exists. Each resume reloads all tags; onFilterData fills and sorts the
 * list the adapter draws from. Taps toggle selection under a count cap. Save returns at once if
 * nothing changed, refuses while offline, and otherwise starts an async update and shows progress.
 * On a successful result the tag string is copied back onto the original task before going back.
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

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TaskTagListActivity extends TeampelFakeActivity implements TeampelTaskBridge.ILoadFilterHandler, TeampelTaskBridge.IOperationResultHandler {

	/**
	 * Cap on tags per task; when the favorite tag is selected, it is not counted (see the click
	 * listener).
	 */
	public static final int MAX_TAG_COUNT_OF_ONE_TASK = 5;
	
	private TeampelTask m_task = null;
	/**
	 * Caller's task object; it is only written to after a successful save.
	 */
	private TeampelTask m_taskOriginal = null;
	/**
	 * Tag IDs currently ticked; the click listener and IsTagSelected read and change it.
	 */
	private ArrayList<Integer> m_selectedTags = null;
	private ArrayList<TeampelTaskFilter> m_allTags = null;
	/**
	 * Computed once in the constructor and not updated when taps toggle tags.
	 */
	private boolean m_hasFav = false;
	
	private ListView m_list = null;
	private TeampelProgressDialog m_process = null;        // progress dialog 
	private TeampelAlertDialog    m_alert   = null;  
	/**
	 * Handle of the running update; set when a save starts and reset to 0 when its result arrives.
	 */
	private long                  m_operationHandler = 0;
	
	public TaskTagListActivity(TeampelTask task) {
		m_taskOriginal = task;
		m_task = task.Clone();
		
		m_selectedTags = m_task.getTaskTags();		
		m_allTags = new ArrayList<TeampelTaskFilter>();
		
		// The loop below reads the original task's tags, because this list, taken from the clone,
		// has just been emptied.
		m_selectedTags.clear();		
		for (int i = 0; i < task.getTaskTags().size(); i++) {
			int tagID = task.getTaskTags().get(i);
			// make sure to remove deleted tags
			if (tagID == 1 || TeampelTaskBridge.IsTagExist(tagID))
				m_selectedTags.add(tagID);
		}
		
		m_hasFav = TeampelTaskUtility.HasTagFav(m_selectedTags);
	}

	/** Called when the activity is first created. */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                 // 调用基类的方法初始化窗口
        setContentView(R.layout.activity_task_tag_list);
        
        m_list = (ListView)findViewById(R.id.tags_list);		
		m_list.setOnItemClickListener(new TagListItemClickListener());		
		m_list.setAdapter(new TagListAdapter());
		
		enableTitleBar();
		setTitleId(R.string.task_tag_list_title);
		showBackButton();
		showSaveButton();
    }

    @Override
    public void onResume() {
		super.onResume(); 
		// Tags are reloaded on every resume so the list reflects tags added or deleted elsewhere.
		GetAllFilters();
    }
	
    @Override
	public void onPause() {
		super.onPause();
		// Dialogs are closed and their references dropped on pause so no stale wrapper serves a
		// later onCreateDialog.
		if (m_process != null) {
			m_process.dismiss();
			m_process = null;
		}
		
		if (m_alert != null) {
        	m_alert.dismissDialog();
        	m_alert = null;
        }		
    }
    
    @Override
	public void onOperationResult(long op, int type, int result, long stamp) {
		m_operationHandler = 0;
		
		if (m_process != null) {
			m_process.dismiss();
			m_process = null;
		}
		
		// Only a nonzero result that needShowErrorString accepts shows an error. Zero, and any
		// nonzero result it rejects, take the success branch.
		if (result != 0 && TeampelTaskUtility.needShowErrorString(result)) {
			m_alert = new TeampelAlertDialog(this.getRealActivity(), 
											TeampelTaskUtility.getErrorString(getView().getResources(),	result), 
											GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
			m_alert.showDialog();
		}
		else {
			// Copies the saved tags onto the caller's task, then leaves the screen.
			m_taskOriginal.SetTagsStr(m_task.GetTagsStr());
			onBackClicked();
		}
	}
    
    @Override
    public void onSaveClicked() {
    	// Runs before the equality check and before ToParams builds the update request.
    	m_task.CombineTags();
    	if (m_task.equalTags(m_taskOriginal)) {
    		onBackClicked();
    	}
    	else if (!TeampelTaskBridge.isOnline()) {
    		m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_cant_do_operation_when_offline, GDialogIds.DIALOG_ID_TASK_ALERT);
            m_alert.showDialog();
    	}
    	else {
    		m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskTags(m_task.ToParams(), this);
    		// The progress dialog is created with DIALOG_ID_TASK_PROCESSING so onCreateDialog can
    		// route that id to it.
    		m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_tasktags, GDialogIds.DIALOG_ID_TASK_PROCESSING);
            m_process.show();
    	}
    }
    
    @Override
    public void onFilterData(long op, int prjID, int result, Object[] filters) {	
    	// Cleared even when filters is null, which leaves the list empty.
    	m_allTags.clear();
    	if (filters != null) {
    		for (int i = 0; i < Array.getLength(filters); i++) {
    			TeampelTaskFilter filter = (TeampelTaskFilter)Array.get(filters, i);
    			// Names are refreshed with the list's context before the tag is stored and sorted.
    			filter.updateName(m_list.getContext());
    			m_allTags.add(filter);
    		}
    		TeampelTaskUtility.SortTags(m_allTags);
    	}
    }   
	 
	public void GetAllFilters() {    		
		TeampelTaskBridge.loadTags(this);
		((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();		
	}	
	
	public boolean IsTagSelected(int tagID) {
		// Boxed comparison by value, so any Integer with the same ID matches.
		return m_selectedTags.indexOf(tagID) != -1;
	}
	
	private class TagListItemClickListener extends OnOneItemClickListenter    
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) 
		{			
			int tagID = m_allTags.get(position).getTagID();
			if (IsTagSelected(tagID)) {
				// Integer.valueOf makes this call remove(Object) by value; passing a bare int
				// would remove by index instead.
				m_selectedTags.remove(Integer.valueOf(tagID));
			}
			else {
				// Example: the favorite is selected along with 5 other tags, so size is 6 and
				// curCount is 5; adding a new tag is refused with an alert.
				int curCount = m_hasFav ? m_selectedTags.size() - 1 : m_selectedTags.size();
				if (curCount >= MAX_TAG_COUNT_OF_ONE_TASK) {
					m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_pm_too_many_tags_for_task, GDialogIds.DIALOG_ID_TASK_ALERT);
			        m_alert.showDialog();
				}
				else {
					m_selectedTags.add(tagID);
				}
			}
			((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();			
		}				
	}
	 
	private class TagListAdapter extends BaseAdapter
	{
		//getCount是ListView的方法，目的是为了获取数量
		public int getCount() {
			return m_allTags.size();
		}
 
		//getItem是ListView的方法，目的是为了获取Item对应的内容，您也可以直接返回null
		public Object getItem(int position) {
			return m_allTags.get(position);
		}
 
		//getItemId是ListView的方法，目的是为了获取ItemId，您也可以直接返回position
		public long getItemId(int position) {
			return position;
		}
 
		//getView是ListView的方法，目的是为了获取每一个Item的View
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflate = (LayoutInflater)(m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
 
			View tagView = convertView;
			
			//如果convertView（可以理解为缓冲View）为空，我们可以直接用布局配置，这时用inflate.inflate(R.layout.menu_list,null);
			//如果convertView不为空，直接对传入的convertView进行操作
			if (tagView == null)
			{
				// Inflated without a parent; recycled views skip this step and are only rebound
				// below.
				tagView = inflate.inflate(R.layout.task_tag_item,null);
			}
			
			TeampelTaskFilter filter = m_allTags.get(position);
			ImageView selected = (ImageView) tagView.findViewById(R.id.tag_item_selected);
			TeampelColorView color = (TeampelColorView) tagView.findViewById(R.id.tag_item_color);
			TextView name = (TextView) tagView.findViewById(R.id.tag_item_name); 

			name.setText(filter.getName());
			color.SetColor(filter.getTagR(), filter.getTagG(), filter.getTagB());
			
			// The tick icon mirrors m_selectedTags; taps change that list and redraw, so views
			// hold no state of their own.
			if (IsTagSelected(filter.getTagID())) {
				selected.setImageResource(R.drawable.task_multi_selected);
			}
			else {
				selected.setImageResource(R.drawable.task_multi_unselected);
			}
			
			return  tagView;
		}
	}
	
    @Override 
    public Dialog onCreateDialog(int id, Bundle args) {
            Dialog dlg = null;
            Context context = getView().getContext();
            // Both the progress and the alert wrappers are created before their dialog is shown,
            // so each id is routed to whichever wrapper is current; if that wrapper is null, null
            // is returned.
            switch (id) {
                case GDialogIds.DIALOG_ID_TASK_PROCESSING:
                	if (m_process != null) {
                		dlg = m_process.onCreateDialog(id, args);
                	}
                	break;
                case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
                case GDialogIds.DIALOG_ID_TASK_ALERT:
                case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
                case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
                	if (m_alert != null) {
                		dlg = m_alert.onCreateDialog(id, args);
                	}
                	break;                

                default:    
                    break;                                    
            }
            
            return dlg;           
    }
     
    @Override 
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args){
            // Returns false; no dialog is prepared again before being shown.
            return false;
    }    
    
  }
