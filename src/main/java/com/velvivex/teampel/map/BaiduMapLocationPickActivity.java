/*
 * Lets the user send their current location as an address plus a map image. onCreate builds a
 * MapView inside a RelativeLayout and starts location updates with a listener that keeps only the
 * first fix, stops updates and posts the rest of the work to the map view's thread. That runnable
 * shows a failure dialog, or converts and centers the coordinates, marks the spot and, when an
 * address is available, adds an address overlay and a Send button. Send takes a map snapshot,
 * draws the overlay onto its bottom, scales the image and passes it with the picked location to
 * the callback before closing.
 */
package com.velvivex.teampel.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.Utility;

public class BaiduMapLocationPickActivity extends BaiduMapActivityBase{
	
	/**
	 * Holds the first fix; setLocation later replaces its coordinates with the converted ones.
	 */
	private BDLocation	 			mLocation;
	/**
	 * Makes sure only the first location callback is processed; any later fix is ignored.
	 */
	private boolean 				mHasGotLocation = false;
	/**
	 * Keeps the failure dialog to at most one showing per screen.
	 */
	private boolean 				mHasShowLocationFail = false;
	
	private TeampelMapLocation 		mResultLocation;
	private TeampelMapService.PickLocationCallBack mCallback;
	
	private View					mOverlay = null;
	private final float				mOverlayAlpha = 0.6f;
	/**
	 * Set to true in the constructor and in onStop, and false in onStart; the posted runnable does
	 * nothing while it is true.
	 */
	private boolean 				m_stopped;
	/**
	 * Height in pixels of the address overlay, and also the map's bottom padding, so the map keeps
	 * its content above the overlay.
	 */
	static final int 				PaddingBottom = 200;
	
	public BaiduMapLocationPickActivity(TeampelMapService.PickLocationCallBack callback){
		super();
		
		mResultLocation = new TeampelMapLocation();
		mCallback = callback;
		
		m_stopped = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//create content view in FakeActivity
		ZRealActivity _activity = getRealActivity();
		Utility.OutputError("BaiduMapLocationPickActivity,onCreate,realactivity="+_activity);
		// The map view must exist before initializeMapView and before a location callback can post
		// to it.
		mMapView = new MapView(_activity,new BaiduMapOptions());
		RelativeLayout _parentView = new RelativeLayout(getRealActivity());
		_parentView.setBackgroundColor(getResources().getColor(R.color.white));
		
		ViewGroup.LayoutParams _layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Index 0 keeps the map beneath any views added to the parent later.
		_parentView.addView(mMapView, 0, _layoutParams);
		setContentView(_parentView);
		
		enableTitleBar();
		setTitle(getResources().getString(R.string.map_location_pick_title));
		showBackButton();
		
		initializeMapView();
		startUpdateLocation(new LocationListenerForPick());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		m_stopped = false;
	}

	@Override
	public void onStop() {
		Utility.OutputError("BaiduMapLocationPickActivity onStop");
		super.onStop();
		m_stopped = true;
	}
	
	@Override
	public void onDestroy() {
		// getView returns the RelativeLayout set as content view in onCreate; the map is detached
		// before super.onDestroy destroys it.
		RelativeLayout _parendview = (RelativeLayout)getView();
		_parendview.removeView(mMapView);
		Utility.OutputError("BaiduMapLocationPickActivity onDestroy");
		super.onDestroy();
	}
	
	
	/*****************************view*********************************/
	private class OnClickSendLocation extends OnOneClickListener
	{
		@Override
		public  void onOneClick(View view) {
			// The snapshot arrives asynchronously, so all composing and sending happens in the
			// callback.
			mMapView.getMap().snapshot(new BaiduMap.SnapshotReadyCallback() {
				
				@Override
				public void onSnapshotReady(Bitmap arg0) {
					Utility.OutputError("onSnapshotReady");
					
					///control view
					View overlay = mOverlay;
					// mOverlay is non-null here because the Send button is added only after
					// showAddress has set it.
					Bitmap b = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
			        Canvas c = new Canvas(b);
			        overlay.draw(c);
			        
			        ///all view
			        Bitmap fullSnapshot = Bitmap.createBitmap(arg0.getWidth(), arg0.getHeight(), Bitmap.Config.ARGB_8888);
			        Canvas sc = new Canvas(fullSnapshot);
			        Matrix mx = new Matrix();
			        sc.drawBitmap(arg0, mx, null);
			        
			        // The overlay is drawn at the bottom edge: for a 1080x1600 snapshot and a
			        // 200-pixel-high overlay it starts at y = 1400.
			        sc.drawBitmap(b, 0, arg0.getHeight()-overlay.getHeight(), null);
			        
			        Utility.OutputError("onSnapshotReady 2");
			        
			        final int WIDTH = 360;
			        final int HEIGHT = 500;
			        // Scaled to a fixed 360x500 whatever the source size, so 1080x1600 shrinks by
			        // 1/3 horizontally and by 0.3125 vertically.
			        Bitmap resultImage = Bitmap.createScaledBitmap(fullSnapshot, WIDTH, HEIGHT, true);
			        
			        
					if(mCallback != null && resultImage != null){
						mCallback.OnPickLocation(mResultLocation, resultImage);
					}
					
					// The screen closes after the send attempt, even when there is no callback.
					onBackPressed();//close
				}
			});
			
		}
	}
	
	private void showSendButton()
	{ 
		Button editButton = (Button) getLayoutInflater().inflate(R.layout.save_button, null);
		editButton.setText(getResources().getString(R.string.map_location_send_btn));
		editButton.setOnClickListener(new OnClickSendLocation());
		getTitleBar().addRightBarItem(editButton);
	}
	
	private void showAddress()
	{
		TextView tv = new TextView(getRealActivity());
		tv.setText(mResultLocation.getmName());
		tv.setTextSize(20);
		tv.setMaxLines(3);
		tv.setGravity(Gravity.LEFT);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextColor(Color.BLACK);
		
		// 255 * 0.6 gives an alpha of 153, so the white background is partly see-through.
		tv.setBackgroundColor(Color.argb((int) (255*mOverlayAlpha), 0xff, 0xff, 0xff));
		MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
		builder.layoutMode(MapViewLayoutParams.ELayoutMode.absoluteMode);
		// Width and height are read from the map view at call time.
		builder.width(mMapView.getWidth());
		builder.height(PaddingBottom);
		// Anchored at the map's bottom-left point and aligned to the bottom, so the text covers
		// the bottom PaddingBottom pixels.
		builder.point(new Point(0, mMapView.getHeight()));
		builder.align(1, 16); // center horizontally, align bottom

		mMapView.getMap().setPadding(0, 0, 0, PaddingBottom);
		mMapView.addView(tv, builder.build());
		
		mOverlay = tv;
	}
	
	//mark current 
	public void markSelf()
	{
		//maker 
		MarkerOptions options = new MarkerOptions();
		options.draggable(false);//not drag-able
		// mLocation already holds the converted coordinates, so the marker matches the map center
		// set in setLocation.
		LatLng ll = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
		options.position(ll);
		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_current_location));
		mMapView.getMap().addOverlay(options);
	}
	/**
	 * The result is written into mLocation, not newLocation; in the one call shown both are
	 * mLocation, so the animation uses the converted point at zoom level 16.
	 */
	public void setLocation(BDLocation newLocation, boolean transferCoord, boolean bMove)
	{		
		double dLat = newLocation.getLatitude();
		double dLng = newLocation.getLongitude();
		
		if(transferCoord){
			TeampelMapCoordinate newCoord = TeampelMapLocation.locationBaiduFromMars(dLng, dLat);
			Utility.OutputError("setLocation4 BDLocation="+newLocation.getLongitude()+","+newLocation.getLatitude()+
					"MarsLocation="+newCoord.getmLongitude()+","+newCoord.getmLatitude());
			
			dLat = newCoord.getmLatitude();
			dLng = newCoord.getmLongitude();
		}	
		mLocation.setLatitude(dLat);
		mLocation.setLongitude(dLng);

		if(bMove){
			BaiduMap _map =	mMapView.getMap();
			_map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), 16));
		}
	}
	
	public String getLocationAddressString(BDLocation location)
	{
		return location.getAddrStr();
	}

	private class OnGetLocationRunnable implements Runnable
	{
		@Override
		public void run() {
			//get coord and address, show address, add send button
			Utility.OutputError("OnGetLocationRunnable type="+mLocation.getLocType()+",stopped="+m_stopped);
			// Because mHasGotLocation is already true and updates were cancelled, a fix dropped
			// here is never processed again.
			if(m_stopped)
				return;
			// location failure types
			if (mLocation.getLocType() == 62
					||mLocation.getLocType()==63
					||mLocation.getLocType()==0
					|| mLocation.getLocType()==67 
					|| mLocation.getLocType()==68) {

					if (!mHasShowLocationFail) {	
						mHasShowLocationFail = true;	
						m_alert = new TeampelAlertDialog (getRealActivity(),R.string.fail_to_get_current_location,
								GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_CUR_LOCATION);
						m_alert.showDialog();
					}	
				}
			else{
				Utility.OutputError("onLocationChanged1="+mLocation.getLongitude()+","+mLocation.getLatitude()
						+",coord="+mLocationOption.getCoorType());
				// The result coordinate is recorded before conversion, in the client's gcj02
				// coordinate type.
				mResultLocation.setCoordinate(new TeampelMapCoordinate(mLocation.getLongitude(),mLocation.getLatitude()));
				setLocation(mLocation,true, true);
				
				markSelf();
				
				// only network location results carry an address
				if(mLocation.getLocType() != 161){
					// For other successful fix types the address dialog is shown and no Send
					// button is added, so nothing can be sent.
					m_alert = new TeampelAlertDialog (getRealActivity(),R.string.fail_to_get_location_address, GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_ADDRESS);
					m_alert.showDialog();
				}
				else{
					String _address = getLocationAddressString(mLocation);
					Utility.OutputError("onLocationChanged2="+_address);
					// With an empty address, neither the overlay nor the Send button appears.
					if(_address != null && ! TextUtils.isEmpty(_address)){
						mResultLocation.setmName(_address); //result address
						showAddress();
						showSendButton();
					}
				}
				
			}
			
		}
		
	}
	
	
	private class LocationListenerForPick implements BDLocationListener
	{

		@Override
		public void onReceiveLocation(BDLocation location) {
			Utility.OutputError("onReceiveLocation 0");
			// Callbacks that arrive before the map view exists, or with a null fix, are ignored
			// and do not cancel updates.
			if (mMapView == null || location == null)
				return;
			Utility.OutputError("onReceiveLocation type="+location.getLocType());
			if(!mHasGotLocation)
			{
				mHasGotLocation = true;
				mLocation = location;
				mMapView.post(new OnGetLocationRunnable());
			}
			// Updates are cancelled after every handled callback, so normally only one fix reaches
			// the runnable.
			cancelUpdateLocation();
		}
		
	}
	

}
