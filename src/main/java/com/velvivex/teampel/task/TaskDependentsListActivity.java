/*
 * Lists a task's dependents with their percent and type, and when editable lets the user delete,
 * modify or add them. The adapter reads the list returned by the task's getTaskDependents, the
 * same getter the add screen appends to, and onResume redraws from it after the add or modify
 * screens return. If the project's task map data is not ready, onCreate requests it and registers
 * for notifications, and onDestroy releases both; a matching notification then redraws the rows.
 */
package com.velvivex.teampel.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.project.ProjectData;

import java.util.ArrayList;

public class TaskDependentsListActivity extends TeampelFakeActivity implements TeampelTaskBridge.IDataNotifyHandler, TaskMoreOptionDialogView.onTaskMoreOptionListener {

    private ListView m_list;
    /**
     * Handle from registerDataNotify, needed to unregister in onDestroy; stays 0 when no request
     * was made.
     */
    private long m_notifyHandler = 0;
    /**
     * Records whether this screen requested map data, so onDestroy only releases a request it
     * made.
     */
    private boolean m_requestMapData = false;
    private boolean m_editable;
    private ArrayList<TeampelTaskDependent> m_dependents;
    private ProjectData m_prj;
    private TeampelTask m_task;
    private TaskDialogView m_dlg;
    
    public TaskDependentsListActivity(ProjectData prj, TeampelTask task, boolean editalbe) {
        m_prj = prj;
        m_task = task;
        m_editable = editalbe;
        m_dependents = task.getTaskDependents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_dependents);

        enableTitleBar();
        setTitleId(R.string.task_dependents_activity_title);
        showBackButton();
        
        m_list = (ListView)findViewById(R.id.task_dependents_list);
        m_list.setAdapter(new DependentsListAdapter());
  
        // Without edit rights the list is read only: no add button, no long-press or tap handlers.
        if ( m_editable )
        {
            showCustomButton(R.string.task_dependents_add_button);
            m_list.setLongClickable(true);
            m_list.setOnItemLongClickListener(new DependentItemLongClickListener());
            m_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            m_list.setOnItemClickListener(new DependentItemClickListener());
        }
        
        // Map data is requested only when not already ready; the tap handler relies on it to
        // decide whether a dependent can be opened.
        if( !TeampelTaskBridge.IsTaskMapDataReady(m_prj.getProjectID()) ) {
            m_requestMapData = true;
            TeampelTaskBridge.RequestTaskMapData(m_prj.getProjectID());
            m_notifyHandler = TeampelTaskBridge.registerDataNotify(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        BaseAdapter adapter = (BaseAdapter)(m_list.getAdapter());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( m_dlg != null )
        {
            m_dlg.DismissDialog();
            m_dlg = null;
        }
    }

    @Override
    public void onDestroy() {

        if( m_requestMapData ) {
            TeampelTaskBridge.UnRequestTaskMapData(m_prj.getProjectID());
            TeampelTaskBridge.unRegisterDataNotify(m_notifyHandler);
        }
        super.onDestroy();
    }

    @Override
    protected void onCustomClicked() {
        // Opens the add screen for the same task; entries it commits appear here through
        // onResume's refresh.
        TaskDependentsAddActivity activity = new TaskDependentsAddActivity(m_prj, m_task); 
        this.startFakeActivity(activity);
    }
    
    @Override
    public void onDataNotify(long op, int prjID, int notifyType, int itemID, boolean local,
            int user, long stamp, int fields) {
        if(prjID == m_prj.getProjectID() &&
           notifyType == 60) {
            BaseAdapter adapter = (BaseAdapter)(m_list.getAdapter());
            adapter.notifyDataSetChanged();
        }           
    }

    private class DependentsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_dependents.size();
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflate = (LayoutInflater)m_list.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TeampelTaskDependent dep = m_dependents.get(pos);
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            View filterView = convertView;
            if ( filterView == null )
            {
                filterView = inflate.inflate(R.layout.task_dependent_item, null);
            }

            TextView name = (TextView)filterView.findViewById(R.id.task_dependent_name);
            name.setText(dep.GetName(name.getResources(), m_prj.getProjectID()));

            TextView type = (TextView)filterView.findViewById(R.id.task_dependent_type);
            // The row text joins percent and type, e.g. percent 50 gives "50%    " followed by the
            // string from GetTypeStrID.
            String typeStr = Integer.valueOf(dep.getPercent()).toString();
            typeStr += "%    ";
            typeStr += m_list.getResources().getString(dep.GetTypeStrID());
            type.setText(typeStr);
            return filterView;
        }
    }
    
    private class DependentItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
        {
            ArrayList<Integer> options = new ArrayList<Integer>();
            options.add(R.string.task_option_delete_dependent);
            
            // The dependent goes to the dialog and returns as obj, which onTaskWithMoreOption
            // removes.
            TeampelTaskDependent dep = m_dependents.get(pos);
            m_dlg = new TaskMoreOptionDialogView(TaskDependentsListActivity.this, dep, TaskDependentsListActivity.this, 
                    0, options, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
            m_dlg.ShowDialog();
            return true;
        }
    }
    
    protected class DependentItemClickListener extends OnOneItemClickListenter
    {
        public void onOneItemClick(AdapterView<?> parent, View view,int pos, long id)
        {
            TeampelTaskDependent dep = m_dependents.get(pos);
            // When GetTaskMapData returns null for this dependent's ID the tap is ignored; only a
            // non-null result opens the modify screen.
            if (TeampelTaskBridge.GetTaskMapData(m_prj.getProjectID(), dep.GetDepID()) != null)
            {
                TaskDependentsModifyActivity activity = new TaskDependentsModifyActivity(m_prj, m_task, dep); 
                TaskDependentsListActivity.this.startFakeActivity(activity);
            }
        }
    }

    @Override
    public void onTaskWithMoreOption(Object obj, int optionID) {
        if ( optionID == R.string.task_option_delete_dependent){
            // Removes from m_dependents, the list taken from the task in the constructor, then
            // redraws.
            m_dependents.remove(obj);
            BaseAdapter adapter = (BaseAdapter)(m_list.getAdapter());
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle args){
        Dialog dlg = null;
        
        View v = (View)this.getView();
        Context    context = v.getContext();
        
        switch(id){
        case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
            if ( m_dlg != null )
            {
                dlg = m_dlg.GetDialog(context);
            }
            break;
        }
        return dlg;
    }
    
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        return false;
    }

}
