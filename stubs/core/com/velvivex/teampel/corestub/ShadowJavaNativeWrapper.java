// Stand-in for the native client core: its start, which keeps the data folder that the app hands
// it, where the core's folders are made; and its formatting of times and sizes.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.JavaNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.Date;

@Implements(JavaNativeWrapper.class)
public class ShadowJavaNativeWrapper
{
	@Implementation
	public static boolean InitializeNative(String pkgName, String dataPath, String securityKey)
	{
		CoreData.sDataPath = dataPath;
		return true;
	}

	/**
	 * A time in the core's unit, microseconds, in a strftime format such as "%Y-%m-%d %H:%M".
	 */
	@Implementation
	public static String NativeFormatTime(long utcTime, String format)
	{
		String pattern = "'" + format.replace("'", "''")
				.replace("%Y", "'yyyy'").replace("%y", "'yy'").replace("%m", "'MM'").replace("%d", "'dd'")
				.replace("%H", "'HH'").replace("%M", "'mm'").replace("%S", "'ss'") + "'";
		return new SimpleDateFormat(pattern.replace("''", "")).format(new Date(utcTime / 1000));
	}

	@Implementation
	public static String NativeFormatFileSize(long size)
	{
		if (size < 1024)
			return size + " B";
		if (size < 1024 * 1024)
			return String.format("%.1f KB", size / 1024.0);
		return String.format("%.1f MB", size / (1024.0 * 1024));
	}
}
