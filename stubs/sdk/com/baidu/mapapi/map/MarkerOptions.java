// Stand-in for the Baidu map SDK's marker description.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions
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
