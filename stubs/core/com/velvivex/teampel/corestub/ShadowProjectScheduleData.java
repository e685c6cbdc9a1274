// Stand-in for the native client core: a project's schedule as core-data.json holds it (progress,
// begin and end in seconds, workdays, milestone marker, the projects before it); a schedule's
// handle is its project's handle.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.project.ProjectScheduleData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProjectScheduleData.class)
public class ShadowProjectScheduleData
{
	private static JSONObject schedule(long handle)
	{
		JSONObject schedule = ShadowProjectData.project(handle).optJSONObject("schedule");
		return schedule == null ? new JSONObject() : schedule;
	}

	@Implementation
	public static int getProgressVal(long handle)
	{
		return schedule(handle).optInt("progress");
	}

	@Implementation
	public static String getProgressStr(long handle, boolean isLongString)
	{
		return getProgressVal(handle) + "%";
	}

	/**
	 * The begin or end time: mode 1 its date, 2 its time of day, else both.
	 */
	@Implementation
	public static String getTimeStr(long handle, boolean isStart, boolean isDisplayWeek, int mode)
	{
		String format = mode == 1 ? "%Y-%m-%d" : mode == 2 ? "%H:%M" : "%Y-%m-%d %H:%M";
		return JavaNativeWrapper.NativeFormatTime(schedule(handle).optLong(isStart ? "begin" : "end"), format);
	}

	@Implementation
	public static int getWorkdays(long handle)
	{
		return schedule(handle).optInt("workdays");
	}

	@Implementation
	public static String getWorkdaysStr(long handle)
	{
		return getWorkdays(handle) + "";
	}

	@Implementation
	public static boolean isMarker(long handle)
	{
		return schedule(handle).optBoolean("marker");
	}

	@Implementation
	public static int getPrevCount(long handle)
	{
		JSONArray prev = schedule(handle).optJSONArray("prev");
		return prev == null ? 0 : prev.length();
	}

	@Implementation
	public static String getPrevCountStr(long handle)
	{
		return getPrevCount(handle) + "";
	}
}
