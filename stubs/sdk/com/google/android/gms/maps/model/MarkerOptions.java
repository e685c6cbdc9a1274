// Stand-in for the Google map's marker description.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	public MarkerOptions draggable(boolean draggable)
	{
		return this;
	}

	public MarkerOptions position(LatLng position)
	{
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		return this;
	}
}
