/*
 * Timer task that, on each run, stores its elapse value in TeampelHandler and sends the handler
 * from JavaNativeWrapper message 275 carrying its two int arguments, or only logs if there is no
 * handler.
 */
package com.velvivex.teampel;

import android.os.Message;

import java.util.TimerTask;

public class TeampelTimerTask extends TimerTask 
{		
	private int mArg1;
	private int mArg2;
	private long mElapse;
	
	public TeampelTimerTask(long elapse,int arg1, int arg2)
	{
		mElapse = elapse;
		mArg1 = arg1;
		mArg2 = arg2;
	}
	
	@Override
	public void run()
	{
		TeampelHandler handler = JavaNativeWrapper.getHandler();
		if(handler == null)
		{
			Utility.OutputError("handler is null");
		}
		else
		{
			TeampelHandler.setTimerElapse(mElapse);
			Message msgMessage = handler.obtainMessage(275, mArg1, mArg2);
			handler.sendMessage(msgMessage);
		}
	}
}
