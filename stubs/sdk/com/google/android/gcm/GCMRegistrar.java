// Stand-in for the Google Cloud Messaging client library. This machine has no Google services, so
// the device check fails as it does on a device without them, and nothing is ever registered.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar
{
	public static void checkDevice(Context context)
	{
		throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
	}

	public static void checkManifest(Context context)
	{
	}

	public static void register(Context context, String... senderIds)
	{
	}

	public static void unregister(Context context)
	{
	}

	public static String getRegistrationId(Context context)
	{
		return "";
	}
}
