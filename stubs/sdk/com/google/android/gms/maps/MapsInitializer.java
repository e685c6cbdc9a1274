// Stand-in for the Google maps initializer. There are no Google services here, so it fails as it
// does on a device without them.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer
{
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException
	{
		throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
	}
}
