/*
 * Shows a date picker for a task's start or end time and reports the picked date back through a
 * listener as seconds. The constructor loads the current value into a Calendar, GetDialog seeds
 * the picker from it, and the date-set callback writes the new year, month and day into that same
 * Calendar, so the original time of day is kept.
 */
package com.velvivex.teampel.task;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.DatePicker;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.TeampelFakeActivity;

import java.util.Calendar;

public class TaskDateSelectDialogView extends TaskDialogView {
    
    public interface onTaskDateChangeListener
    {
        public  void onDateChanged(TeampelTask task, TaskPropertyActivity.TaskListField field, long time);
    }
    
    private TeampelTask m_task;
    private TaskPropertyActivity.TaskListField m_field;
    private Calendar m_calendar;
    private onTaskDateChangeListener m_listener;
    
    public TaskDateSelectDialogView(TeampelFakeActivity  activity, TeampelTask task, TaskPropertyActivity.TaskListField field, onTaskDateChangeListener listener) {
        super(activity, GDialogIds.DIALOG_ID_TASK_DATE);
        
        m_task = task;
        m_field = field;
        m_listener = listener;
        m_calendar = Calendar.getInstance(); 

        // Task times are kept in seconds, and scaling by 1000 gives Calendar milliseconds, e.g.
        // 1700000000 becomes 1700000000000. Any field other than task_field_starttime reads the
        // end time.
        m_calendar.setTimeInMillis(m_field == TaskPropertyActivity.TaskListField.task_field_starttime ?
                                   m_task.GetStartTime() * 1000L :
                                   m_task.GetEndTime() * 1000L);
    }
    
    @Override
    public Dialog GetDialog(Context context) {
        
        DatePickerDialog.OnDateSetListener lt = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (m_listener != null)
                {
                    // Clamp to the last day of 2037 so the time in seconds stays in range
                    if (year >= 2038)
                    {
                        year = 2037;
                        monthOfYear = 11;
                        dayOfMonth = 31;
                    }
                    m_calendar.set(Calendar.YEAR, year);
                    m_calendar.set(Calendar.MONTH, monthOfYear);
                    m_calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    
                    // Dividing by 1000 drops the milliseconds, so the value handed back is whole
                    // seconds, the same unit the constructor read.
                    m_listener.onDateChanged(m_task, m_field, m_calendar.getTimeInMillis() / 1000L);
                }
                // Runs outside the listener check, so a picked date closes the dialog even when
                // nobody is listening.
                DismissDialog();                
            }
        };
        

        DatePickerDialog dlg = new DatePickerDialog(
                context, 
                lt, 
                m_calendar.get(Calendar.YEAR),
                m_calendar.get(Calendar.MONTH),
                m_calendar.get(Calendar.DAY_OF_MONTH));
        
        // The back key and touches outside the dialog don't close it.
        dlg.setCancelable(false);

        return dlg;
    }

    

}
