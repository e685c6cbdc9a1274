// Stand-in for the Google map's marker description: it keeps what it is given.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	private boolean mDraggable;
	private LatLng mPosition;
	private BitmapDescriptor mIcon;

	public MarkerOptions draggable(boolean draggable)
	{
		mDraggable = draggable;
		return this;
	}

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		mIcon = icon;
		return this;
	}

	public boolean isDraggable()
	{
		return mDraggable;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public BitmapDescriptor getIcon()
	{
		return mIcon;
	}
}
