// Stand-in for the Google map's gesture and control settings; the stand-in map has neither.
package com.google.android.gms.maps;

public final class UiSettings
{
	public void setAllGesturesEnabled(boolean enabled)
	{
	}

	public void setCompassEnabled(boolean enabled)
	{
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
	}
}
