/*
 * Shows a non-cancelable single-choice dialog of reminder options and reports a new choice to a
 * listener. The starting index comes either from a task or from a raw index. Tapping an item only
 * records it. Pressing OK calls the listener only if the final choice differs from the starting
 * index. However the dialog closes, its dismiss listener calls DismissDialog.
 */
package com.velvivex.teampel.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TaskReminderDialogView extends TaskDialogView {

	public interface onTaskReminderChangeListener {
        public void onReminderChanged(TeampelTask task, int reminderIdx);
    }
	
	private TeampelTask m_task = null;
	private onTaskReminderChangeListener m_listener = null;
	
	/**
	 * Starting index, kept so OK can tell whether the choice really changed.
	 */
	private int m_oriReminderIndex = -1;
	/**
	 * Index currently ticked in the list; it also seeds the initial check mark when the dialog is
	 * built.
	 */
	private int m_curReminderIndex = -1;
	
	public TaskReminderDialogView(TeampelFakeActivity activity, TeampelTask task, onTaskReminderChangeListener lt) {
		super(activity, GDialogIds.DIALOG_ID_TASK_REMINDER);
	
		m_task = task;
		m_listener = lt;
		
		m_oriReminderIndex = m_task.GetReminderIndex();
		m_curReminderIndex  = m_oriReminderIndex;
	}
	
	public TaskReminderDialogView(TeampelFakeActivity activity, int reminderIdx, onTaskReminderChangeListener lt) {
		super(activity, GDialogIds.DIALOG_ID_TASK_REMINDER);
		// With this constructor the listener later receives a null task and only the index
		// matters.
		m_task = null;
		m_listener = lt;
		
		m_oriReminderIndex = reminderIdx;
		m_curReminderIndex  = reminderIdx;
	}
	@Override
	public Dialog GetDialog(Context context) {	
		Dialog dlg = new AlertDialog.Builder(context)
              .setCancelable(false)
              .setTitle(R.string.task_reminder_dialog_title)
              .setSingleChoiceItems(context.getResources().getStringArray(R.array.task_reminders_array) , m_curReminderIndex, new DialogInterface.OnClickListener() {
            	  @Override
            	  public void onClick(DialogInterface dialog, int which) {
            		  m_curReminderIndex = which;
            	  }
              })
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {                      
                	  // Closing the dialog here also fires the dismiss listener set below, so
                	  // DismissDialog runs before the change is reported.
                	  dialog.cancel();	               	  
                	  // Example: start at 2, tap 3, then tap 2 again and press OK; the indexes
                	  // match and no callback fires.
                	  if (m_listener != null && m_curReminderIndex != m_oriReminderIndex) {
                		  m_listener.onReminderChanged(m_task, m_curReminderIndex);
                	  }
                  }
              })
              .create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
	            DismissDialog();
			}
		});
		return dlg;
	}
}
