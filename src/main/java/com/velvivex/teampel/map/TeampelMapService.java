/*
 * Routes map requests to a provider: a pick flow returns its result through PickLocationCallBack,
 * and a show flow displays a TeampelMapLocation. A provider of -1 means undecided, which offers
 * the selection dialog when Google services are available and otherwise goes straight to Baidu; 0
 * starts the Google activity and 1 the Baidu one. The static m_selectProviderDialog holds the
 * pending dialog until the host builds it through GetSelectProviderDialog, and it is cleared when
 * that dialog is dismissed.
 */
package com.velvivex.teampel.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.Utility;

public class TeampelMapService 
{
	/**
	 * Only one pending dialog is tracked; a second request with -1 replaces the reference, so the
	 * most recent request is the one built.
	 */
	private static TeampelMapProviderSelectDialog m_selectProviderDialog = null;
	
	public static void Initialize()
	{
		BaiduMapActivityBase.initializeBaiduMapSDK();
	}
	
	public static interface PickLocationCallBack
	{
		public void OnPickLocation(TeampelMapLocation loc, Bitmap image);
	}
	
	public static void PickMapLocation(ZFakeActivity activity, PickLocationCallBack cb, int mapProvider)
	{
		// Values other than -1, 0 and 1 match no branch and start nothing.
		if(mapProvider == -1)
		{
			if(GoogleMapActivityBase.isGoogleServiceAvailable(activity.getRealActivity()))
			{
		      	m_selectProviderDialog = new TeampelMapProviderSelectDialog(activity, cb, null);
		      	m_selectProviderDialog.ShowDialog();
			}
			else
			{
				// The Baidu SDK is initialized right before each Baidu activity is started, on
				// both the fallback path and the explicit provider path.
				BaiduMapActivityBase.initializeBaiduMapSDK();
				activity.startFakeActivity(new BaiduMapLocationPickActivity(cb));
			}
		}
		else if(mapProvider == 0)
		{
			activity.startFakeActivity(new GoogleMapLocationPickActivity(cb));
		}
		else if(mapProvider == 1)
		{
			BaiduMapActivityBase.initializeBaiduMapSDK();
			activity.startFakeActivity(new BaiduMapLocationPickActivity(cb));
		}
	}
	
	public static void ShowMapLocation(ZFakeActivity activity, byte[] linkContent, String title, int mapProvider)
	{
		Utility.OutputError("ShowMapLocation ");
		// The whole array length is passed to Parse, and linkContent must be non-null because its
		// length is read here; a null parse result shows nothing.
		TeampelMapLocation loc = TeampelMapLocation.Parse(linkContent, linkContent.length);
		Utility.OutputError("ShowMapLocation 1");
		if(loc != null)
		{
			ShowMapLocation(activity, loc, mapProvider);
		}
	}
	
	public static void ShowMapLocation(ZFakeActivity activity, TeampelMapLocation loc, int mapProvider)
	{
		if(mapProvider == -1)
		{
			if(GoogleMapActivityBase.isGoogleServiceAvailable(activity.getRealActivity()))
			{
		      	m_selectProviderDialog = new TeampelMapProviderSelectDialog(activity, null, loc);
		      	m_selectProviderDialog.ShowDialog();
			}
			else
			{
				BaiduMapActivityBase.initializeBaiduMapSDK();
				activity.startFakeActivity(new BaiduMapLocationShowActivity(loc));
			}
		}
		else if(mapProvider == 0)
		{
			activity.startFakeActivity(new GoogleMapLocationShowActivity(loc));
		}
		else if(mapProvider == 1)
		{
			BaiduMapActivityBase.initializeBaiduMapSDK();
			activity.startFakeActivity(new BaiduMapLocationShowActivity(loc));
		}
	}
	
	public static Dialog GetSelectProviderDialog(Context context)
	{
		// Returns null when nothing is pending, for instance after a dismissal has cleared the
		// field.
		if(m_selectProviderDialog != null)
		{
			return m_selectProviderDialog.GetDialog(context);
		}
		
		return null;
	}
	
    public static void DismissSelectProviderDialog()
    {
    	if(m_selectProviderDialog != null)
    	{
    		m_selectProviderDialog.DismissDialog();
    	}
    }
    
    public static void OnDismissSelectProviderDialog()
    {
    	m_selectProviderDialog = null;
    }
	
}
