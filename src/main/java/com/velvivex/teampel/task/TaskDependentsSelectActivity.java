/*
 * Offers tasks that can be picked as a new dependent and appends the picked one to a list owned by
 * the caller. The constructor gathers the IDs of the task's current dependents plus the caller's
 * pending ones, asks the bridge for available tasks with those IDs and the task's parameters, and
 * sorts the result. A tap builds a dependent from the chosen task and returns at once, so each
 * visit adds at most one entry.
 */
package com.velvivex.teampel.task;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.project.ProjectData;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TaskDependentsSelectActivity extends TeampelFakeActivity {

    private ListView m_list;
    private ArrayList<TeampelTask> m_tasks;
    private ProjectData m_prj;
    private TeampelTask m_task;
    /**
     * Caller's list, kept by reference; the tap handler appends to it, so the caller sees the pick
     * after returning.
     */
    private ArrayList<TeampelTaskDependent> m_inputDependents;

    public TaskDependentsSelectActivity(ProjectData prj, TeampelTask task, ArrayList<TeampelTaskDependent> dependents ) {
        m_prj = prj;
        m_task = task;
        m_inputDependents = dependents;
        m_tasks = new ArrayList<TeampelTask> ();
        
        ArrayList<TeampelTaskDependent> curDependents = new ArrayList<TeampelTaskDependent>();
        curDependents.addAll(m_task.getTaskDependents());
        curDependents.addAll(m_inputDependents);

        // Sized to the combined list, e.g. 3 current and 1 pending give 4 IDs, with the current
        // ones first.
        int[] curDep = new int[curDependents.size()];
        int i = 0;
        for (; i < curDependents.size(); ++i)
        {
            curDep[i] = curDependents.get(i).GetDepID();
        }

        JniParameter params = m_task.ToParams();
        TeampelTask tasks[] = TeampelTaskBridge.GetAvailableDependentTasks(prj.getProjectID(), params, curDep);
        // A null result leaves m_tasks empty, so the list shows no rows.
        if (tasks != null)
        {
            for (i = 0; i < Array.getLength(tasks); ++i)
            {
                m_tasks.add(tasks[i]);
            }
        }        
        // Sorting happens once here; the positions used by the adapter and the tap handler refer
        // to this sorted order.
        TeampelTaskUtility.SortTasks(m_tasks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_dependents_select);

        enableTitleBar();
        setTitleId(R.string.task_dependents_select_activity_title);
        showBackButton();
        
        m_list = (ListView)findViewById(R.id.task_dependents_list);
        m_list.setAdapter(new DependentsListAdapter());
        m_list.setOnItemClickListener(new DependentItemClickListener());

    }

    private class DependentsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_tasks.size();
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

            TeampelTask task = m_tasks.get(pos);
            View filterView = convertView;
            if ( filterView == null )
            {
                filterView = inflate.inflate(R.layout.task_dependent_select_item, null);
            }

            TextView name = (TextView)filterView.findViewById(R.id.task_dependent_name);
            name.setText(task.GetName());

            return filterView;
        }
    }
    
    private class DependentItemClickListener extends OnOneItemClickListenter
    {
        public void onOneItemClick(AdapterView<?> parent, View view,int pos, long id)
        {
            TeampelTask task = m_tasks.get(pos);
            // Name and percent are copied from the chosen task; no type is set here, and the add
            // screen applies its chosen type on OK.
            TeampelTaskDependent dep = new TeampelTaskDependent(0, task.GetID());  
            dep.SetName(task.GetName());
            dep.setPercent(task.GetPercent());
            m_inputDependents.add(dep);
            
            // Returns right after one pick, so choosing more needs another visit through the add
            // button.
            TaskDependentsSelectActivity.this.onBackPressed();
        }
    }

}
