// Stand-in for the Google map's marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	BitmapDescriptor(int resourceId)
	{
	}
}
