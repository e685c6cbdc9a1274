/*
 * Shows a target place on a Baidu map next to the device's own position, and offers to open Baidu
 * navigation between the two. onCreate builds the map inside a RelativeLayout, starts location
 * updates, seeds a start point from the last known fix and drops a marker on the target. The first
 * fix delivered to LocationListenerForShow is stored in mCurLoc and posted to the map view as
 * OnGetLocationRunnable. That runnable centres the map, marks the device and adds the address bar
 * with its navigation button. Failed fixes raise an alert guarded by mHasShowLocationFail in both
 * paths, and m_stopped keeps the posted work from acting after onStop.
 */
package com.velvivex.teampel.map;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.Utility;

public class BaiduMapLocationShowActivity extends BaiduMapActivityBase {
	/**
	 * Set by the listener on the first fix it receives and never reset, so only that fix is posted
	 * to OnGetLocationRunnable.
	 */
	private	boolean	mHasGotLocation;
	private	boolean	mHasShowLocationFail= false;
	/**
	 * Starts true and is cleared in onStart, so OnGetLocationRunnable does nothing until the
	 * screen has started, or after it stops.
	 */
	private	boolean	m_stopped = true;
	/**
	 * Holds the raw fix from the listener until setLocation replaces it with a new converted
	 * BDLocation; markSelf and startNavigation read it.
	 */
	private BDLocation mCurLoc;
	/**
	 * Target position in converted coordinates, built by markTargetLocation and used as the
	 * navigation end point.
	 */
	private BDLocation mTargetLoc;
	private TeampelMapLocation	mTarget;
	private TextView	mAddress;
	private ImageButton mNavigation;
	private View mOverlay;
	
	/**
	 * mTarget must be non-null, because onCreate reads its coordinate through markTargetLocation.
	 */
	public BaiduMapLocationShowActivity(TeampelMapLocation location) {
		mHasGotLocation = false;
		mTarget = location;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Utility.OutputError("BaiduMapLocationShowActivity onCreate");
		
    	mMapView = new MapView(getRealActivity(), new BaiduMapOptions());

    	RelativeLayout contentView = new RelativeLayout(getRealActivity());
    	contentView.setBackgroundColor(getResources().getColor(R.color.white));
    	
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    	// Index 0 puts the map beneath any view added to the layout later.
    	contentView.addView(mMapView, 0, params);
    	
    	setContentView(contentView);

    	enableTitleBar();
    	setTitle(getResources().getString(R.string.map_location_show_title));

    	showBackButton();

    	Utility.OutputError("BaiduMapLocationShowActivity onCreate 1");

    	// An exception in any step is printed and swallowed, so the screen still opens, but the
    	// steps after the failing one are skipped.
    	try {
	    	initializeMapView();
	    	startUpdateLocation();
	    	markTargetLocation();
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	Utility.OutputError("BaiduMapLocationShowActivity onCreate 2");
    }
    
    public void onStart() {
    	super.onStart();
    	m_stopped = false;
    }
    public void onStop() {
    	super.onStop();
    	m_stopped = true;
    }

    public void onDestroy() {
    	// The cast relies on getView returning the RelativeLayout set in onCreate; the map is
    	// detached before the base onDestroy runs.
    	RelativeLayout contentView = (RelativeLayout) getView();
    	contentView.removeView(mMapView);
    	Utility.OutputError("BaiduMapLocationShowActivity onDestroy");
    	
    	super.onDestroy();
    }
    /**
     * Inflates the address bar with the navigation button and pins it along the bottom of the map.
     * It is called from OnGetLocationRunnable after the map has been laid out, so getWidth and
     * getHeight give real sizes. The bottom map padding of 200 equals the bar height, which keeps
     * the map's content clear of the bar. Each call inflates and adds another bar.
     */
    public void ShowNavButton() {
    	mOverlay = getLayoutInflater().inflate(R.layout.map_location_show_activity_baidu, null);
    	
    	mAddress = (TextView)mOverlay.findViewById(R.id.addresstoshow2);
		mNavigation = (ImageButton)mOverlay.findViewById(R.id.btndonavigation2);
		mAddress.setText(mTarget.getmName());
		mNavigation.setOnClickListener(new OnClickNavigation());
		MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
		builder.layoutMode(MapViewLayoutParams.ELayoutMode.absoluteMode);
		builder.width(mMapView.getWidth());
		builder.height(200);
		// Anchors the bar at the map view's bottom-left corner.
		builder.point(new Point(0, mMapView.getHeight()));
		builder.align(1, 16);
		mMapView.getMap().setPadding(0, 0, 0, 200);
		mMapView.addView(mOverlay, builder.build());
		mOverlay.requestLayout();
	    
    }
    private class OnClickNavigation extends OnOneClickListener {
		@Override
		public void onOneClick(View v) {
			startNavigation();
		}
    }
    
    /**
     * Registers LocationListenerForShow through the base class, then seeds mCurLoc from the
     * client's last known fix. That fix is converted but the map is not moved, so navigation has a
     * start point before a fresh fix arrives.
     */
    private void startUpdateLocation() {
    	super.startUpdateLocation(new LocationListenerForShow());
		BDLocation curloc = mLocationClient.getLastKnownLocation();
		if (curloc != null) {
			Utility.OutputError("getLastKnownLocation");
			setLocation(curloc, true, false);
		}
    }


    private class LocationListenerForShow implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if (mMapView == null) return;
			if (bdLocation == null) return;
			
			Utility.OutputError("onReceiveLocation type=" + bdLocation.getLocType());
	    	// Only the first fix reaches the UI; posting it to the map view runs the work on the
	    	// thread that owns the views.
	    	if (!mHasGotLocation) {
	    		mHasGotLocation = true;
	    		mCurLoc = bdLocation;
	    		mMapView.post(new OnGetLocationRunnable());
	    	}
	    	// Updates are cancelled after every fix, whether it succeeded or failed.
	    	cancelUpdateLocation();
	    	// location types that mean the location could not be determined
    	    if (bdLocation.getLocType() == 62 ||
    	    	bdLocation.getLocType() == 63 ||
    	    	bdLocation.getLocType() == 0 ||
    	    	bdLocation.getLocType() == 67 ||
    	    	bdLocation.getLocType() == 68) {
    	    	// OnGetLocationRunnable checks the same flag, so one failed fix shows the alert
    	    	// once even though both paths test it.
    	    	if (!mHasShowLocationFail) {
    	    		mHasShowLocationFail = true;
					m_alert = new TeampelAlertDialog(getRealActivity(), R.string.fail_to_get_current_location, GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_CUR_LOCATION);
					m_alert.showDialog();
    	    	}
    	    } else {
		    	if (!mHasGotLocation) {
		    		setLocation(bdLocation, true, false);
		    		markSelf();
		    		mOverlay.setVisibility(View.VISIBLE);
		    		mAddress.setText(mTarget.getmName());
		    		mHasGotLocation = true;
		    		cancelUpdateLocation();
		    	}
    	    }

		}
    	
    }
    private class OnGetLocationRunnable implements Runnable {
		@Override
		public void run() {
			
			Utility.OutputError("OnGetLocationRunnable type=" + mCurLoc.getLocType() + ",stopped=" + m_stopped);
			// A fix posted while the screen is stopped is dropped here; because mHasGotLocation is
			// already set, no later fix repeats this work.
			if (!m_stopped) {

	    	    if (mCurLoc.getLocType() == 62 ||
	    	    	mCurLoc.getLocType() == 63 ||
	    	    	mCurLoc.getLocType() == 0 ||
	    	    	mCurLoc.getLocType() == 67 ||
	    	    	mCurLoc.getLocType() == 68) {
	    	    	if (!mHasShowLocationFail) {
	    	    		mHasShowLocationFail = true;
						m_alert = new TeampelAlertDialog(getRealActivity(), R.string.fail_to_get_current_location, GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_CUR_LOCATION);
						m_alert.showDialog();
	    	    	}
	    	    } else {
		    		try {
						// The raw fix is converted and the map is animated to it before markSelf
						// runs, so the self marker uses the converted mCurLoc.
						setLocation(mCurLoc, true, true);
			    		markSelf();
						ShowNavButton();
		    		}catch (Exception e) {
		    			e.printStackTrace();
		    		}
	    	    }
			}
		}
    	
    }
    
    /**
     * Converts the target coordinate, keeps the result in mTargetLoc for navigation, and adds a
     * draggable marker at that point.
     */
    private void markTargetLocation() {
    	
    	double longt = mTarget.getCoordinate().getmLongitude();
    	double lant = mTarget.getCoordinate().getmLatitude();
    	
    	// locationBaiduFromMars takes longitude first, while LatLng below takes latitude first.
    	TeampelMapCoordinate coord = TeampelMapLocation.locationBaiduFromMars(longt, lant);
    	
    	mTargetLoc = new BDLocation();
    	mTargetLoc.setLongitude(coord.getmLongitude());
    	mTargetLoc.setLatitude(coord.getmLatitude());
    	
    	MarkerOptions opts = new MarkerOptions();
    	opts.draggable(true);
    	opts.position(new LatLng(mTargetLoc.getLatitude(), mTargetLoc.getLongitude()));
    	opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_target_location));
    	
    	mMapView.getMap().addOverlay(opts);
    }
    
    /**
     * Adds a fixed marker at mCurLoc; each call adds a new overlay and keeps the earlier ones.
     */
    public void markSelf() {
    	MarkerOptions opts = new MarkerOptions();
    	opts.draggable(false);
    	opts.position(new LatLng(mCurLoc.getLatitude(), mCurLoc.getLongitude()));
    	opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_current_location));
    	
    	mMapView.getMap().addOverlay(opts);
    }
    
    /**
     * Replaces mCurLoc with a fresh BDLocation holding only longitude and latitude, converted when
     * transCoord is set. When bMove is set, the map animates to that point at zoom 16. For
     * example, startUpdateLocation passes false to place the start point silently, while
     * OnGetLocationRunnable passes true to centre the map on the new fix.
     */
    private void setLocation(BDLocation newLocation, boolean transCoord, boolean bMove) {

    	double longt = newLocation.getLongitude();
    	double lant = newLocation.getLatitude();
    	
    	if (transCoord) {
    		TeampelMapCoordinate coord = TeampelMapLocation.locationBaiduFromMars(longt, lant);
    		longt = coord.getmLongitude();
    		lant = coord.getmLatitude();    		
    	}

    	mCurLoc = new BDLocation();
    	mCurLoc.setLongitude(longt);
    	mCurLoc.setLatitude(lant);

    	if (bMove) {
    	    BaiduMap map = mMapView.getMap();
    	    if (map != null) {
    	    	MapStatusUpdate up = MapStatusUpdateFactory.newLatLngZoom(new LatLng(mCurLoc.getLatitude(), mCurLoc.getLongitude()), 16);
    	    	map.animateMapStatus(up);
    	    }
    	}
    }
    
    
    /**
     * Builds a route from mCurLoc to mTargetLoc and hands it to Baidu navigation. If no fix has
     * arrived, mCurLoc is null and the failure inside the try is printed and ignored.
     */
    public void startNavigation() {
    	try {
	    	NaviParaOption opt = new NaviParaOption();
	    	opt.startName(mMapView.getResources().getString(R.string.map_current_location_title));
	    	opt.startPoint(new LatLng(mCurLoc.getLatitude(), mCurLoc.getLongitude()));
	    	Utility.OutputError("startNavigation from " + mCurLoc.getLatitude() + "," + mCurLoc.getLongitude());
	    	opt.endName(mTarget.getmName());
	    	opt.endPoint(new LatLng(mTargetLoc.getLatitude(), mTargetLoc.getLongitude()));
	    	Utility.OutputError("startNavigation to " + mTarget.getmName() + "," + mTargetLoc.getLatitude() + "," + mTargetLoc.getLongitude());
	    	
	    	//使用网页则忽略用户未安装百度地图的情况直接跳转
	        //调起百度地图开始导航
	    	BaiduMapNavigation.setSupportWebNavi(true);
	        BaiduMapNavigation.openBaiduMapNavi(opt, getRealActivity());
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
