// Stand-in for the Baidu location SDK's client. There is no positioning device here: a started
// client delivers no fix, and it knows no last fix.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient
{
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption;
	private boolean mStarted = false;
	private BDLocation mLastLocation = null;

	public LocationClient(Context context)
	{
	}

	public void setLocOption(LocationClientOption option)
	{
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener)
	{
		if (listener != null && !mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public boolean isStarted()
	{
		return mStarted;
	}

	public void start()
	{
		mStarted = true;
	}

	public void stop()
	{
		mStarted = false;
	}

	public BDLocation getLastKnownLocation()
	{
		return mLastLocation;
	}
}
