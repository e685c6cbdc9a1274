/*
 * Reports screen changes to one listener through a receiver registered on the given context.
 * requestScreenStateUpdate stores the listener, registers the receiver and then reports the
 * present state from the power manager. stopScreenStateUpdate unregisters, and the receiver drops
 * broadcasts while no listener is set.
 */
package com.velvivex.teampel;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Tells a listener when the screen goes off, comes on, or is unlocked by the user.
 */
public class ZeonScreenObserver
{
	public interface ScreenStateListener
	{
		public void onScreenOn();
		public void onScreenOff();
		public void onUserPresent();
	}
	
	private Context mContext;
	private ScreenBroadcastReceiver mScreenReceiver = new ScreenBroadcastReceiver();
	private ScreenStateListener mScreenStateListener = null;
	
	public ZeonScreenObserver(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Static, so it needs no observer: true while the lock screen restricts input.
	 */
	public static boolean isScreenLocked(Context context)
	{
		KeyguardManager keyguard = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguard.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * The listener hears the current state at once, then each change.
	 */
	public void requestScreenStateUpdate(ScreenStateListener listener)
	{
		mScreenStateListener = listener;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// The receiver is registered before the state is read, so a change after the read still
		// comes as a broadcast.
		mContext.registerReceiver(mScreenReceiver, filter);
		
		PowerManager power = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		if (power.isScreenOn())
			mScreenStateListener.onScreenOn();
		else
			mScreenStateListener.onScreenOff();
	}
	
	public void stopScreenStateUpdate()
	{
		// A null listener means the receiver is not registered, so stopping twice, or before any
		// request, does nothing.
		if (mScreenStateListener != null)
		{
			mContext.unregisterReceiver(mScreenReceiver);
			mScreenStateListener = null;
		}
	}
	
	private class ScreenBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// With no listener, broadcasts are dropped.
			if (mScreenStateListener == null)
				return;
			
			if (Intent.ACTION_SCREEN_ON.equals(action))
				mScreenStateListener.onScreenOn();
			else if (Intent.ACTION_SCREEN_OFF.equals(action))
				mScreenStateListener.onScreenOff();
			else if (Intent.ACTION_USER_PRESENT.equals(action))
				mScreenStateListener.onUserPresent();
		}
	}
}
