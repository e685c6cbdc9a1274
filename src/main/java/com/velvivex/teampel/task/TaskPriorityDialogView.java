/*
 * Lets the user pick a task priority from a single-choice list built from a string-array resource,
 * in a dialog that cannot be cancelled. The task's priority is the index of the preselected row.
 * Row clicks change only the pending m_curPriority, and pressing OK reports it to the listener.
 * Dismissal calls the inherited DismissDialog.
 */
package com.velvivex.teampel.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TaskPriorityDialogView extends TaskDialogView
{
    public interface onTaskPriorityChangeListener
    {
        /** onPriorityChanged when priority changed.
         *  @param task the task that related to the priority.
         *  @param pri new priority value.
         **/
        public void onPriorityChanged(TeampelTask task, int pri);
    };

    private onTaskPriorityChangeListener m_listener;
    private TeampelTask m_task;
    /**
     * Index into task_priority_array; because it is a field, a dialog rebuilt by GetDialog
     * preselects the last choice rather than the task's stored value.
     */
    private int m_curPriority;

    public TaskPriorityDialogView(TeampelFakeActivity activity, TeampelTask task, onTaskPriorityChangeListener listener)
    {
        super(activity, GDialogIds.DIALOG_ID_TASK_PRIORITY);
        m_task = task;
        m_listener = listener;
        m_curPriority = m_task.GetPriority();
    }
    
    public Dialog GetDialog(Context context)
    {
        Dialog dlg = new AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.task_priority_dialog_title)
                .setSingleChoiceItems(context.getResources().getStringArray(R.array.task_priority_array), m_curPriority, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only records the choice; nothing is reported until OK, so picking a row
                        // and leaving does not change the task.
                        m_curPriority = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Cancel closes the dialog, which also triggers DismissDialog, before the
                        // listener is told the new priority.
                        dialog.cancel();
                        if (m_listener != null)
                        m_listener.onPriorityChanged(m_task, m_curPriority);
                    }
                })
                .create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                DismissDialog();
            }
        });
        return dlg;        
    }
}
