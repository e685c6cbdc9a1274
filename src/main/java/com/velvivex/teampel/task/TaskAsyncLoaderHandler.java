/*
 * Runs one asynchronous load of a task by ID on behalf of an activity and keeps the caller's
 * intent code with it. loadTask starts the load through the bridge and stores its handle. The
 * result callback clears the handle and passes this object with the result to
 * TeampelTaskBridge.OnAsyncLoadTask, so the stored intent and activity go along with the loaded
 * task.
 */
package com.velvivex.teampel.task;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;

public class TaskAsyncLoaderHandler implements TeampelTaskBridge.ILoadTaskByIDHandler
{
	/**
	 * Zero means no load is pending; cancelLoadTask relies on this.
	 */
	private long m_loadTaskHandler;
	private int m_intent;
	private ZFakeActivity m_activity;

	public TaskAsyncLoaderHandler(ZFakeActivity activity)
	{
		m_activity = activity;
		m_intent = 0;
		m_loadTaskHandler = 0;
	}

	public void loadTask(int intent, int prjID, int taskID)
	{
		m_intent = intent;
		m_loadTaskHandler = TeampelTaskBridge.runTaskLoadTask(prjID, taskID, this);
	}

	public void cancelLoadTask()
	{
		if (m_loadTaskHandler != 0)
		{
			TeampelTaskBridge.CancelTaskResultNotify(m_loadTaskHandler);
			m_loadTaskHandler = 0;
		}
	}

	@Override
	public void loadTaskByIDResult(long op, int prjID, int taskID, int result, TeampelTask task)
	{
		m_loadTaskHandler = 0;
		TeampelTaskBridge.OnAsyncLoadTask(this, result, task);
	}

	public int get_Intent()
	{
		return m_intent;
	}

	public void set_Intent(int intent)
	{
		m_intent = intent;
	}

	public ZFakeActivity get_Activity()
	{
		return m_activity;
	}

	public void set_Activity(ZFakeActivity activity)
	{
		m_activity = activity;
	}
}
