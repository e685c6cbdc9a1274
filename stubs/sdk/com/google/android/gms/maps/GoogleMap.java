// Stand-in for the Google map. No map service or renderer is here: it draws no map, and a snapshot
// is a picture of the map view as it draws.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;

	public interface SnapshotReadyCallback
	{
		void onSnapshotReady(Bitmap snapshot);
	}

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();

	GoogleMap(MapView view)
	{
		mView = view;
	}

	public void setMapType(int type)
	{
	}

	public void setIndoorEnabled(boolean enabled)
	{
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public void moveCamera(CameraUpdate update)
	{
	}

	public Marker addMarker(MarkerOptions options)
	{
		return new Marker(options);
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
