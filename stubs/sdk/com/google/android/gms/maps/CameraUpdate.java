// Stand-in for the Google map's camera change.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
	CameraUpdate(LatLng target, float zoom)
	{
	}
}
