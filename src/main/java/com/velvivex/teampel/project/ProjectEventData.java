/*
 * Immutable list entry for the project event screen, holding either an event with its text or a
 * day separator, each with a timestamp. The type decides how the time is formatted, and
 * isOnTheSameDay lets callers decide where separators go.
 */
package com.velvivex.teampel.project;

import com.velvivex.teampel.JavaNativeWrapper;

import java.util.Date;

public class ProjectEventData {

	private static final String EventItemTimeFormat = "%H:%M";
	private static final String EventSeparatorTimeFormat = "%Y-%m-%d";

	public static final int PROJECT_EVENT_ITEM = 0;
	public static final int PROJECT_EVENT_SEPARATOR = 1;

	private final int mType;
	private final long mTime;
	private final String mInfo;

	public ProjectEventData(int type, long time, String info) {
		mType = type;
		mTime = time;
		mInfo = info;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Items get the hour-and-minute pattern and separators the year-month-day pattern, so one
	 * timestamp field serves both kinds of row.
	 */
	public String getTimeString() {
		return mType == PROJECT_EVENT_ITEM ? JavaNativeWrapper
				.NativeFormatTime(mTime, EventItemTimeFormat) : JavaNativeWrapper
				.NativeFormatTime(mTime, EventSeparatorTimeFormat);
	}

	public long getTime() {
		return mTime;
	}

	public String getInfo() {
		return mInfo;
	}

	@SuppressWarnings("deprecation")
	public boolean isOnTheSameDay(ProjectEventData event) {
		// Both timestamps are scaled the same way, then year, month and day of month are compared
		// in the device's default time zone.
		Date time1 = new Date(mTime / 1000l);
		Date time2 = new Date(event.mTime / 1000l);
		int year1 = time1.getYear();
		int month1 = time1.getMonth();
		int day1 = time1.getDate();
		int year2 = time2.getYear();
		int month2 = time2.getMonth();
		int day2 = time2.getDate();

		return (year1 == year2) && (month1 == month2) && (day1 == day2);
	}
}
