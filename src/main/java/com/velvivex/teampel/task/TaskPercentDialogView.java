/*
 * Lets the user set a task's completion percent with a SeekBar inside a non-cancelable dialog. The
 * starting value is read from the task when the view is built. Dragging the bar updates
 * m_curPercent and rewrites the title to show it. The listener receives the chosen percent only
 * when OK is pressed, and dismissal calls the inherited DismissDialog.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TaskPercentDialogView extends TaskDialogView
{
    public interface onTaskPercentChangeListener
    {
        /** onPercentChanged when percent changed.
         *  @param task the task that related to the percent.
         *  @param per new percent value.
         **/
        public void onPercentChanged(TeampelTask task, int per);
    };

    private onTaskPercentChangeListener m_listener;
    private TeampelTask m_task;
    /**
     * Kept in a field so the SeekBar callback can retitle the same dialog that GetDialog returned.
     */
    private Dialog m_dlg;
    /**
     * Pending value shown in the title and sent on OK; it starts as the task's percent and the
     * task itself is not changed here.
     */
    private int m_curPercent;

    public TaskPercentDialogView(TeampelFakeActivity activity, TeampelTask task, onTaskPercentChangeListener listener)
    {
        super(activity, GDialogIds.DIALOG_ID_TASK_PERCENT);
        m_task = task;
        m_listener = listener;
        m_curPercent = m_task.GetPercent();
    }

    public Dialog GetDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable and without a negative button, so the user can close it only with OK,
        // which always reports the current value.
        builder.setCancelable(false);
        builder.setTitle(makeTitle(context));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                if (m_listener != null)
                m_listener.onPercentChanged(m_task, m_curPercent);
            }
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.task_property_item_percent, null);
        builder.setView(view);
        SeekBar bar = (SeekBar)view.findViewById(R.id.task_cur_percent);
        // setProgress runs before the change listener is attached, so it cannot trigger
        // onProgressChanged while m_dlg is still null; m_dlg is assigned only after create below.
        bar.setProgress(m_task.GetPercent());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                m_curPercent = progress;
                // Rebuilds the title on each progress change, so dragging to 75 shows the title
                // text followed by " 75%".
                m_dlg.setTitle(makeTitle(m_dlg.getContext()));
            }
        });
        
        m_dlg = builder.create();
        m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                DismissDialog();
            }
        });
        return m_dlg;
    }

    @SuppressLint("DefaultLocale")
    public String makeTitle(Context context)
    {
        // %d formats the int and %% yields a literal percent sign, so 40 becomes " 40%" with a
        // leading space that separates it from the title text.
        String percentStr = String.format(" %d%%", m_curPercent);
        String title = context.getResources().getString(R.string.task_percent_dialog_title);
        return title + percentStr;
    }
}
