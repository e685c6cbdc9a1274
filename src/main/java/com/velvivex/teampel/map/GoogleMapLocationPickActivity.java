/*
 * Lets the user pick and send their current position. onCreate shows the map only when Google
 * services are available and the map is initialized, then subscribes to network-provider location
 * updates. The first live fix is converted with locationMarsFromEarth, marked, centred at zoom 16
 * and reverse-geocoded into an address string, and all of it is stored in mResultLocation; updates
 * are then cancelled. When an address is found, an overlay shows it and a send button appears in
 * the title bar. Send snapshots the map, blends the overlay onto the snapshot, scales it and hands
 * location and image to mCallback.
 */
package com.velvivex.teampel.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class GoogleMapLocationPickActivity extends GoogleMapActivityBase {

	/**
	 * Converted coordinates of the current position, created lazily by setLocation; markSelf and
	 * the send path read it, so it must be set before either runs.
	 */
	private Location mLocation;
	Marker mMarker;
	private TextView mAddress;
	private View mOverlay;
	private View mNotAvailable;
	/**
	 * Created in onCreate and filled by onLocationChanged with the converted coordinate and, when
	 * geocoding succeeds, the address as its name; this object is what the callback receives.
	 */
	private TeampelMapLocation mResultLocation;
	/**
	 * Keeps the out-of-service alert to a single showing per activity.
	 */
	private boolean mHasShowLocationFail = false;
	private TeampelMapService.PickLocationCallBack mCallback;
	/**
	 * Set once the first live fix has been handled; after that onLocationChanged ignores further
	 * updates.
	 */
	private boolean mHasGotLocation;
	
	public GoogleMapLocationPickActivity(TeampelMapService.PickLocationCallBack callback) {
		mCallback = callback;
		mHasGotLocation = false;
	}
	
	public void onCreate(Bundle savedInstanceState) { 	
		super.onCreate(savedInstanceState);
		mResultLocation = new TeampelMapLocation();
		enableTitleBar();
		setTitle(getResources().getString(R.string.map_location_pick_title));
		showBackButton();
		setContentView(R.layout.map_location_pick_activity);
		mMapView = (MapView) findViewById(R.id.mapforpick);
		mMapView.onCreate(savedInstanceState);
		mOverlay = findViewById(R.id.locationoverlay);
		mOverlay.setVisibility(View.INVISIBLE);
		mAddress = (TextView)findViewById(R.id.locationaddress);
		mNotAvailable = findViewById(R.id.overlay_not_available);
		// The map starts hidden behind the "not available" view and is swapped in only when Google
		// services are available.
		mMapView.setVisibility(View.INVISIBLE);
		mNotAvailable.setVisibility(View.VISIBLE);
		if (isGoogleServiceAvailable()) {
			mMapView.setVisibility(View.VISIBLE);
			mNotAvailable.setVisibility(View.INVISIBLE);
			boolean ret = isGoogleMapInitialized();
			Utility.OutputDebug("TeampelMapLocationPickActivity, isGoogleMapInitialized=" + ret);
			// Location updates start only once the map is initialized, because the fix handling
			// moves the camera and adds a marker to the map.
			if (ret) {
				initializeMapView();
				startUpdateLocation();			
			}
		}
	}
		
	/**
	 * Called only after a non-empty address was found, so a location can be sent only together
	 * with an address.
	 */
	private void showSendButton(){

		Button editButton = (Button) getLayoutInflater().inflate(R.layout.save_button, null);
		editButton.setText(getResources().getString(R.string.map_location_send_btn));
		editButton.setOnClickListener(new OnClickSendLocation());
		getTitleBar().addRightBarItem(editButton);
	}
		
	public GoogleMapLocationPickActivity GetSelf(){
		return this;
	}
	
	/**
	 * Adds a non-draggable marker with the current-location icon at mLocation. Each call adds a
	 * new marker and replaces the mMarker reference.
	 */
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
		// With the network provider disabled, an alert is shown and the screen is closed at once.
		if (!isEnabled) {
			m_alert = new TeampelAlertDialog(getRealActivity(), R.string.location_service_not_enabled, GDialogIds.DIALOG_ID_LOCATION_SERVICE_NOT_ENABLE);
			m_alert.showDialog();
			super.onBackPressed();
		} else {
			// The last known fix only pre-centres the camera; it neither marks the map nor sets
			// the result, which waits for a live fix.
			Location currentLocation = lm.getLastKnownLocation(currentProvider);
			if (currentLocation != null) {
				setLocation(currentLocation, true, true);
			}
			if (mLocationListener == null) {
				mLocationListener = new LocationListenerForPick();
			}
			// A minimum time and distance of 0 deliver every update; the listener stops them
			// itself after the first accepted fix.
			lm.requestLocationUpdates(currentProvider, 0, 0, mLocationListener);
		}		
	}
	
	/**
	 * Copies the position into mLocation (created with an empty provider name), optionally passing
	 * it through locationMarsFromEarth, which takes longitude first. When bMove is set and the map
	 * is initialized, the camera jumps to zoom 16 at the stored point.
	 */
	private void setLocation(Location newLocation, boolean transferCoord, boolean bMove) {
		if (mLocation == null)
		{
			mLocation = new Location("");
		}
		double dLat = newLocation.getLatitude();
		double dLng = newLocation.getLongitude();
		if (transferCoord) {
			TeampelMapCoordinate newCoord = TeampelMapLocation.locationMarsFromEarth(dLng, dLat);
			dLat = newCoord.getmLatitude();
			dLng = newCoord.getmLongitude();			
		}
		mLocation.setLatitude(dLat);
		mLocation.setLongitude(dLng);
		if (bMove && isGoogleMapInitialized()) {
			GoogleMap map = mMapView.getMap();
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dLat, dLng), 16));
		}		
	}
	
	/**
	 * Asks the Geocoder, a blocking call, for up to 2 results and returns the first one that has a
	 * country name. Its parts are joined by single spaces and null parts are skipped, e.g. country
	 * "A", locality "B" and the rest null give "A B". No usable result returns null silently; only
	 * an IOException also shows an alert.
	 */
	private String getLocationAddressString(Location location) {
		Geocoder geoCoder = new Geocoder(getRealActivity());      
		boolean errorOccur = false;
		try {         
			List<Address> list = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Address address = list.get(i);
					if (address != null) {
						String loc = address.getCountryName();
						if (loc != null) {
							StringBuilder result = new StringBuilder(loc);
							if (address.getAdminArea() != null) {
								result.append(" ");
								result.append(address.getAdminArea());
							}
							if (address.getLocality() != null) {
								result.append(" ");
								result.append(address.getLocality());
							}
							if (address.getSubLocality() != null) {
								result.append(" ");
								result.append(address.getSubLocality());
							}
							if (address.getThoroughfare() != null) {
								result.append(" ");
								result.append(address.getThoroughfare());
							}
							if (address.getSubThoroughfare() != null) {
								result.append(" ");
								result.append(address.getSubThoroughfare());
							}
							String s = result.toString();
							if ( !TextUtils.isEmpty(s) ) {
								return s;
							}
						}	
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorOccur = true;
		}
		if (errorOccur) {
			m_alert = new TeampelAlertDialog(getRealActivity(), R.string.fail_to_get_location_address, GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_ADDRESS);
			m_alert.showDialog();
		}
		return null;
	}
		
	private class LocationListenerForPick implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Handles only the first non-null fix, and only while the map view exists.
			if (mMapView != null && location != null && !mHasGotLocation) {
				Utility.OutputError("onLocationChanged1="+location.getLongitude()+","+location.getLatitude());
				// The camera moves to the first live fix, so the marker is on screen.
				setLocation(location, true, true);
				markSelf();				
				// The result stores the converted coordinate, longitude first.
				mResultLocation.setCoordinate(new TeampelMapCoordinate(mLocation.getLongitude(), mLocation.getLatitude()));
				Utility.OutputError("onLocationChanged2="+mLocation.getLongitude()+","+mLocation.getLatitude());
				String address = getLocationAddressString(mLocation);
				// Without an address the fix is still consumed and updates stop, so the overlay
				// and send button never appear on this screen.
				if (address != null && !TextUtils.isEmpty(address)) {
					mResultLocation.setmName(address);
					mOverlay.setVisibility(View.VISIBLE);
					mAddress.setText(address);
					showSendButton();
				}
				mHasGotLocation = true;
				cancelUpdateLocation();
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

	private class OnClickSendLocation extends OnOneClickListener {
		@Override
		public void onOneClick(View v) {
			// The snapshot is delivered asynchronously, so blending, the callback and closing all
			// happen in the callback.
			mMapView.getMap().snapshot(new GoogleMap.SnapshotReadyCallback() {
				public void onSnapshotReady(Bitmap snapshot) {
					View overlay = GetSelf().mOverlay;
					// The overlay's own alpha serves as the blending weight, so the pasted overlay
					// looks as translucent as it does on screen.
					float oldAlpha = mOverlay.getAlpha();
					Bitmap overlayImg = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(overlayImg);
					overlay.draw(canvas);
					
					// blend the address overlay onto the bottom of the map snapshot
					int offsetY = snapshot.getHeight()-overlay.getHeight();
					for(int i=0;i<overlay.getHeight();i++) {
						for(int j=0;j<overlay.getWidth();j++) {
							int foreColor = overlayImg.getPixel(j, i);
							int bkColor = snapshot.getPixel(j, offsetY+i);
							// Per channel: fore*alpha + back*(1-alpha), e.g. alpha 0.8, fore 255,
							// back 100 gives 204+20=224; Color.rgb makes the pixel opaque.
							int newr = (int)(Color.red(foreColor)*oldAlpha + Color.red(bkColor)*(1-oldAlpha));
							int newg = (int)(Color.green(foreColor)*oldAlpha + Color.green(bkColor)*(1-oldAlpha));
							int newb = (int)(Color.blue(foreColor)*oldAlpha + Color.blue(bkColor)*(1-oldAlpha));
							int newColor = Color.rgb(newr, newg, newb);							
							snapshot.setPixel(j, offsetY+i, newColor);
						}
					}
					
					// Scaled to a fixed 360x500 whatever the snapshot's aspect ratio; the callback
					// is skipped when mCallback is null.
					Bitmap small = Bitmap.createScaledBitmap(snapshot, 360, 500, true);
					if (mCallback != null && small != null) {
						mCallback.OnPickLocation(mResultLocation, small);
					}
					onBackPressed();
				}				
			});
		}
	}
	
	/**
	 * Draws the activity's view into an ARGB bitmap and writes it as PNG to a fixed path, where
	 * the quality argument is ignored. The bitmap is returned even if writing fails.
	 */
	public Bitmap MakeSnap() {
		View view = GetSelf().getView();
		int w = view.getWidth();
		int h = view.getHeight();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		view.draw(c);
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream("/mnt/map.bmp");
			bmp.compress(Bitmap.CompressFormat.PNG, 50, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
}
