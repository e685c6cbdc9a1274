// Stand-in for the Baidu map SDK's map. No map service or renderer is here: it keeps the type,
// the markers and the last camera change it is given, and a snapshot is a picture of the map
// view as it draws.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap
{
	public static final int MAP_TYPE_NORMAL = 1;

	public interface SnapshotReadyCallback
	{
		void onSnapshotReady(Bitmap snapshot);
	}

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<MarkerOptions> mOverlays = new ArrayList<MarkerOptions>();
	private MapStatusUpdate mStatus;
	private int mMapType = MAP_TYPE_NORMAL;

	BaiduMap(MapView view)
	{
		mView = view;
	}

	public void setMapType(int type)
	{
		mMapType = type;
	}

	public int getMapType()
	{
		return mMapType;
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
	}

	public void addOverlay(MarkerOptions options)
	{
		mOverlays.add(options);
	}

	public List<MarkerOptions> getOverlays()
	{
		return mOverlays;
	}

	public void animateMapStatus(MapStatusUpdate update)
	{
		mStatus = update;
	}

	public MapStatusUpdate getMapStatusUpdate()
	{
		return mStatus;
	}

	/** The callback runs later on the view's thread, as a map answers a snapshot request. */
	public void snapshot(final SnapshotReadyCallback callback)
	{
		mView.post(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap b = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()),
						Bitmap.Config.ARGB_8888);
				mView.draw(new Canvas(b));
				callback.onSnapshotReady(b);
			}
		});
	}
}
