/*
 * Static logging helpers that forward to android.util.Log, using the "Teampel" tag unless one is
 * passed in, with each level switched by a constant flag. A debug helper also reports memory use.
 */
package com.velvivex.teampel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

public final class Utility
{
	private static final String mTAG = "Teampel";
	public static final boolean mINFO = true;
	public static final boolean mERROR = true;
	public static final boolean mDEBUG = true;
	public static final boolean mWARN = true;
	public static final boolean mDisableAutoLogin = false;
	
	public static final boolean IsDebugMode()
	{
		return mDEBUG;
	}
	
	public static final void OutputDebug(String log) 
	{
		Utility.OutputDebug(mTAG, log);
    }
    
	public static final void OutputInfo(String log) 
	{
		Utility.OutputInfo(mTAG, log);
    }
    
	public static final void OutputError(String log) 
	{
		Utility.OutputError(mTAG, log);
    }

	public static final void OutputInfo(String tag, String log, Throwable tr)
	{
		if(mINFO)
		{
			Log.i(tag, log, tr);
		}
    }
	
	public static final void OutputError(String tag, String log, Throwable tr)
	{
		if(mERROR)
		{
			Log.e(tag, log, tr);
		}
    }
	
	public static final void OutputWarn(String tag, Throwable tr)
	{
		if(mWARN)
		{
			Log.w(tag, tr);
		}
    }
    
	public static final void OutputDebug(String tag, String log) 
	{
		if(mDEBUG)
		{
			Log.d(tag, log);
		}
    }
	
	public static final void OutputInfo(String tag, String log) 
	{
		if(mINFO)
		{
			Log.i(tag, log);
		}
    }
	
	public static final void OutputError(String tag, String log) 
	{
		if(mERROR)
		{
			Log.e(tag, log);
		}
    }
	
	public static final void OutputWarn(String tag, String log) 
	{
		if(mWARN)
		{
			Log.w(tag, log);
		}
    }
	
	/**
	 * Logs the device's available memory, which availMem gives in bytes, divided by 1024 twice to
	 * get megabytes. It then logs this process's total PSS, which is in kilobytes, divided once by
	 * 1024, so 524288 KB prints as 512. Both lines go through OutputDebug, so they appear only
	 * while mDEBUG is true.
	 */
	public static void showCurMemory(String name, Context context)
	{
		ActivityManager am = ( ActivityManager ) context.getSystemService(Context.ACTIVITY_SERVICE);
        
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long fmem = mi.availMem;
        
        OutputDebug("== memory free "+name+" size: " + fmem / 1024 / 1024 );     

        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid();
        
        Debug.MemoryInfo[] minfo = am.getProcessMemoryInfo(pids);
        int promem = minfo[0].getTotalPss();

        OutputDebug("== memory progress "+name+" size: " + promem / 1024 );     
	}
}
