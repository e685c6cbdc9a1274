// Stand-in for the Baidu map SDK's camera change: the centre and zoom level that it asks for.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate
{
	private final LatLng mTarget;
	private final float mZoom;

	MapStatusUpdate(LatLng target, float zoom)
	{
		mTarget = target;
		mZoom = zoom;
	}

	public LatLng getTarget()
	{
		return mTarget;
	}

	public float getZoom()
	{
		return mZoom;
	}
}
