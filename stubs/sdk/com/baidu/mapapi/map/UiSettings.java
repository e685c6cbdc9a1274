// Stand-in for the Baidu map SDK's gesture and control settings; the stand-in map has neither.
package com.baidu.mapapi.map;

public class UiSettings
{
	public void setAllGesturesEnabled(boolean enabled)
	{
	}

	public void setCompassEnabled(boolean enabled)
	{
	}
}
