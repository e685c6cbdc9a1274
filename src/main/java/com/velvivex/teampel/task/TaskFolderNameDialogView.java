/*
 * Asks for a folder name in a dialog prefilled with the folder's current name, with the cursor at
 * its end. OK hides the keyboard, closes the dialog, and passes the folder and the raw text to the
 * listener, which does any validation. Cancel only closes. The dialog is built when the host shows
 * DIALOG_ID_TASK_FOLDER_NAME. Dismissing it calls DismissDialog, so the next show builds it anew.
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

public class TaskFolderNameDialogView extends TaskDialogView {

	private EditText	m_edit;
	private TeampelTaskFolder m_folder;
	private TaskFolderNameChangeListener			m_listener;
	public interface TaskFolderNameChangeListener {
		public void onTaskFolderNameSet(TeampelTaskFolder folder, String name);
	}
	public TaskFolderNameDialogView(TeampelFakeActivity activity, TeampelTaskFolder folder, TaskFolderNameChangeListener lt) {
		super(activity, GDialogIds.DIALOG_ID_TASK_FOLDER_NAME);
		m_folder = folder;
		m_listener = lt;
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog GetDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the back key does not close it and only the two buttons do.
		builder.setCancelable(false);
		builder.setTitle(R.string.task_folder_name_dialog_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
					HideSoftInput();
				   	dialog.cancel();
				   	// With a null listener, OK just closes the dialog and the name is dropped.
				   	if (m_listener != null)
				   		m_listener.onTaskFolderNameSet(m_folder, m_edit.getText().toString());
			   }
			});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			   public void onClick(DialogInterface dialog, int which) {
					HideSoftInput();
			   		dialog.cancel();
			   }
			});

		LayoutInflater  layoutInflater
		 = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.task_folder_name, null);
		m_edit = (EditText)view.findViewById(R.id.task_folder_name_input);
		m_edit.addTextChangedListener(new ContainsEmojiTextWatcher(m_edit));
		m_edit.setText(m_folder.getName());
		// Places the cursor after the existing name. This reads getName() and relies on it
		// returning a string.
		m_edit.setSelection(m_folder.getName().length());
		
		builder.setView(view);
		m_dialog = builder.create();
		// Focus and keyboard are requested once the dialog is shown, when m_dialog is already set
		// as ShowSoftInput needs.
		m_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				m_edit.requestFocus();
				ShowSoftInput(m_edit);
			}
		});
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				DismissDialog();
			}
		});
		return m_dialog;
	}

	@Override
	public void OnInitialShow() {
	}
}
