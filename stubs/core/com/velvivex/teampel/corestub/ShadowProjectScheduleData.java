// Stand-in for the native client core: a project's schedule as core-data.json holds it (progress,
// begin and end in seconds, workdays, milestone marker, the projects before it with their link
// type); a schedule's handle is its project's handle. A manager edits a copy of it (its handle the
// negative project handle, kept as the project's "scheduleclone"), which sending makes the
// project's schedule, telling the project's observers.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.project.ProjectScheduleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProjectScheduleData.class)
public class ShadowProjectScheduleData
{
	/** the core's unit of times: microseconds */
	private static final long MICROS = 1000000L;

	private static JSONObject schedule(long handle)
	{
		JSONObject schedule = ShadowProjectData.project(Math.abs(handle)).optJSONObject(handle < 0 ? "scheduleclone" : "schedule");
		return schedule == null ? new JSONObject() : schedule;
	}

	private static JSONArray prev(long handle)
	{
		JSONArray prev = schedule(handle).optJSONArray("prev");
		if (prev == null)
		{
			prev = new JSONArray();
			put(schedule(handle), "prev", prev);
		}
		return prev;
	}

	private static void put(JSONObject object, String name, Object value)
	{
		ShadowSessionListWrapper.put(object, name, value);
	}

	/**
	 * A new copy of the project's schedule to edit; its handle.
	 */
	static long clone(long znProject)
	{
		try
		{
			JSONObject project = ShadowProjectData.project(znProject);
			JSONObject schedule = project.optJSONObject("schedule");
			put(project, "scheduleclone", new JSONObject(schedule == null ? "{}" : schedule.toString()));
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		return -znProject;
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

	@Implementation
	public static void setProgressVal(long handle, int progressval)
	{
		put(schedule(handle), "progress", progressval);
	}

	/**
	 * The begin or end time: mode 1 its date, 2 its time of day, else both.
	 */
	@Implementation
	public static String getTimeStr(long handle, boolean isStart, boolean isDisplayWeek, int mode)
	{
		String format = mode == 1 ? "%Y-%m-%d" : mode == 2 ? "%H:%M" : "%Y-%m-%d %H:%M";
		return JavaNativeWrapper.NativeFormatTime(getTimeVal(handle, isStart, false), format);
	}

	/**
	 * The begin or end time in the core's unit (the callers ask for the whole time only).
	 */
	@Implementation
	public static long getTimeVal(long handle, boolean isStart, boolean isTimeOnly)
	{
		return schedule(handle).optLong(isStart ? "begin" : "end") * MICROS;
	}

	@Implementation
	public static void setTimeVal(long handle, long time, boolean isStart)
	{
		put(schedule(handle), isStart ? "begin" : "end", time / MICROS);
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

	/**
	 * Workdays as the user types them: a number, or none (0).
	 */
	@Implementation
	public static void setWorkdays(long handle, String workdays)
	{
		int days = 0;
		try
		{
			days = Integer.parseInt(workdays.trim());
		}
		catch (NumberFormatException e)
		{
		}
		put(schedule(handle), "workdays", days);
	}

	@Implementation
	public static boolean isMarker(long handle)
	{
		return schedule(handle).optBoolean("marker");
	}

	@Implementation
	public static void setMarker(long handle, boolean marker)
	{
		put(schedule(handle), "marker", marker);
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

	/**
	 * The project before, at the index: its name, progress and link type.
	 */
	@Implementation
	public static JniParameter getPrevInfo(long handle, int index)
	{
		JSONObject prev = prev(handle).optJSONObject(index);
		JSONObject project = CoreData.find("projects", "id", prev.optInt("id"));
		JniParameter info = new JniParameter();
		info.setStringValue("name", project == null ? "" : project.optString("name"));
		info.setStringValue("percent", project == null ? "" : getProgressStr(project.optLong("handle"), false));
		info.setIntValue("type", prev.optInt("type"));
		return info;
	}

	/**
	 * Adds the project before this one, with the link type (0 FS, 1 SS, 2 FF, 3 SF).
	 */
	@Implementation
	public static void addPrevProject(long handle, int prjID, int index)
	{
		JSONObject prev = new JSONObject();
		put(prev, "id", prjID);
		put(prev, "type", index);
		prev(handle).put(prev);
	}

	/**
	 * Removes the project before this one at the index (the caller passes the row's index).
	 */
	@Implementation
	public static void removePrevProject(long handle, int index)
	{
		prev(handle).remove(index);
	}

	/**
	 * 0 when the schedule ends before it begins, else 1.
	 */
	@Implementation
	public static int datetimeValidate(long handle)
	{
		return schedule(handle).optLong("begin") <= schedule(handle).optLong("end") ? 1 : 0;
	}

	/**
	 * Whether the project may come before this one: 1 it is this project, 2 it is there already,
	 * 4 this project comes before it (directly or through others), else 0.
	 */
	@Implementation
	public static int prevProjectValidate(long handle, int prjID)
	{
		int self = ShadowProjectData.project(Math.abs(handle)).optInt("id");
		if (prjID == self)
			return 1;
		for (int i = 0; i < getPrevCount(handle); i++)
			if (prev(handle).optJSONObject(i).optInt("id") == prjID)
				return 2;
		return comesBefore(self, prjID, 0) ? 4 : 0;
	}

	/** whether the project first is among the projects before the project, following the links */
	private static boolean comesBefore(int first, int prjID, int depth)
	{
		JSONObject project = CoreData.find("projects", "id", prjID);
		if (project == null || depth > 100)
			return false;
		long handle = project.optLong("handle");
		for (int i = 0; i < getPrevCount(handle); i++)
		{
			int before = prev(handle).optJSONObject(i).optInt("id");
			if (before == first || comesBefore(first, before, depth + 1))
				return true;
		}
		return false;
	}

	/**
	 * The edited copy becomes the project's schedule; the project's observers hear of it with its
	 * result, and its event observers of the new event.
	 */
	@Implementation
	public static int sendSchedule(long handle, long notehandle) throws JSONException
	{
		JSONObject project = ShadowProjectData.project(notehandle);
		project.put("schedule", schedule(handle));
		project.remove("scheduleclone");
		ShadowProjectData.addEvent(notehandle, ProjectListData.ProjectEvent_SetSchudle, "");
		ShadowProjectData.changed(notehandle, ProjectData.ProjectChange_SetSchedule, 0, 0);
		return 0;
	}

	/**
	 * Drops the copy being edited.
	 */
	@Implementation
	public static void clearClone(long handle)
	{
		ShadowProjectData.project(Math.abs(handle)).remove("scheduleclone");
	}
}
