/*
 * Shows a task dialog in one of two forms, picked by whether a message resource was given: a list
 * of string options with a Cancel row added at the end, or a message with a positive and a
 * negative button. In both forms the listener gets back the stored object and an int resource ID:
 * the clicked option's string ID, or the clicked button's label ID. Any dismissal calls the
 * inherited DismissDialog, whichever way the dialog closed.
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

import java.util.ArrayList;

public class TaskMoreOptionDialogView extends TaskDialogView
{
    public interface onTaskMoreOptionListener
    {
        /** onTaskWithMoreOption when an option or button is clicked.
         *  @param object the object passed to the dialog.
         *  @param item option item.
         **/
        public void onTaskWithMoreOption(Object object, int item);
    };

    private onTaskMoreOptionListener m_listener;
    private Object m_object;
    /**
     * Display labels for the list rows: one per entry of optionRes, plus a final Cancel label, so
     * in list mode its length is always optionRes.length + 1; null in message mode.
     */
    private String[] options;
    private int[] optionRes;
    private int titleRes;
    private int msgRes;
    /**
     * Button label resource IDs, which are also the values reported to the listener, so a caller
     * can tell the two buttons apart only when they differ.
     */
    private int mPosBtnID;
    private int mNegBtnID;

    /**
     * List-mode constructor: each Integer in option is resolved with getString, so each must be a
     * string resource ID. For example, two IDs give optionRes of length 2 and options of length 3,
     * with Cancel at index 2.
     */
    public TaskMoreOptionDialogView(TeampelFakeActivity activity, Object obj, onTaskMoreOptionListener listener, int title, ArrayList<Integer> option, int dialog)
    {
        super(activity, dialog);
        m_object = obj;
        m_listener = listener;
        titleRes = title;
        optionRes = new int[option.size()];
        options = new String[option.size() + 1];
        for (int i = 0; i < option.size(); i++)
        {
            optionRes[i] = option.get(i);
            options[i] = activity.getResources().getString(option.get(i));
        }
        options[option.size()] = activity.getResources().getString(R.string.task_option_cancel);

        // A zero msgRes is what later makes GetDialog build the list form.
        msgRes = 0;
        mPosBtnID = 0;
        mNegBtnID = 0;
    }

    /**
     * Message-mode constructor; msgId must be nonzero, because GetDialog treats msgRes 0 as list
     * mode and would then read the null options and optionRes.
     */
    public TaskMoreOptionDialogView(TeampelFakeActivity activity, Object obj, onTaskMoreOptionListener listener, int msgId, int posId, int negId, int dialog)
    {
        super(activity, dialog);
        m_object = obj;
        m_listener = listener;
        titleRes = 0;
        optionRes = null;
        options = null;
        msgRes = msgId;
        mPosBtnID = posId;
        mNegBtnID = negId;
    }
    
    public Dialog GetDialog(Context context)
    {
        AlertDialog.Builder bd = new AlertDialog.Builder(context);
        bd.setCancelable(true);
        if (msgRes == 0)
        {
            if (titleRes != 0)
                bd.setTitle(titleRes);
            
            // Row positions line up with options, so index which maps straight onto optionRes for
            // every row except the last.
            bd.setAdapter(new OptionListAdapter(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The last row is the added Cancel entry, which has no matching optionRes
                    // slot, so it only cancels. With three rows, which == 2 cancels and which == 1
                    // reports optionRes[1].
                    if (which == options.length - 1)
                    {
                        dialog.cancel();
                    }
                    else
                    {
                        m_listener.onTaskWithMoreOption(m_object, optionRes[which]);
                    }
                }
            });
        }
        if (msgRes != 0)
        {
            bd.setMessage(msgRes);
            bd.setPositiveButton(mPosBtnID, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Cancelling first closes the dialog, which fires the dismiss listener and
                    // DismissDialog, and only then is the listener told which button was pressed.
                    dialogInterface.cancel();
                    m_listener.onTaskWithMoreOption(m_object, mPosBtnID);
                }
            });
            bd.setNegativeButton(mNegBtnID, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                    m_listener.onTaskWithMoreOption(m_object, mNegBtnID);
                }
            });
        }
        Dialog dlg = bd.create();
        // Set on the built dialog rather than the builder, so the base class is notified on every
        // close, whether from a row click, a button, Cancel or the back key.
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
         * Inflates a fresh task_option_item row on each call and labels it from options by
         * position, so the Cancel label shows as the last row.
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
