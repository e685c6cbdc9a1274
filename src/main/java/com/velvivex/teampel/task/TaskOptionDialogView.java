/*
 * Shows a non-cancelable titled list of options loaded from a string-array resource for one task,
 * plus a Cancel button. A row click reports the task and the row's position in that array to the
 * listener. The Cancel button cancels the dialog. Dismissal by any path calls the inherited
 * DismissDialog.
 */
package com.velvivex.teampel.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TaskOptionDialogView extends TaskDialogView
{
    public interface onTaskOptionListener
    {
        /** onTaskWithOption when an option is clicked.
         *  @param task the task the dialog was opened for.
         *  @param item option item.
         **/
        public void onTaskWithOption(TeampelTask task, int item);
    };

    private onTaskOptionListener m_listener;
    private TeampelTask m_task;
    private String[] options;
    /**
     * Resource ID of a string array, not of a single string; the constructor expands it into
     * options.
     */
    private int optionRes;
    private int titleRes;

    public TaskOptionDialogView(TeampelFakeActivity activity, TeampelTask task, onTaskOptionListener listener, int dialog, int title, int option)
    {
        super(activity, dialog);
        m_task = task;
        m_listener = listener;
        titleRes = title;
        optionRes = option;
        // The array is read once, when the view is built, so later calls to GetDialog reuse the
        // same labels.
        options = m_activity.getResources().getStringArray(optionRes);
    }

    public Dialog GetDialog(Context context)
    {
        // setCancelable(false) stops the back key and outside touches from closing the dialog, so
        // the Cancel button is the user's explicit way out.
        Dialog dlg = new AlertDialog.Builder(context).setCancelable(false).setTitle(titleRes)
                .setAdapter(new OptionListAdapter(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Reports the raw row index, not a resource ID, so callers must interpret
                        // it against the order of the string array. For example, which 0 is the
                        // array's first entry.
                        m_listener.onTaskWithOption(m_task, which);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                })
                .create();
        // Runs however the dialog closes, so the base class always gets DismissDialog.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                DismissDialog();
            }
        });
        return dlg;
    }

    protected class OptionListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return options.length;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Builds a new task_option_item row on each call, and takes the row's text from options at
         * the same position the click listener later reports.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View optionItem = inflater.inflate(R.layout.task_option_item, null);
            TextView name = (TextView) optionItem.findViewById(R.id.taskoptionname);
            name.setText(options[position]);
            return optionItem;
        }
    }
}
