// Stand-in for the Baidu map SDK's map view options; the stand-in map view takes no option.
package com.baidu.mapapi.map;

public class BaiduMapOptions
{
	public BaiduMapOptions()
	{
	}
}
