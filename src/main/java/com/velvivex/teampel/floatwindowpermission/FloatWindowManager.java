package com.velvivex.teampel.floatwindowpermission;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.velvivex.teampel.Utility;

/**
 * Tells whether the app may show floating windows (the minimized call button). From Android 6.0 on
 * the user grants it in the system settings; before that the manifest permission is enough.
 */
public class FloatWindowManager
{
	private static FloatWindowManager mInstance = null;

	public static synchronized FloatWindowManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new FloatWindowManager();
		}
		return mInstance;
	}

	public boolean checkPermission(Context context)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean granted = Settings.canDrawOverlays(context);
			Utility.OutputDebug("FloatWindowManager checkPermission=" + granted);
			return granted;
		}
		return true;
	}
}
