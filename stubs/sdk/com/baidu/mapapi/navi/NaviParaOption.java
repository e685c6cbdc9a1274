// Stand-in for the Baidu map SDK's navigation request: the two ends and their names.
package com.baidu.mapapi.navi;

import com.baidu.mapapi.model.LatLng;

public class NaviParaOption
{
	private String mStartName;
	private LatLng mStartPoint;
	private String mEndName;
	private LatLng mEndPoint;

	public NaviParaOption startName(String name)
	{
		mStartName = name;
		return this;
	}

	public NaviParaOption startPoint(LatLng point)
	{
		mStartPoint = point;
		return this;
	}

	public NaviParaOption endName(String name)
	{
		mEndName = name;
		return this;
	}

	public NaviParaOption endPoint(LatLng point)
	{
		mEndPoint = point;
		return this;
	}
}
