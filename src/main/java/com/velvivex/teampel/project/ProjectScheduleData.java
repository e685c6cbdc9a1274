/*
 * Static native entry points for reading and editing a project schedule held on the native side,
 * each addressed by a long handle. They cover time values and their formatted strings, workdays,
 * progress, predecessor projects, validation, saving and sending. The class keeps no Java state,
 * so every call depends only on the handle and arguments passed in.
 */
package com.velvivex.teampel.project;

import com.velvivex.teampel.jnihelper.JniParameter;

public class ProjectScheduleData {

	public static native boolean isMarker(long handle);
	public static native void setMarker(long handle, boolean marker);
	public static native void setTimeVal(long handle, long time, boolean isStart);
	public static native long getTimeVal(long handle, boolean isStart, boolean isTimeOnly);
	public static native String getTimeStr(long handle, boolean isStart, boolean isDisplayWeek, int timeZoneOffset);
	public static native int getWorkdays(long handle);
	public static native String getWorkdaysStr(long handle);
	public static native void setWorkdays(long handle, String workdays);
	public static native int getProgressVal(long handle);
	public static native String getProgressStr(long handle, boolean isLongString);
	public static native void setProgressVal(long handle, int progressval);
	public static native int getPrevCount(long handle);
	public static native String getPrevCountStr(long handle);
	public static native JniParameter getPrevInfo(long handle, int index);
	public static native void addPrevProject(long handle, int prjID, int index);
	public static native void removePrevProject(long handle, int prjID);
	public static native int datetimeValidate(long handle);
	public static native int prevProjectValidate(long handle, int prjID);
	public static native int saveSchedule(long handle);
	/**
	 * Takes a second native handle, notehandle, alongside the schedule handle.
	 */
	public static native int sendSchedule(long handle, long notehandle);
	public static native void clearClone(long handle);
}
