// Stand-in for the native client core: which day a message time (in microseconds) falls on,
// against the device's clock and time zone.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Calendar;

@Implements(MobileMessageWrapper.class)
public class ShadowMobileMessageWrapper
{
	private static Calendar day(long micros)
	{
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(micros / 1000);
		return day;
	}

	private static boolean sameDay(Calendar a, Calendar b)
	{
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	@Implementation
	public static boolean isToday(long tickCount)
	{
		return sameDay(day(tickCount), day(System.currentTimeMillis() * 1000));
	}

	@Implementation
	public static boolean isYesterday(long tickCount)
	{
		Calendar yesterday = day(System.currentTimeMillis() * 1000);
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return sameDay(day(tickCount), yesterday);
	}

	@Implementation
	public static boolean isThisYear(long tickCount)
	{
		return day(tickCount).get(Calendar.YEAR) == day(System.currentTimeMillis() * 1000).get(Calendar.YEAR);
	}
}
