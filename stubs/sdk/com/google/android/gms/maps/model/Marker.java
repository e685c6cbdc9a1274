// Stand-in for a marker on the Google map: it keeps its description and whether its info window
// was asked to show.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final MarkerOptions mOptions;
	private boolean mInfoWindowShown = false;

	public Marker(MarkerOptions options)
	{
		mOptions = options;
	}

	public void showInfoWindow()
	{
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown()
	{
		return mInfoWindowShown;
	}

	public LatLng getPosition()
	{
		return mOptions.getPosition();
	}
}
