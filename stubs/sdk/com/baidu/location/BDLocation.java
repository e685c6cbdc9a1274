// Stand-in for the Baidu location SDK's fix: a position, a result type and an address. A new fix
// has type 0, which the callers read as "no position".
package com.baidu.location;

public class BDLocation
{
	private double mLatitude;
	private double mLongitude;
	private int mLocType = 0;
	private String mAddrStr;

	public BDLocation()
	{
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public void setLatitude(double latitude)
	{
		mLatitude = latitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public void setLongitude(double longitude)
	{
		mLongitude = longitude;
	}

	public int getLocType()
	{
		return mLocType;
	}

	public String getAddrStr()
	{
		return mAddrStr;
	}
}
