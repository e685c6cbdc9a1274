// Stand-in for a marker on the Google map.
package com.google.android.gms.maps.model;

public final class Marker
{
	public Marker(MarkerOptions options)
	{
	}

	public void showInfoWindow()
	{
	}
}
