/*
 * Variant of the main activity that handles a pending task reminder in place of the normal
 * navigation or online transition, and closes itself on any key release. Both navigate and
 * toOnline ask TaskReminder first and fall back to the parent's behavior only when no reminder
 * event is pending.
 */
package com.velvivex.teampel;

import android.os.Bundle;
import android.view.KeyEvent;

import com.velvivex.teampel.login.LoginFakeActivity;
import com.velvivex.teampel.task.TaskReminder;

public class TaskReminderMainActivity extends MainActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Logs the launch extras before the parent's onCreate runs.
		TaskReminder.DumpIntent(getIntent().getExtras());
		
		Utility.OutputDebug("TaskReminderMainActivity.onCreate enter, activity=" + this.toString());
		super.onCreate(savedInstanceState);
		Utility.OutputDebug("TaskReminderMainActivity.onCreate leave, activity=" + this.toString());
	}
	
	/**
	 * The body is empty, so calling this registers nothing for push.
	 */
	public void registerForPushNotification()
	{
	}
	
	@Override
	public void navigate()
	{
		Utility.OutputDebug("TaskReminderMainActivity.navigate enter, activity=" + this.toString());
		
		// Navigation needs both an online login and a pending event; otherwise the parent's
		// navigation runs.
		if(LoginFakeActivity.isOnline() && TaskReminder.GetInstance().HasPendingReminderEvent())
		{
			TaskReminder.GetInstance().ProcessPendingReminderEvent();
		}
		else
		{
			Utility.OutputDebug("TaskReminderMainActivity.navigate, not have pending reminder event");
			super.navigate();
		}
		
		Utility.OutputDebug("TaskReminderMainActivity.navigate leave, activity=" + this.toString());
	}
	
	@Override
	public void toOnline()
	{
		// No online check here, because this runs as the app goes online.
		if(TaskReminder.GetInstance().HasPendingReminderEvent())
		{
			TaskReminder.GetInstance().ProcessPendingReminderEvent();
		}
		else
		{
			Utility.OutputDebug("TaskReminderMainActivity.toOnline, not have pending reminder event");
			super.toOnline();
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Utility.OutputDebug("TaskReminderMainActivity onKeyUp, keyCode=" + keyCode);
		
		super.onKeyUp(keyCode,  event);
		
		// Any key release closes this activity after the parent has handled it, and returning true
		// consumes the event.
		finish();
		
		return true;
	}
}
