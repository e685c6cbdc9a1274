/*
 * Shows a non-cancelable time picker for a task's start or end time. The constructor seeds a
 * Calendar from the task's time, which is stored in seconds. Setting a time replaces only the hour
 * and minute. The listener receives the new value in seconds, and the view then dismisses itself.
 */
package com.velvivex.teampel.task;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.TeampelFakeActivity;

import java.util.Calendar;

public class TaskTimeSelectDialogView extends TaskDialogView {

	public interface onTaskTimeChangeListener {
        public void onTimeChanged(TeampelTask task, TaskPropertyActivity.TaskListField field, long time);
    }
	
	private TeampelTask m_task = null;
	private TaskPropertyActivity.TaskListField m_field = null;
	private onTaskTimeChangeListener m_listener = null;
	private Calendar m_calendar = null;
	
	public TaskTimeSelectDialogView(TeampelFakeActivity activity, TeampelTask task, TaskPropertyActivity.TaskListField field, onTaskTimeChangeListener lt) {
		super(activity, GDialogIds.DIALOG_ID_TASK_TIME);
		m_task = task;
		m_field = field;
		m_listener = lt;		
		m_calendar = Calendar.getInstance();		
		// Only task_field_starttime picks the start time; any other field uses the end time. The
		// 1000L factor converts seconds to milliseconds in long arithmetic.
		m_calendar.setTimeInMillis(m_field == TaskPropertyActivity.TaskListField.task_field_starttime ? m_task.GetStartTime() * 1000L : m_task.GetEndTime() * 1000L);
	}
	
	@Override
	public Dialog GetDialog(Context context) {
        TimePickerDialog.OnTimeSetListener lt = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {      
                if (m_listener != null) {
                	// The date and seconds are kept. For example, picking 14:30 keeps the same day
                	// and only sets the hour and minute.
                	m_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                	m_calendar.set(Calendar.MINUTE, minute);
                	// Divided by 1000 to return seconds, matching how the constructor read the
                	// task's time.
                	m_listener.onTimeChanged(m_task, m_field, m_calendar.getTimeInMillis() / 1000);
                }
                // Runs whether or not a listener was given.
                DismissDialog();
            }
        };
        // The final false selects 12-hour display in the picker.
        Dialog dlg = new TimePickerDialog(context, lt, m_calendar.get(Calendar.HOUR_OF_DAY), m_calendar.get(Calendar.MINUTE), false);        
		dlg.setCancelable(false);				
		return dlg;
	}
}
