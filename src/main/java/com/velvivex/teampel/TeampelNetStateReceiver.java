/*
 * Listens for network broadcasts, logs the NetworkInfo they carry and, when it reports a connected
 * network, notifies native code through netStateChange and then the Java listeners through
 * NetChangeProc. Wifi connections trigger only under WifiManager.NETWORK_STATE_CHANGED_ACTION;
 * under any other action only non-wifi networks trigger.
 */
package com.velvivex.teampel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class TeampelNetStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Utility.OutputDebug("TeampelNetStateReceiver.onReceive: " + intent.getAction());
    	// A broadcast without this extra is logged by action only and notifies nobody.
    	NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    	if (info != null){
        	Utility.OutputDebug("TeampelNetStateReceiver.net.type:" + info.getTypeName() + info.getSubtypeName());
        	Utility.OutputDebug("TeampelNetStateReceiver.net.isConnected:" + info.isConnected());
        	Utility.OutputDebug("TeampelNetStateReceiver.net.isConnecting:" +  info.isConnectedOrConnecting());
        	Utility.OutputDebug("TeampelNetStateReceiver.net.isRoaming:" + info.isRoaming());
        	Utility.OutputDebug("TeampelNetStateReceiver.net.isFailover:" + info.isFailover());
        	Utility.OutputDebug("TeampelNetStateReceiver.net.reason:" + info.getReason());
        	Utility.OutputDebug("TeampelNetStateReceiver.net.detailinfo:" + info.getDetailedState());
        	// Disconnections and in-progress connections are ignored; only isConnected() leads to
        	// notification.
        	if (info.isConnected()){
	    		if (intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
	                //wifi
	            	Utility.OutputDebug("TeampelNetStateReceiver.onReceive: wifi connected.");
	                // Native code is told first, then the registered Java handlers run on this
	                // receiver's thread.
	                TeampelNetState.netStateChange();
	            	TeampelNetState.NetChangeProc();
	    		}else{
	    			// Wifi arriving through a non-wifi action is skipped here, since the wifi
	    			// action branch above handles it.
	    			if (info.getType() != ConnectivityManager.TYPE_WIFI){
	    				// Mobile
	    				Utility.OutputDebug("TeampelNetStateReceiver.onReceive: mobile connected.");	    				
	    				TeampelNetState.netStateChange();
	    				TeampelNetState.NetChangeProc();
	    			}
	    		}
        	}
    	}
    }
}
