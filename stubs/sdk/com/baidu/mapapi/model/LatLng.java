// Stand-in for the Baidu map SDK's point: a latitude and a longitude, latitude first.
package com.baidu.mapapi.model;

public class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
