/*
 * Posts and clears the app's status-bar notification for incoming messages. refreshNotification
 * reads the message settings from SettingWrapper, builds a broadcast PendingIntent carrying the
 * message type, and posts the notification through NotificationManager; cancelNotification removes
 * it. Both methods use drawable resource IDs as notification IDs, which gives two slots: one for
 * audio invites (sip_audio) and one for every other type (notification). A new post replaces the
 * earlier one in its slot.
 */
package com.velvivex.teampel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velvivex.teampel.setting.SettingWrapper;

public class NotificationWrapper {

	static public void refreshNotification(Context pApp, int nMsgType)
	{
		try
		{
			// Turning off new-message notification suppresses everything here, and a setting that
			// can't be read is treated as off too.
			if(SettingWrapper.GetMessageNewNotify() == false)
			{
				Utility.OutputDebug("onRecvNewMsg sMessageNewNotify return");
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Utility.OutputDebug("onRecvNewMsg sMessageNewNotify err return");
			return;
		}
		
        // The default flags come from the sound and shake settings, e.g. sound on and shake off
        // gives DEFAULT_SOUND alone. If reading either setting throws, all defaults are used.
        int defaultval = 0;
        try
        {
            if(SettingWrapper.GetMessagePlaySound() == true)
                defaultval |= Notification.DEFAULT_SOUND;
            if(SettingWrapper.GetMessageShake() == true)
                defaultval |= Notification.DEFAULT_VIBRATE;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	Utility.OutputDebug("onRecvNewMsg GetMessagePlaySound GetMessageShake");
            defaultval = Notification.DEFAULT_ALL;
        }

        Utility.OutputDebug("onRecvNewMsg refreshNotification：" + defaultval);
		
        int nID = R.drawable.notification;
        
        if(nMsgType == PushManagerWrapper.PUSHMSG_TYPE_AUDIOINVITE)
        {
        	nID = R.drawable.sip_audio;	
        }
        
		Intent pushintent = new Intent();
		pushintent.setAction("com.velvivex.teampel.action.NotificationReceive");
		pushintent.putExtra("type", nMsgType);
		pushintent.putExtra("typeid", 0);
		pushintent.putExtra("messageid", 0);		
		pushintent.putExtra("sessionnum", 0);	
		
		// The slot ID doubles as the request code, and FLAG_UPDATE_CURRENT makes a repeat post in
		// the same slot reuse its pending intent with the new extras.
		PendingIntent contentIntent = PendingIntent.getBroadcast(pApp, nID, pushintent, PendingIntent.FLAG_UPDATE_CURRENT);	
		String strTitle = pApp.getString(R.string.app_name);
		String strSubTitle = "";

		if(nMsgType == PushManagerWrapper.PUSHMSG_TYPE_AUDIOINVITE)
        {
			strSubTitle = pApp.getString(R.string.pmps);	
        }
		else
		{
			// pmpc is formatted with its count argument fixed at 1.
			strSubTitle = pApp.getString(R.string.pmpc, 1);
		}

        String strTickerText = strSubTitle;
		
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(pApp)
        		.setAutoCancel(true)
        		.setContentTitle(strTitle)
        		.setTicker(strTickerText)
        		.setContentText(strTickerText);
        builder.setContentIntent(contentIntent);
        
        if (Build.VERSION.SDK_INT >= 21)
        {
        	builder.setSmallIcon(R.drawable.notificationsmall_white);
        }
        else
        {
        	builder.setSmallIcon(R.drawable.notificationsmall);
        }
		
		// With both settings off, no defaults are set and the notification appears silently.
		if(defaultval != 0)
			builder.setDefaults(defaultval);
		
		NotificationManager nm = (NotificationManager) pApp.getSystemService(Context.NOTIFICATION_SERVICE);		
		nm.notify(nID, builder.build());
	}
	
	static public void cancelNotification(Context pApp)
	{
		NotificationManager nm = (NotificationManager) pApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both slots are cleared because the type that was last posted isn't tracked.
		nm.cancel(R.drawable.notification);
		nm.cancel(R.drawable.sip_audio);
	}
}
