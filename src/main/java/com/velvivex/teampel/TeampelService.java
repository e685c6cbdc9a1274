package com.velvivex.teampel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when a push message arrives: it starts the native core, so that a message kept until the
 * core was ready is handled.
 */
public class TeampelService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		JavaNativeWrapper.mainEntray(getApplicationContext());
		GCMIntentService.tryMessageAction();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
