// Stand-in for the Baidu map SDK's camera change.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate
{
	MapStatusUpdate(LatLng target, float zoom)
	{
	}
}
