/*
 * Handler that passes every message to the native message procedure and keeps one shared Timer for
 * scheduled tasks. A WMU_TIMER message schedules a new task after the static elapse, but only
 * while a timer exists, that is, between startTimer and KillTimer.
 */
package com.velvivex.teampel;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TeampelHandler extends Handler
{
	private Timer mTimer;
	
	private static long sTimerElapse;
	public final static int WMU_TIMER = 0x0113;
	
	public TeampelHandler(Looper loop)
	{
		super(loop);
	}
	
	public void handleMessage(Message msg)
	{
		JavaNativeWrapper.NativeMessageProc(msg.what, msg.arg1, msg.arg2);
		
		if (WMU_TIMER == msg.what)
		{
			if (mTimer != null)
			{
				TimerTask task = new TeampelTimerTask(sTimerElapse, msg.arg1, msg.arg2);
				if (task != null)
				{
					Utility.OutputDebug("Timer Running");
					mTimer.schedule(task, sTimerElapse);
				}
			}
		}
	}
	
	public static void setTimerElapse(long lValue)
	{
		sTimerElapse = lValue;
	}
	
	public void startTimer(long nIDEvent, long uElapse, int arg1, int arg2)
	{		
		// The Timer is created lazily on first start and shared by every task scheduled
		// afterwards.
		if (mTimer == null)
			mTimer = new Timer();

		if (mTimer != null)
		{
			TimerTask task = new TeampelTimerTask(uElapse, arg1, arg2);
			if (task != null)
				mTimer.schedule(task, uElapse);
		}
	}
	
	public void KillTimer(long nIDEvent)
	{
		if (mTimer != null)
		{
			// Cancelling drops every task scheduled on this handler, whatever the id; the next
			// startTimer creates a fresh Timer.
			mTimer.cancel();
			mTimer = null;
		}
	}
}
