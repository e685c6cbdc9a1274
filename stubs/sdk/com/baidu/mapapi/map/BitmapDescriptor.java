// Stand-in for the Baidu map SDK's marker image: it only keeps the resource it was made from.
package com.baidu.mapapi.map;

public class BitmapDescriptor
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
