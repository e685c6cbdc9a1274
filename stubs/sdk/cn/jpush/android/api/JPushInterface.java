// Stand-in for the JPush client SDK, which no registry serves as a jar that runs on the JVM. No
// push server can be had here, so no registration id is ever issued.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface
{
	public static void setDebugMode(boolean debug)
	{
	}

	public static void init(Context context)
	{
	}

	public static void resumePush(Context context)
	{
	}

	public static void stopPush(Context context)
	{
	}

	public static String getRegistrationID(Context context)
	{
		return "";
	}
}
