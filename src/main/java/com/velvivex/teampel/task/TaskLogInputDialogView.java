/*
 * Shows a modal text prompt for writing a log entry on one task and reports the outcome to a
 * listener. GetDialog builds the dialog and keeps its EditText in m_edit. Each button hides the
 * keyboard and cancels the dialog, then passes the listener either the typed text or a cancel for
 * the same task. The dismiss handler then calls DismissDialog. OnInitialShow reads m_edit, so
 * GetDialog must run before it.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TaskLogInputDialogView extends TaskDialogView{
    private TeampelTask m_task;
    private TaskLogChangeListener m_listener;
    private EditText m_edit;
    
    public TaskLogInputDialogView(TeampelFakeActivity activity, TeampelTask task, TaskLogChangeListener lt)
    {
        super(activity, GDialogIds.DIALOG_ID_TASK_LOG_INPUT);
        
        m_task = task;
        
        m_listener = lt;
    }

    @SuppressLint("InflateParams") 
    @Override
    public Dialog GetDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // The back key cannot close the dialog, so the user leaves it through one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.task_loginput_dialog_title);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The keyboard is hidden before the window goes away, so it does not stay on
                // screen.
                HideSoftInput();
                dialog.cancel();
                // m_listener may be null, in which case the typed text is dropped.
                if(m_listener != null)
                    m_listener.onTaskLogSet(m_task, m_edit.getText().toString());
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HideSoftInput();
                dialog.cancel();
                if(m_listener != null)
                    m_listener.onTaskLogCancel(m_task);
            }
        });
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.task_log_input, null);
        
        m_edit = (EditText)view.findViewById(R.id.task_log_input);
        // The watcher is given the field itself, so it can act on the field's own text as it
        // changes.
        m_edit.addTextChangedListener(new ContainsEmojiTextWatcher(m_edit));
        
        builder.setView(view);
        
        m_dialog = builder.create();
        
        // Focus and the keyboard are requested once the dialog is shown, when its window exists.
        m_dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialog) {
                
                m_edit.requestFocus();
                ShowSoftInput(m_edit);
            }
        });
        
        // Cancelling from either button also ends in this dismiss callback, which hands cleanup to
        // DismissDialog.
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                DismissDialog();
            }
            
        });
        
        return m_dialog;
    }

    @Override
    public void OnInitialShow() {
        m_edit.requestFocus();
    }
    
    /**
     * Receives the result of the two buttons; both methods get the task passed to the constructor.
     */
    public interface TaskLogChangeListener {
        void onTaskLogSet(TeampelTask task, String content);
        void onTaskLogCancel(TeampelTask task);
    }
}
