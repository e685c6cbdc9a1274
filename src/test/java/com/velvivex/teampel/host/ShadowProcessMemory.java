package com.velvivex.teampel.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part: Robolectric's activity manager answers no process memory info, which a device
 * always does (Utility.showCurMemory reads it as each screen closes).
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager
{
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++)
			infos[i] = new Debug.MemoryInfo();
		return infos;
	}
}
