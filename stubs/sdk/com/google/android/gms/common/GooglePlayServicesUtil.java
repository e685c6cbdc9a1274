// Stand-in for Google Play services' availability check. This machine has no Google services, so
// they are reported missing, as on a device without them, and no dialog can resolve that.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SERVICE_MISSING;
	}

	/** No installer can be offered here: null, as for an error that the user cannot resolve. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return null;
	}
}
