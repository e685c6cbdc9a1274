/*
 * Base screen for Google map pages. It holds a Google MapView, a location listener and two
 * dialogs, and forwards the host's lifecycle calls to the map view, which the Maps API requires
 * for the view to work. Subclasses create mMapView and mLocationListener. The base checks Play
 * services and configures the map. On destroy it stops updates, destroys the map and dismisses
 * open dialogs. Dialog creation for the three location ids is passed to m_alert.
 */
package com.velvivex.teampel.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;

public class GoogleMapActivityBase  extends TeampelFakeActivity {
    protected	MapView mMapView;
    protected	LocationListener	mLocationListener;
    protected	TeampelAlertDialog	m_alert;
    protected	Dialog	mGoogleDialog;
    /**
     * Package-private, so only classes in this package can subclass it directly.
     */
    GoogleMapActivityBase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
   
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Location updates stop before the map is torn down; the null checks cover subclasses that
    	// never created a view or dialog.
    	cancelUpdateLocation();
    	
    	if (mMapView != null) mMapView.onDestroy();
    	if (mGoogleDialog != null) {
    		mGoogleDialog.dismiss();
    		mGoogleDialog = null;
    	}
    	
    	if (m_alert != null) {
    		m_alert.dismissDialog();
    		m_alert = null;
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (mMapView != null) mMapView.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (mMapView != null) mMapView.onPause();
    }
    /**
     * Forwards saved state so the map view can keep its own state across recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (mMapView != null) mMapView.onSaveInstanceState(outState);
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	if (mMapView != null) mMapView.onLowMemory();
    }
    
    /**
     * Static check that reports availability without showing any dialog.
     */
    public static boolean isGoogleServiceAvailable(ZRealActivity activity) {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    	return (resultCode == ConnectionResult.SUCCESS);
    }
    
   
    /**
     * Returns true only when a map view exists and MapsInitializer succeeds; a missing-services
     * exception is swallowed and reported as false.
     */
    protected boolean	isGoogleMapInitialized() {
    	boolean bInitialized = false;
    	if (mMapView != null) {
    		try {
    			MapsInitializer.initialize(getRealActivity()); 
    			bInitialized = true;
    		}catch (GooglePlayServicesNotAvailableException e) {
    			
    		}
    	}
    	return bInitialized;
    }

    protected boolean	isGoogleServiceAvailable() {
    	boolean bAvailable =false;
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getRealActivity());
    	if (resultCode == ConnectionResult.SUCCESS) {
    		bAvailable = true;
    	} else {
    		// The ConnectionResult wraps the same code, so errCode equals resultCode.
    		ConnectionResult result = new ConnectionResult(resultCode, null);
        	int errCode = result.getErrorCode();
        	// getErrorDialog can return null, and in that case nothing is shown and false is still
        	// returned.
        	mGoogleDialog = GooglePlayServicesUtil.getErrorDialog(errCode, getRealActivity(), 0);
        	if (mGoogleDialog != null) {
        		mGoogleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Closing the error dialog leaves the screen, because the map cannot run
						// without the services.
						onBackPressed();
					}
        		});
        		mGoogleDialog.show();
        	}
    	}
    	
    	return bAvailable;
    }
    /**
     * Requires mMapView to be set, and uses the map from getMap without a null check. Gestures and
     * the compass are turned on; the my-location button and zoom controls are turned off.
     */
    protected void	initializeMapView() {
		GoogleMap gmap = mMapView.getMap();
		gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		gmap.setIndoorEnabled(true);
		
		UiSettings settings = gmap.getUiSettings();
		settings.setAllGesturesEnabled(true);
		settings.setCompassEnabled(true);
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(false);
    }
    
    
    
    /**
     * The listener field is not cleared, so later calls remove it again.
     */
    protected void cancelUpdateLocation() {
		if (mLocationListener != null) {
			LocationManager lm = (LocationManager) getRealActivity().getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(mLocationListener);
		}
    }
    
    
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
    	Dialog dlg = null;
    	switch (id) {
    	case GDialogIds.DIALOG_ID_LOCATION_SERVICE_NOT_ENABLE:
    	case GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_ADDRESS:
    	case GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_CUR_LOCATION:
    		// Returns null when no alert exists; any other id also yields null.
    		if (m_alert != null) dlg = m_alert.onCreateDialog(id, args);
    		break;
    	default:
    		break;
    	}
    	return dlg;
    }
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	// Nothing is prepared for any id.
    	return false;
    }
       
}
