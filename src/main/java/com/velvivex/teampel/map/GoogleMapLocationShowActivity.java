/*
 * Shows a given target location on the map and offers navigation to it from the user's current
 * position. onCreate starts network location updates and then marks the target with a default
 * marker, centring the camera on it. The first live fix is converted with locationMarsFromEarth,
 * stored in mLocation and marked with the current-location icon without moving the camera; the
 * overlay then shows the target's name. The navigation button builds a directions URL from
 * mLocation to the target and opens it in the Google Maps app. Because markTargetLocation runs
 * after startUpdateLocation, mLocation holds the target's own coordinates until the first live fix
 * replaces them.
 */
package com.velvivex.teampel.map;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.Utility;

import java.util.Locale;

public class GoogleMapLocationShowActivity extends GoogleMapActivityBase  {

	private Location mLocation;
	/**
	 * Points at the most recently added marker: first the target, then the user's position.
	 */
	Marker mMarker;
	private TextView mAddress;
	private View mOverlay;
	private View mNotAvailable;
	private ImageButton mNavigation;
	
	private boolean mHasShowLocationFail = false;
	private TeampelMapLocation mTargetLocation;
	private boolean mHasGotLocation;
	
	/**
	 * The target must already carry a coordinate, since the constructor reads it for logging.
	 */
	public GoogleMapLocationShowActivity(TeampelMapLocation LocationToShow) {
		mTargetLocation = LocationToShow;
		mHasGotLocation = false;
		mHasShowLocationFail = false;
		mMarker = null;
		Utility.OutputError("mTargetLocation="+mTargetLocation.getCoordinate().getmLongitude()+","+mTargetLocation.getCoordinate().getmLatitude());
	}
	
	public void onCreate(Bundle savedInstanceState) { 	
		super.onCreate(savedInstanceState);
		enableTitleBar();
		setTitle(getResources().getString(R.string.map_location_show_title));
		showBackButton();
		setContentView(R.layout.map_location_show_activity);
		mMapView = (MapView) findViewById(R.id.mapforshow);
		mMapView.onCreate(savedInstanceState);
		mOverlay = findViewById(R.id.addressoverlay);
		mOverlay.setVisibility(View.INVISIBLE);
		mAddress = (TextView)findViewById(R.id.addresstoshow);
		mNavigation = (ImageButton)findViewById(R.id.btndonavigation);
		mNavigation.setOnClickListener(new OnClickNavigation());
		mNotAvailable = findViewById(R.id.overlay_not_available2);
		mMapView.setVisibility(View.INVISIBLE);
		mNotAvailable.setVisibility(View.VISIBLE);
		if (isGoogleServiceAvailable()) {
			mMapView.setVisibility(View.VISIBLE);
			mNotAvailable.setVisibility(View.INVISIBLE);
			boolean ret = isGoogleMapInitialized();
			Utility.OutputDebug("TeampelMapLocationShowActivity, isGoogleMapInitialized=" + ret);
			// Updates start before the target is marked, so the target's camera move wins over
			// anything the last known fix set.
			if (ret) {
				initializeMapView();
				startUpdateLocation();
				markTargetLocation();
			}
		}		
	}
	
	/**
	 * The target's stored coordinates are used unconverted; setLocation also writes them into
	 * mLocation and centres the camera at zoom 16.
	 */
	private void markTargetLocation() {
		Location loc = new Location("");
		loc.setLongitude(mTargetLocation.getCoordinate().getmLongitude());
		loc.setLatitude(mTargetLocation.getCoordinate().getmLatitude());
		setLocation(loc, false, true);
		MarkerOptions opts = new MarkerOptions();
		opts.draggable(true);
		opts.position(new LatLng(loc.getLatitude(), loc.getLongitude()));
		mMarker = mMapView.getMap().addMarker(opts);
		mMarker.showInfoWindow();
	}
	
	/**
	 * Always listens on the network provider.
	 */
	private void startUpdateLocation() {
		LocationManager lm = (LocationManager)getRealActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);		
		criteria.setSpeedRequired(false);
		lm.getBestProvider(criteria, true);		
		String currentProvider = LocationManager.NETWORK_PROVIDER;
		boolean isEnabled = lm.isProviderEnabled(currentProvider);
		// With the network provider disabled, an alert is shown and the screen closes.
		if (!isEnabled) {
			m_alert = new TeampelAlertDialog(getRealActivity(), R.string.location_service_not_enabled, GDialogIds.DIALOG_ID_LOCATION_SERVICE_NOT_ENABLE);
			m_alert.showDialog();
			super.onBackPressed();
		} else {
			Location currentLocation = lm.getLastKnownLocation(currentProvider);
			if (currentLocation != null) {
				// The last known fix updates mLocation without moving the camera, leaving room for
				// the target to be centred.
				setLocation(currentLocation, true, false);
			}
			if (mLocationListener == null) {
				mLocationListener = new LocationListenerForShow();
			}
			lm.requestLocationUpdates(currentProvider, 0, 0, mLocationListener);
		}		
	}
	
	public void markSelf() {
		MarkerOptions opts = new MarkerOptions();
		opts.draggable(false);
		opts.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
		opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_current_location));
		mMarker = mMapView.getMap().addMarker(opts);
		mMarker.showInfoWindow();
		
		Utility.OutputError("setMarkSelf=" + mLocation.getLongitude() + "," + mLocation.getLatitude());
	}
	
	/**
	 * Same conversion as in the pick screen, but the camera move only checks that getMap returned
	 * a map.
	 */
	private void setLocation(Location newLocation, boolean transCoord, boolean bMove) {
		if (mLocation == null) {
			mLocation = new Location("");
		}
		double dLat = newLocation.getLatitude();
		double dLng = newLocation.getLongitude();
		if (transCoord) {
			TeampelMapCoordinate newCoord = TeampelMapLocation.locationMarsFromEarth(dLng, dLat);	
			dLat = newCoord.getmLatitude();
			dLng = newCoord.getmLongitude();			
		}
		mLocation.setLatitude(dLat);
		mLocation.setLongitude(dLng);		
		
		if (bMove) {
			GoogleMap map = mMapView.getMap();
			if (map != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dLat, dLng), 16));
			}
		}
	}
	
	/**
	 * The start point is mLocation (converted fix or, before any fix, the target) and the end
	 * point is the target's stored coordinate, each written as latitude,longitude.
	 */
	public void startNavigation() {
        double startlongt = mLocation.getLongitude();
        double startlat = mLocation.getLatitude();
        double targetlongt = mTargetLocation.getCoordinate().getmLongitude();
        double targetlat = mTargetLocation.getCoordinate().getmLatitude();
        String base = "http://ditu.google.cn/maps?";
        // The mainland host is used only when both endpoints fall inside the bounding box; if
        // either lies outside, the international host is chosen.
        if (TeampelMapLocation.IsOutofChina(startlongt, startlat)  ) {
        	base = "http://maps.google.com/maps?";	
        }
        if (TeampelMapLocation.IsOutofChina(targetlongt, targetlat)) {
        	base = "http://maps.google.com/maps?";
        }
        String url = base
        		+ "f=d&source=s_d"
                + "&saddr="
                + startlat
                + ","
                + startlongt
                + "&daddr="
                + targetlat
                + ","
                + targetlongt;
        Utility.OutputError("url="+url);
        Intent i = new Intent(Intent.ACTION_VIEW,
                 Uri.parse(url));
        i.addFlags(0);
        // Explicitly targets the Maps app's activity; if that app is missing, startActivity throws
        // ActivityNotFoundException.
        i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(i);
}
	
	/**
	 * Returns the configuration locale's language code, e.g. "en".
	 */
	public String getCurrentLanguage() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		return language;
	}
	
	
	private class LocationListenerForShow implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Handles only the first fix; updates are cancelled before marking, and the overlay
			// shows the target's name rather than a geocoded address.
			if (mMapView != null && location != null && !mHasGotLocation) {
				Utility.OutputError("CurLocation1="+location.getLongitude()+","+location.getLatitude());
				setLocation(location, true, false);
				cancelUpdateLocation();
				markSelf();
				Utility.OutputError("CurLocation 2="+mLocation.getLongitude()+","+mLocation.getLatitude());
				mOverlay.setVisibility(View.VISIBLE);
				mAddress.setText(mTargetLocation.getmName());				
				mHasGotLocation = true;
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
			Log.d("Location","onProviderDisabled");
		}
		@Override
		public void onProviderEnabled(String provider) {
			Log.d("Location","onProviderEnabled");		
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("Location","onStatusChanged");
			// OUT_OF_SERVICE shows the failure alert once; other statuses are only logged.
			if (status == LocationProvider.OUT_OF_SERVICE && !mHasShowLocationFail) {
				mHasShowLocationFail = true;
				m_alert = new TeampelAlertDialog(getRealActivity(), R.string.fail_to_get_current_location, GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_CUR_LOCATION);
				m_alert.showDialog();
			}
		}
	}
	
	private class OnClickNavigation extends OnOneClickListener {
		@Override
		public void onOneClick(View v) {
			startNavigation();		
		}
	}
}
