/*
 * Turns reminder events from TeampelTaskBridge into system notifications and opens the task when
 * one is tapped. A single instance, created by GetInstance, registers for reminder notifications.
 * A fire event records a FiredReminder and posts a notification whose intent carries the task ID
 * string under taskReminderTag, while modify and delete events cancel the recorded notification.
 * When the app is started from such an intent, CheckReminderEvent parses the ID into
 * m_pendingTaskID. ProcessPendingReminderEvent then either flags the task already on screen or
 * loads it, and loadTaskByIDResult opens the property screen.
 */
package com.velvivex.teampel.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.ProcessActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;

import java.util.ArrayList;

public class TaskReminder implements TeampelTaskBridge.ILoadTaskByIDHandler, TeampelTaskBridge.IReminderNotifyHandler {
	/**
	 * Counter shared by all instances; the first ID handed out is 1.
	 */
	private static int notificationIDSeed = 0;
	
	public static int GenerateNotificationID()
	{
		notificationIDSeed++;
		return notificationIDSeed;
	}
	
	private final static String taskReminderTag = "com.velvivex.teampel.taskreminder";
	private final static int taskReminderEventModify = 2;
	private final static int taskReminderEventDelete = 3;
	private final static int taskReminderEventFire = 4;
	
	/**
	 * Copies the reminder task id extra from one bundle to another.
	 * @param original bundle to copy from
	 * @param dest bundle to copy to
	 */
	public static void CopyIntentExtraData(Bundle original, Bundle dest)
	{
		// Only the reminder extra is copied; other extras in original are not carried over.
		if(original == null || dest == null) return;
		
		String taskIDStr = original.getString(taskReminderTag);
		if(taskIDStr != null)
			dest.putString(taskReminderTag, taskIDStr);
	}
	
	public static void DumpIntent(Bundle bundle)
	{
		String taskIDStr = (bundle!=null)?bundle.getString(taskReminderTag):null;
		
		Utility.OutputDebug("taskreminder", "DumpIntent, taskIDStr=" + taskIDStr);
	}
	
	static public boolean HasReminderEvent(Bundle bundle)
	{
		String taskIDStr = (bundle!=null)?bundle.getString(taskReminderTag):null;
		
		return taskIDStr != null;
	}

	private TeampelTaskID m_pendingTaskID;
	private long m_loadTaskHandler;
	private long m_reminderNotifyHandler;
	public class FiredReminder
	{
		public TeampelTaskID taskID;
		public int notificationID;
	}
	/**
	 * Notifications that were posted and not yet cancelled or opened, used to find the
	 * notification ID for a task.
	 */
	private ArrayList<FiredReminder> m_reminders;

	/**
	 * Held between GetInstance and FreeInstance; after FreeInstance, the next GetInstance builds
	 * and registers a new instance.
	 */
	static private TaskReminder m_reminder = null;
	
	static public TaskReminder GetInstance()
	{
		if(m_reminder == null)
		{
			m_reminder = new TaskReminder();
			m_reminder.Init();
		}
		
		return m_reminder;
	}
	
	static public void FreeInstance()
	{
		if(m_reminder != null)
		{
			m_reminder.UnInit();
			m_reminder = null;
		}
	}
	
	public TaskReminder()
	{
		m_pendingTaskID = null;
		m_loadTaskHandler = 0;
		m_reminderNotifyHandler = 0;
		m_reminders = new ArrayList<FiredReminder>();
	}
	
	public void Init()
	{
		m_reminderNotifyHandler = TeampelTaskBridge.registerReminderNotify(this);
		Utility.OutputDebug("taskreminder", "init");
	}
	
	public void UnInit()
	{
		TeampelTaskBridge.unRegisterReminderNotify(m_reminderNotifyHandler);
		m_reminderNotifyHandler = 0;
		Utility.OutputDebug("taskreminder", "uninit");
	}
	
	public void CheckReminderEvent(Bundle bundle)
	{
		// Any earlier pending event is dropped first, so a bundle without the extra leaves nothing
		// pending.
		ClearPendingReminderEvent();
		
		String taskIDStr = (bundle!=null)?bundle.getString(taskReminderTag):null;
		if(taskIDStr == null || taskIDStr.length()==0)
		{
			Utility.OutputDebug("taskreminder","CheckReminderEvent, not find task id str");
			return;
		}
		
		m_pendingTaskID = new TeampelTaskID();
		
		if(m_pendingTaskID.parseTaskIDStr(taskIDStr))
		{
			Utility.OutputDebug("taskreminder", "CheckReminderEvent, success parse task id str="+taskIDStr);
			// The opened reminder is removed from m_reminders, so a later modify or delete event
			// for that task no longer cancels its notification ID.
			FiredReminder fr = GetFiredReminder(m_pendingTaskID);
			if(fr != null){
				m_reminders.remove(fr);
			}
		}
		else
		{
			Utility.OutputDebug("taskreminder", "CheckReminderEvent, fail parse task id str="+taskIDStr);
			m_pendingTaskID = null;
		}
	}
	
	public boolean HasPendingReminderEvent()
	{
		return m_pendingTaskID != null && m_pendingTaskID.IsValid();
	}
	
	public void ClearPendingReminderEvent()
	{
		m_pendingTaskID = null;
	}
	
	public void OnUserOnline()
	{
		// With no pending event, every notification the app has posted is cancelled; with one,
		// they are left in place.
		if(!HasPendingReminderEvent())
		{
			//don't need to start task detail activity. clear current notifications.
			Utility.OutputDebug("taskreminder", "OnUserOnline, cancel all notifications");
			NotificationManager mNotificationManager =
					(NotificationManager) MainActivity.mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		}
		else {
			Utility.OutputDebug("taskreminder", "OnUserOnline, has task id str");
		}
	}
	
	public void ProcessPendingReminderEvent()
	{
		if(HasPendingReminderEvent())
		{
			//start the task detail activity
			ZFakeActivity activity = MainActivity.mInstance.getTopFakeActivity();
			// If the top screen already shows the same task, it is flagged with 1 and no load is
			// started; m_pendingTaskID is left as it is on this path.
			if(activity!=null && activity instanceof TaskPropertyActivity){
				TaskPropertyActivity taskActivity = (TaskPropertyActivity)activity;
				TeampelTaskID cur = new TeampelTaskID(taskActivity.GetOriginalTask());
				if(cur.equalWithOther(m_pendingTaskID)){
					Utility.OutputDebug("taskreminder", "ProcessPendingReminderEvent, target task is already shown");
					taskActivity.GetOriginalTask().SetFlag(1);
					return;
				}
			}
			// The returned handle is kept so loadTaskByIDResult can tell whether a result belongs
			// to this request.
			m_loadTaskHandler = TeampelTaskBridge.runTaskLoadTask(m_pendingTaskID.getOwnerID(),
					m_pendingTaskID.getTaskID(),
					this);
			Utility.OutputWarn("taskreminder", "try load task from db,prj="+m_pendingTaskID.getOwnerID()
					+",task="+m_pendingTaskID.getTaskID()
					+",executer="+m_pendingTaskID.getExecuter());
		}
	}
	
	@Override
	public boolean onReminderNotify(long op, TeampelTask task, int event, long alarmTime) {
		// post a notification or cancel the notification
		Utility.OutputDebug("taskreminder","on notify, task="+task.GetName()+",event="+event
				+",prj="+task.getPrjID()
				+",taskid="+task.GetID());
		if(event == taskReminderEventFire){
			FiredReminder fr = new FiredReminder();
			// Both branches build the ID the same way, from project, task ID and executer with a
			// trailing 0, before storing or looking it up.
			fr.taskID = new TeampelTaskID(task.getPrjID(), task.GetID(), task.GetExecuter(), 0);
			fr.notificationID = GenerateNotificationID();
			m_reminders.add(fr);
			
			ShowNotification(fr, task);
		}
		else if(event == taskReminderEventModify || event == taskReminderEventDelete){
			//cancel the notification
			TeampelTaskID id = new TeampelTaskID(task.getPrjID(), task.GetID(), task.GetExecuter(), 0);
			FiredReminder fr = GetFiredReminder(id);
			if(fr != null){
				NotificationManager mNotificationManager =
						(NotificationManager) MainActivity.mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(fr.notificationID);
				m_reminders.remove(fr);
			}
		}
		
		// Returns true for every event, including ones that match neither branch.
		return true;
	}
	
	public void ShowNotification(FiredReminder fr, TeampelTask task)
	{
		Utility.OutputDebug("taskreminder","ShowNotification, id="+fr.notificationID+",task id str="+fr.taskID.getTaskIDStr());
		Intent notifyIntent = new Intent(MainActivity.mInstance, ProcessActivity.class);
		notifyIntent.putExtra(taskReminderTag, fr.taskID.getTaskIDStr());
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification ID doubles as the request code, so each notification gets its own
		// PendingIntent; FLAG_UPDATE_CURRENT replaces the extras if a request code is reused.
		PendingIntent pengingIntent = PendingIntent.getActivity(MainActivity.mInstance, fr.notificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder =
			     new NotificationCompat.Builder(MainActivity.mInstance)
			        .setAutoCancel(true)
			        .setContentTitle(MainActivity.mInstance.getResources().getString(R.string.task_reminder_notification_title))
			        .setTicker(task.GetName())
			        .setContentText(task.GetName());
			
			// API level 21 and above uses the white icon variant.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				builder.setSmallIcon(R.drawable.notificationsmall_white);
			} 
			else 
			{
				builder.setSmallIcon(R.drawable.notificationsmall);
			}
			
			builder.setContentIntent(pengingIntent);
			

		NotificationManager mNotificationManager =
			    (NotificationManager) MainActivity.mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(fr.notificationID, builder.build());
	}
	
	@Override
	public void loadTaskByIDResult(long op, int prjID, int taskID, int result,
			TeampelTask task) {
		
		// A loaded task is flagged with 1, as in the already-shown case of
		// ProcessPendingReminderEvent, and then opened whether or not op matches the pending load.
		if(result == 0 && task!=null)
		{
			Utility.OutputDebug("taskreminder", "success load task from db, error="+result+",prj="+prjID+",task="+taskID);
			//start the task detail activity
			task.SetFlag(1);
			ShowTaskProperty(task);
		}
		else
		{
			Utility.OutputWarn("taskreminder", "fail load task from db, error="+result+",prj="+prjID+",task="+taskID);
		}
		
		// Only the result for the latest request clears the handle and resets the pending task ID;
		// any other result is just logged.
		if(m_loadTaskHandler == op)
		{
			m_loadTaskHandler = 0;
			if(m_pendingTaskID != null)
				m_pendingTaskID.Reset();
		}
		else
		{
			Utility.OutputWarn("taskreminder", "load task from db!=task pendding");
		}
	}
	
	public void ShowTaskProperty(TeampelTask task)
	{
		// If there is no project data for the task's project ID, nothing is opened and an error is
		// logged.
		ProjectData prj =ProjectListData.getProjectFromID(task.getPrjID());
		if(prj == null)
		{
			Utility.OutputError("taskreminder", "not find project data for id "+task.getPrjID());
		}
		else
		{
			MainActivity.mInstance.startFakeActivity(new TaskPropertyActivity(prj, task, false));
		}
	}
	
	/**
	 * Linear search that returns the first reminder whose task ID equals taskID, or null.
	 */
	private FiredReminder GetFiredReminder(TeampelTaskID taskID)
	{
		FiredReminder fr = null;
		
		for(int i=0;i<m_reminders.size();i++)
		{
			if(m_reminders.get(i).taskID.equalWithOther(taskID))
			{
				fr = m_reminders.get(i);
				break;
			}
		}
		
		return fr;
	} 
}
