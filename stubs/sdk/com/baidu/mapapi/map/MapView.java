// Stand-in for the Baidu map SDK's map view. No map renderer is here: it is a plain frame that
// draws no map and holds the views laid over it, and its map keeps what it is given.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout
{
	private final BaiduMap mMap;

	public MapView(Context context, BaiduMapOptions options)
	{
		super(context);
		mMap = new BaiduMap(this);
	}

	public BaiduMap getMap()
	{
		return mMap;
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

	/** A view laid over the map keeps its height; a width not yet known (0) spans the map. */
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp)
	{
		if (lp instanceof MapViewLayoutParams)
		{
			MapViewLayoutParams mp = (MapViewLayoutParams) lp;
			int gravity = (mp.mAlignX == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT)
					| (mp.mAlignY == 16 ? Gravity.BOTTOM : Gravity.TOP);
			return new FrameLayout.LayoutParams(mp.width > 0 ? mp.width : LayoutParams.MATCH_PARENT,
					mp.height, gravity);
		}
		return super.generateLayoutParams(lp);
	}
}
