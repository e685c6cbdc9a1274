// Stand-in for the Baidu location SDK's request options: it keeps what it is given.
package com.baidu.location;

public class LocationClientOption
{
	private String mCoorType;
	private boolean mIsNeedAddress;
	private boolean mOpenGps;
	private int mScanSpan;
	private boolean mIsNeedLocationDescribe;
	private boolean mIgnoreKillProcess;

	public void setCoorType(String coorType)
	{
		mCoorType = coorType;
	}

	public String getCoorType()
	{
		return mCoorType;
	}

	public void setIsNeedAddress(boolean need)
	{
		mIsNeedAddress = need;
	}

	public void setOpenGps(boolean open)
	{
		mOpenGps = open;
	}

	/**
	 * The SDK repeats a request at this span in milliseconds; here the span is only stored, and
	 * nothing reads it.
	 */
	public void setScanSpan(int millis)
	{
		mScanSpan = millis;
	}

	public void setIsNeedLocationDescribe(boolean need)
	{
		mIsNeedLocationDescribe = need;
	}

	public void setIgnoreKillProcess(boolean ignore)
	{
		mIgnoreKillProcess = ignore;
	}
}
