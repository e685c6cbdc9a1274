/*
 * Base for Baidu map screens hosted in a TeampelFakeActivity. onCreate registers a broadcast
 * receiver that logs SDK key-check and network-error broadcasts, and onDestroy unregisters it,
 * stops location updates, dismisses any alert and destroys the map view. Subclasses create
 * mMapView; lifecycle calls are forwarded to it only once it exists. One static LocationClient is
 * shared by all instances: startUpdateLocation builds it on first use and starts it, and
 * cancelUpdateLocation stops it. SDK initialization is a static one-time step guarded by a static
 * flag.
 */
package com.velvivex.teampel.map;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.UiSettings;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;

public class BaiduMapActivityBase extends TeampelFakeActivity{

	/**
	 * The same receiver instance registered in onCreate must be passed to unregisterReceiver in
	 * onDestroy.
	 */
	private SDKReceiver mReceiver;
	/*
	 * Location
	 */
	protected static LocationClient mLocationClient = null;
	/**
	 * Static like the client: the options are built only when the shared client is first created,
	 * and later screens reuse both unchanged.
	 */
	protected static LocationClientOption mLocationOption = null;
	protected BDLocationListener mLocationListener;
	/**
	 * Static lock, so start and stop of the shared client are serialized across all map screens.
	 */
	private static Object objLock = new Object();
	
	
	protected TeampelAlertDialog 	m_alert;
	
	protected MapView mMapView;
	
	
	/**
	 * Set once the SDK is initialized and never reset, so later calls to initializeBaiduMapSDK do
	 * nothing.
	 */
	protected static boolean m_initialized = false;
	
	BaiduMapActivityBase(){
		
	}
	/*
	 * create and register sdk receiver
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These action strings are the same ones SDKReceiver compares against when it logs.
		IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("permission check ok");
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        mReceiver = new SDKReceiver();
        this.getRealActivity().registerReceiver(mReceiver, iFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// onCreate must have registered mReceiver; Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		this.getRealActivity().unregisterReceiver(mReceiver);
		
		// Stops the shared static client, so location updates stop for any other screen still
		// using it.
		cancelUpdateLocation();
		
		if (m_alert != null) {
			m_alert.dismissDialog();
			m_alert = null;
		}
		
		// The base class never creates mMapView, so every forwarded lifecycle call checks it for
		// null.
		if(mMapView != null)
			mMapView.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(mMapView != null)
			mMapView.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		if(mMapView != null)
			mMapView.onPause();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mMapView != null)
			mMapView.onSaveInstanceState(outState);
	}
	
	
	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	public class SDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			Log.d("BaiduMapActivityBase", "action: " + s);
			// Only logging happens here; none of the three actions changes any state.
			if (s.equals("permission check error")) {
				Log.d("BaiduMapActivityBase", "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置");
			} else if (s.equals("permission check ok")) {
				Log.d("BaiduMapActivityBase", "key 验证成功! 功能可以正常使用");
			} else if (s.equals("network error")) {
				Log.d("BaiduMapActivityBase", "网络出错");
			}
		}
	}
	
	
	public static void initializeBaiduMapSDK()
	{
		Utility.OutputDebug("initializeBaiduMapSDK 0");
		if(!m_initialized)
		{
			// Uses MainActivity.mInstance, so that instance must already be set before this first
			// call.
			Context ctx = MainActivity.mInstance.getApplicationContext();
			SDKInitializer.initialize(ctx);
			m_initialized = true;
			Utility.OutputDebug("initializeBaiduMapSDK 1");
		}
	}
	protected void initializeMapView()
	{
		Utility.OutputError("initializeMapView, mMapView="+mMapView);
		// mMapView must already exist; subclasses create the view before calling this.
		BaiduMap _map = mMapView.getMap();
		_map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		UiSettings _settings = _map.getUiSettings();
		_settings.setAllGesturesEnabled(true);
		_settings.setCompassEnabled(true);
		Utility.OutputError("initializeMapView 2");
	}

	protected void startUpdateLocation(BDLocationListener listener)
	{
		Utility.OutputError("startUpdateLocation 0");
		 // 定位初始化  
		if(mLocationClient == null)//for singleton
		{
			mLocationOption = new LocationClientOption();
			mLocationOption.setCoorType("gcj02");//设置返回的定位结果坐标系
			mLocationOption.setIsNeedAddress(true);//设置需要地址信息
			mLocationOption.setOpenGps(true);//设置使用gps
			// Asks for a new location fix every 3000 ms while the client runs.
			mLocationOption.setScanSpan(3000);//设置发起定位请求的间隔
			mLocationOption.setIsNeedLocationDescribe(true);//设置需要地址描述
			mLocationOption.setIgnoreKillProcess(false);//设置在stop的时候杀死定位进程
			
			mLocationClient = new LocationClient(getRealActivity().getApplicationContext());
			mLocationClient.setLocOption(mLocationOption);
		}
		mLocationListener = listener;
		mLocationClient.registerLocationListener(mLocationListener);//注册监听函数
		
		Utility.OutputError("startUpdateLocation 1");
		synchronized(objLock){//guard start/stop of the shared client
			// The isStarted check keeps a second caller from restarting a client that is already
			// running.
			if(!mLocationClient.isStarted()){
				mLocationClient.start();
			}	
		}
		Utility.OutputError("startUpdateLocation 2");
		
	}
	
	protected void cancelUpdateLocation()
	{
		Utility.OutputError("cancelUpdateLocation 1");
		synchronized(objLock){
			// If startUpdateLocation never ran, the client is null and only the listener field is
			// cleared.
			if(mLocationClient != null )
				if (mLocationClient.isStarted()) {
					mLocationClient.stop();
				}
		}
		mLocationListener = null;
		Utility.OutputError("cancelUpdateLocation 2");
	}
	
	
	@Override
	public Dialog onCreateDialog(int id,  Bundle args)
	{
		Dialog dlg = null;
		switch(id)
		{
		// The three location dialog ids are delegated to m_alert, which a subclass creates when it
		// shows the dialog; other ids, or a null m_alert, give null.
		case GDialogIds.DIALOG_ID_LOCATION_SERVICE_NOT_ENABLE:
		case GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_ADDRESS:
		case GDialogIds.DIALOG_ID_LOCATION_FAIL_GET_CUR_LOCATION:
			if(m_alert != null)
				dlg = m_alert.onCreateDialog(id, args);
			break;
		default:
			break;
		}
		return dlg;
	}
	
	@Override
	public boolean onPrepareDialog(int id, Dialog dlg, Bundle args) {
		// Returns false for every id.
		return false;
	}

}
