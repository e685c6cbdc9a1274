/*
 * Builds a pending list of new dependents for a task, with one type chosen by radio buttons, and
 * adds them to the task only when the custom OK button is pressed. The pending list is handed by
 * reference to TaskDependentsSelectActivity, which appends the chosen task to it, and onResume
 * then refreshes the list so the new row appears. A long press opens a one-option dialog whose
 * callback removes that entry from the pending list. Dialog objects are kept in m_dlg and m_alert
 * so onCreateDialog can build them by id, and onPause dismisses and clears both.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.project.ProjectData;

import java.util.ArrayList;

public class TaskDependentsAddActivity extends TeampelFakeActivity  implements TaskMoreOptionDialogView.onTaskMoreOptionListener {

    private ListView m_list;
    /**
     * Pending dependents not yet on the task; only onCustomClicked copies them onto it.
     */
    private ArrayList<TeampelTaskDependent> m_dependents;
    private ProjectData m_prj;
    private TeampelTask m_task;

    private TaskDialogView m_dlg;
    protected TeampelAlertDialog m_alert;
    /**
     * Type applied to every pending dependent on OK: 0 for the FS button, 1 for SS, 2 for FF, 3
     * for SF.
     */
    private int m_depType;
    
    private RadioButton m_btnFS;
    private RadioButton m_btnFF;
    private RadioButton m_btnSS;
    private RadioButton m_btnSF;
    
    public TaskDependentsAddActivity(ProjectData prj, TeampelTask task ) {
        m_prj = prj;
        m_task = task;
        m_depType = 0;
        m_dependents = new ArrayList<TeampelTaskDependent> ();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_dependent_add);

        enableTitleBar();
        setTitleId(R.string.task_dependents_add_activity_title);
        showBackButton();
        showCustomButton(R.string.task_dependents_add_ok);
        
        m_list = (ListView)findViewById(R.id.task_dependents_list);
        m_list.setAdapter(new DependentsListAdapter());
        m_list.setLongClickable(true);
        m_list.setOnItemLongClickListener(new DependentItemLongClickListener());
        m_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        ImageButton addBtn = (ImageButton)findViewById(R.id.task_dependent_add_btn);
        addBtn.setOnClickListener(new OnOneClickListener(){
            public void onOneClick(View view){
                onBeginSelectTask();
            }
        });
        
        m_btnFS = (RadioButton)findViewById(R.id.dependent_type_btn_fs);
        m_btnFS.setOnClickListener(new OnOneClickListener(){
            public void onOneClick(View view){
                UpdateDependentType(0);
            }
        });
        
        m_btnFF = (RadioButton)findViewById(R.id.dependent_type_btn_ff);
        m_btnFF.setOnClickListener(new OnOneClickListener(){
            public void onOneClick(View view){
                UpdateDependentType(2);
            }
        });
        
        m_btnSS = (RadioButton)findViewById(R.id.dependent_type_btn_ss);
        m_btnSS.setOnClickListener(new OnOneClickListener(){
            public void onOneClick(View view){
                UpdateDependentType(1);
            }
        });
        
        m_btnSF = (RadioButton)findViewById(R.id.dependent_type_btn_sf);
        m_btnSF.setOnClickListener(new OnOneClickListener(){
            public void onOneClick(View view){
                UpdateDependentType(3);
            }
        });
        
        // Syncs the radio buttons with the starting type 0, so only the FS button shows checked.
        UpdateDependentType(m_depType);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if ( m_dlg != null )
        {
            m_dlg.DismissDialog();
            m_dlg = null;
        }

        // Both dialogs are dismissed and forgotten on pause, so onCreateDialog can't rebuild one
        // from an object left over from before.
        if ( m_alert!= null )
        {
            m_alert.dismissDialog();
            m_alert = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return because the select screen appends to m_dependents while this one is
        // in the background.
        BaseAdapter adapter = (BaseAdapter)(m_list.getAdapter());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCustomClicked() {
        // Each pending entry gets the current type and is appended to the list from the task's
        // getTaskDependents; the pending list itself is left as is.
        for (int i = 0; i < m_dependents.size(); ++i){
            TeampelTaskDependent dep = m_dependents.get(i);
            dep.SetDepType(m_depType);
            m_task.getTaskDependents().add(dep);
        }
        super.onBackPressed();
    }
    
    protected void onBeginSelectTask(){
        int curDepCount = m_task.getTaskDependents().size();
        // Existing plus pending entries are capped: with 18 on the task and 2 pending the sum is
        // 20 and the alert shows, while a total of 19 still allows one more pick, so this screen
        // never takes the total past 20.
        if ((curDepCount + m_dependents.size()) >= 20)
        {
            m_alert = new TeampelAlertDialog(getRealActivity(), R.string.task_error_too_many_dependents, GDialogIds.DIALOG_ID_TASK_ALERT);
            m_alert.showDialog();
        }
        else
        {
            // The selector gets m_dependents itself, not a copy, so its pick lands directly in
            // this screen's pending list.
            TaskDependentsSelectActivity activity = new TaskDependentsSelectActivity(m_prj, m_task, m_dependents); 
            this.startFakeActivity(activity);
        }
    }
    
    /**
     * Stores the type and checks only the matching button, so the four buttons act as one
     * exclusive group.
     */
    public void UpdateDependentType(int type){
        
        m_depType = type;
        m_btnFS.setChecked(m_depType == 0);
        m_btnFF.setChecked(m_depType == 2);
        m_btnSS.setChecked(m_depType == 1);
        m_btnSF.setChecked(m_depType == 3);
    }

    private class DependentsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_dependents.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position, not the dependent; callers index m_dependents themselves.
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
            View filterView = null;
            if ( filterView == null )
            {
                filterView = inflate.inflate(R.layout.task_dependent_add_item, null);
            }

            TextView name = (TextView)filterView.findViewById(R.id.task_dependent_name);
            name.setText(dep.GetName(name.getResources(),  m_prj.getProjectID()));

            filterView.requestLayout();
            return filterView;
        }
    }
    
    private class DependentItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
        {
            ArrayList<Integer> options = new ArrayList<Integer>();
            options.add(R.string.task_option_delete_dependent);
            
            TeampelTaskDependent dep = m_dependents.get(pos);
            // The dependent itself is passed to the dialog and comes back as obj in
            // onTaskWithMoreOption, which removes it from the pending list.
            m_dlg = new TaskMoreOptionDialogView(TaskDependentsAddActivity.this, dep, TaskDependentsAddActivity.this, 
                    0, options, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
            m_dlg.ShowDialog();
            return true;
        }
    }

    @Override
    public void onTaskWithMoreOption(Object obj, int optionID) {
        if ( optionID == R.string.task_option_delete_dependent){
            // Removes by object from the pending list only; dependents already on the task are
            // untouched.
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
        
        // Each dialog id maps to the object that created it; an unknown id or a cleared field
        // yields null.
        switch(id){
        case GDialogIds.DIALOG_ID_TASK_ALERT:
            if ( m_alert != null ){
                dlg = m_alert.onCreateDialog(id, args);
            }
            break;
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
