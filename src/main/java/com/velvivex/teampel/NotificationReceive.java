/*
 * Turns a push notification broadcast into a launch of MainActivity carrying the notification's
 * details. Only the matching action is handled; its four integer extras default to 0 when absent
 * and are copied with a start-main flag into a new-task intent. When a MainActivity instance
 * exists, the same intent is also handed to it directly after the launch.
 */
package com.velvivex.teampel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceive extends BroadcastReceiver {
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.OutputDebug("Receive Push notificaiton....");
       // Other actions delivered to this receiver are ignored.
       if (intent.getAction().equals("com.velvivex.teampel.action.NotificationReceive")) {
        	
        	mContext = context;
        	if (MainActivity.mInstance != null) {
	        	Intent tmpintent = new Intent(mContext, MainActivity.class);
	         	// A new-task flag is needed to start an activity from a receiver context.
	         	tmpintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				int type = intent.getIntExtra("type",0);
				int typeid= intent.getIntExtra("typeid",0);
				int messageid = intent.getIntExtra("messageid",0);
				int sessionnum = intent.getIntExtra("sessionnum",0);
				// A flag telling MainActivity it was started from a notification.
				tmpintent.putExtra("com.velvivex.teampel.setting.notification.startmain",true);
				tmpintent.putExtra("type", type);
				tmpintent.putExtra("typeid", typeid);
				tmpintent.putExtra("messageid", messageid);
				tmpintent.putExtra("sessionnum", sessionnum);
            	mContext.startActivity(tmpintent);
       
				// Besides the launch, the live instance gets the intent directly, so it can act
				// even when it is already running.
				MainActivity.mInstance.recvNotificationAction(tmpintent);
			}else {
	        	Intent tmpintent = new Intent(mContext, MainActivity.class);
	        	tmpintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				int type = intent.getIntExtra("type",0);
				int typeid= intent.getIntExtra("typeid",0);
				int messageid = intent.getIntExtra("messageid",0);
				int sessionnum = intent.getIntExtra("sessionnum",0);
	   			tmpintent.putExtra("com.velvivex.teampel.setting.notification.startmain",true);
				tmpintent.putExtra("type", type);
				tmpintent.putExtra("typeid", typeid);
				tmpintent.putExtra("messageid", messageid);
				tmpintent.putExtra("sessionnum", sessionnum);
				mContext.startActivity(tmpintent);
        	}
        }
    }
}
