// Stand-in for the Google map's marker image: it only keeps the resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	private final int mResourceId;

	BitmapDescriptor(int resourceId)
	{
		mResourceId = resourceId;
	}

	public int getResourceId()
	{
		return mResourceId;
	}
}
