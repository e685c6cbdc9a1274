// Stand-in for the Google map view. No map renderer is here: it is a plain frame that draws no
// map, and its map keeps what it is given.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout
{
	private final GoogleMap mMap;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mMap = new GoogleMap(this);
	}

	public GoogleMap getMap()
	{
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void onLowMemory()
	{
	}
}
