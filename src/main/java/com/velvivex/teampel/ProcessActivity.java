/*
 * Short-lived launcher activity that routes its start intent into MainActivity and then finishes
 * itself. When the intent extras carry a task reminder and MainActivity isn't created yet, it
 * starts MainActivity with the reminder extras copied over. When the app is already running, it
 * hands the extras to TaskReminder, bringing MainActivity forward first if the app is in the
 * background. Any other intent simply starts MainActivity.
 */
package com.velvivex.teampel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.velvivex.teampel.login.LoginFakeActivity;
import com.velvivex.teampel.task.TaskReminder;

public class ProcessActivity extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Utility.OutputDebug("ProcessActivity start");
        
        if(TaskReminder.HasReminderEvent(this.getIntent().getExtras()) == true)
        {
        	if(MainActivity.mInstance == null)
        	{
        		Intent intent =new Intent();  
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        		// In the short component form, the leading dot expands to
        		// com.velvivex.teampel.MainActivity in package com.velvivex.teampel.
        		intent.setComponent(ComponentName.unflattenFromString("com.velvivex.teampel/.MainActivity"));
                
                Bundle extras = new Bundle();
                // Only the extras that TaskReminder copies are passed on to the new MainActivity.
                TaskReminder.CopyIntentExtraData(getIntent().getExtras(), extras);
                intent.putExtras(extras);
        		
        		ProcessActivity.this.startActivity(intent);
        		
        		Utility.OutputError("ProcessActivity start, reminder 1");
        	}
        	else
        	{
        		if(ApplicationWrapper.IsOnBackground() == true)
        		{
        			Intent intent =new Intent();  
	        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        		intent.setComponent(ComponentName.unflattenFromString("com.velvivex.teampel/.MainActivity"));
	                
	        		ProcessActivity.this.startActivity(intent);
	        		
	        		Utility.OutputError("ProcessActivity start, reminder 4");
        		}
        		// In the running app the reminder is checked first. An offline session then makes
        		// MainActivity navigate, and an online one processes the pending reminder event at
        		// once.
        		TaskReminder.GetInstance().CheckReminderEvent(this.getIntent().getExtras());
        		if(LoginFakeActivity.isOnline() == false)
        		{
        			Utility.OutputError("ProcessActivity start, reminder 2");
        			
        			MainActivity.mInstance.navigate();
        		}
        		else
        		{
        			Utility.OutputError("ProcessActivity start, reminder 3");
        			
        			TaskReminder.GetInstance().ProcessPendingReminderEvent();
        		}
        	}
        }
        else
        {
        	Intent intent =new Intent();  
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    		intent.setComponent(ComponentName.unflattenFromString("com.velvivex.teampel/.MainActivity"));
            
    		ProcessActivity.this.startActivity(intent);
         }
        // Finishes on every path, so this activity doesn't stay on the back stack.
        this.finish();
	}
	
	protected void onDestroy()
	{
		Utility.OutputDebug("ProcessActivity destroy");
		
		super.onDestroy();
	}
}
