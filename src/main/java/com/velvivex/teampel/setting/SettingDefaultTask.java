/*
 * Shows the default-task settings as a two-row list: the default reminder, which opens a reminder
 * picker dialog, and a mail-reminder switch. The reminder is stored in SettingWrapper as a pair of
 * ints and converted to and from a single list index through TeampelTask. That index picks the
 * label from the task_reminders_array resource. The screen is itself the dialog's change listener:
 * when a new index arrives it stores the pair, may clear the mail flag, and rebuilds the list so
 * both rows show current values.
 */
package com.velvivex.teampel.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.task.TaskReminderDialogView;
import com.velvivex.teampel.task.TeampelTask;

public class SettingDefaultTask extends TeampelFakeActivity implements
		TaskReminderDialogView.onTaskReminderChangeListener
{
	/**
	 * Row positions used by getView, isEnabled and the click switch; NUM_SETTING must equal their
	 * count.
	 */
	private static final int SETTING_DEFAULT_REMINDER = 0;
	private static final int SETTING_DEFAULT_REMINDER_BY_MAIL = 1;

	private static final int NUM_SETTING = 2;

	private ListView mListView;
	/**
	 * Created on each reminder row click and kept so onCreateDialog can hand out its Dialog and
	 * onDestroy can dismiss it.
	 */
	private TaskReminderDialogView mReminderDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_default_task);
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.setting_default_task);

		mListView = (ListView) findViewById(R.id.default_task_prop);
		mListView.setAdapter(new DefaultTaskAdapter());
		mListView
				.setOnItemClickListener(new SettingOnItemClickListener());
	}
	
	/**
	 * Rebuilds the rows on resume so values changed while the screen was hidden are shown again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();		
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismisses a reminder dialog that is still open when the screen goes away, then drops the
		// reference.
		if (mReminderDlg != null) 
		{
			mReminderDlg.DismissDialog();
			mReminderDlg = null;
		}
	}
	
	private class SettingOnItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int pos,
				long id)
		{
			switch (pos)
			{
			case SETTING_DEFAULT_REMINDER:
				{
					int reminder = SettingWrapper.GetDefaultReminder();
					int reminderEx = SettingWrapper.GetDefaultReminderEx();
					// The stored pair is turned into the picker's index so the dialog opens with
					// the current choice selected.
					int reminderIndex = TeampelTask.reminderValueToIndex(reminder, reminderEx);
					mReminderDlg = new TaskReminderDialogView(SettingDefaultTask.this, reminderIndex, SettingDefaultTask.this);
					mReminderDlg.ShowDialog();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onReminderChanged(TeampelTask task, int newReminderIndex) 
	{		
		// The index is split back into the two stored values, the reverse of the
		// reminderValueToIndex call used when the dialog opens.
		int reminder = TeampelTask.indexToReminderValue(newReminderIndex);
		int reminderEx = TeampelTask.indexToReminderBaseEnd(newReminderIndex);
		SettingWrapper.SetDefaultTaskReminder(reminder, reminderEx);
		// Choosing index 0 also sets the mail-reminder flag to 0.
		if (newReminderIndex == 0) {
			int result = 0;
			SettingWrapper.SetDefaultReminderByMail(result);
			result = SettingWrapper.GetDefaultReminderByMail();
			result += 3;
		}

		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) 
	{
		Dialog dialog = null;
		// Only the task reminder dialog id is served, and only once a reminder dialog object
		// exists; otherwise null is returned.
		if (id == GDialogIds.DIALOG_ID_TASK_REMINDER)
		{		
			if (mReminderDlg != null) 
			{
				dialog = mReminderDlg.GetDialog(getView().getContext());
			}
		}
		return dialog;
	}

	private class DefaultTaskAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return NUM_SETTING;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Only the reminder row is forced enabled; the mail row keeps BaseAdapter's default
			// and takes input through its switch.
			if (position == SETTING_DEFAULT_REMINDER)
			{
				return true;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout item = null;
			LayoutInflater li = getLayoutInflater();
			switch (position)
			{
			case SETTING_DEFAULT_REMINDER:
				{
					item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
					TextView title = (TextView) item.findViewById(R.id.setting_item_title);
					TextView detail = (TextView) item.findViewById(R.id.setting_item_value);
					title.setText(R.string.setting_default_task_reminder);
					int reminder = SettingWrapper.GetDefaultReminder();
					int reminderEx = SettingWrapper.GetDefaultReminderEx();
					// The index is used directly into task_reminders_array, so every index
					// reminderValueToIndex can return must fall within that array.
					int reminderIndex = TeampelTask.reminderValueToIndex(reminder, reminderEx);
					detail.setText(mListView.getResources()
							.getStringArray(R.array.task_reminders_array)[reminderIndex]);
				}
				break;
			case SETTING_DEFAULT_REMINDER_BY_MAIL:
				{
					item = (LinearLayout) li.inflate(R.layout.setting_listitem_checkbox, null, true);					
					TextView title = (TextView) item.findViewById(R.id.setting_item_title);
					title.setText(R.string.setting_default_task_reminderbymail);
					Switch check = (Switch) item.findViewById(R.id.setting_item_checkbox);
					// The flag is stored as an int: any non-zero value shows as checked, and the
					// listener writes back 1 or 0.
					check.setChecked(SettingWrapper.GetDefaultReminderByMail() != 0);
					// The switch is disabled while the stored default reminder is -1;
					// onReminderChanged rebuilds the list so this state follows a new choice.
					check.setEnabled(SettingWrapper.GetDefaultReminder() != -1);
					check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							int result = isChecked ? 1 : 0;
							SettingWrapper.SetDefaultReminderByMail(result);
						}
					});
				}
				break;
			default:
				break;
			}

			return item;
		}
	}


}
