package com.velvivex.teampel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ViewAnimator;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.activity.ZeonActivity;
import com.velvivex.teampel.login.LoginFakeActivity;
import com.velvivex.teampel.login.LoginWrapper;
import com.velvivex.teampel.online.OnlineFakeActivity;
import com.velvivex.teampel.task.TaskReminder;

/**
 * The one real activity. It starts the native core and shows every screen as a fake activity:
 * the login screen while offline, the main screen once online.
 */
public class MainActivity extends ZeonActivity
{
	public static MainActivity mInstance = null;
	
	public WindowManager mWindowManager = null;
	public TeampelAlertDialog mDisplayAlert = null;
	
	private ShowTeampelSound mSound = null;
	private StateChangeHandler mStateChangeHandler = new StateChangeHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mInstance = this;
		mWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		
		setContentView(R.layout.main);
		setAnimator((ViewAnimator)findViewById(R.id.mainViewAnimator));
		
		mSound = new ShowTeampelSound(this);
		mSound.soundInitialize();
		
		LoginWrapper.registerStateChangeHandler(mStateChangeHandler);
		
		JavaNativeWrapper.mainEntray(this);
		// A push message that came before the core was ready is handled now.
		GCMIntentService.tryMessageAction();
		registerForPushNotification();
		// A tapped task reminder that started the app opens its task once online.
		TaskReminder.GetInstance().CheckReminderEvent(getIntent().getExtras());
		
		navigate();
		
		if (!LoginFakeActivity.isOnline() && !Utility.mDisableAutoLogin)
			LoginWrapper.tryAutoLogin();
	}
	
	@Override
	protected void onDestroy()
	{
		LoginWrapper.unRegisterStateChangeHandler(mStateChangeHandler);
		mSound.soundRelease();
		
		super.onDestroy();
		
		if (mInstance == this)
			mInstance = null;
	}
	
	public void registerForPushNotification()
	{
		GCMIntentService.registerGCM(this);
		GCMIntentService.registerJPush(this);
	}
	
	/**
	 * The login screen while offline; the main screen once online.
	 */
	public void navigate()
	{
		if (LoginFakeActivity.isOnline())
		{
			toOnline();
		}
		else if (!(getTopFakeActivity() instanceof LoginFakeActivity))
		{
			LoginFakeActivity login = new LoginFakeActivity();
			startFakeActivityWithClearAll(login);
			// tells why the user was logged out, when the core kicked him out
			login.checklogoutReason();
		}
	}
	
	public void toOnline()
	{
		Utility.OutputDebug("MainActivity.toOnline");
		
		GCMIntentService.setIsLogin(true);
		GCMIntentService.onLogin(this);
		TaskReminder.GetInstance().OnUserOnline();
		
		if (!(getTopFakeActivity() instanceof OnlineFakeActivity))
			startFakeActivityWithClearAll(new OnlineFakeActivity());
		TaskReminder.GetInstance().ProcessPendingReminderEvent();
	}
	
	public void doLogout()
	{
		Utility.OutputDebug("MainActivity.doLogout");
		
		LoginWrapper.onPreLogoutEvents();
		ApplicationWrapper.Logout();
		GCMIntentService.unRegisterPush(this);
		TaskReminder.FreeInstance();
		
		navigate();
	}
	
	public void PlayChatSound()
	{
		mSound.PlayChatSound();
	}
	
	/**
	 * The user opened the app from its notification, which is then no longer needed; the main
	 * screen, when it is there, shows the sessions from the top.
	 */
	public void recvNotificationAction(Intent intent)
	{
		Utility.OutputDebug("MainActivity.recvNotificationAction, type: " + intent.getIntExtra(CommonDef.T_PUSH_TYPE, 0));
		
		NotificationWrapper.cancelNotification(this);
		if (getRootFakeActivity() instanceof OnlineFakeActivity)
			((OnlineFakeActivity)getRootFakeActivity()).onPushAction();
	}
	
	/**
	 * Hands the core's login state changes to the login screen. A login that ends online leads on
	 * to the main screen.
	 */
	private class StateChangeHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			int oldstate = msg.getData().getInt("oldstate");
			int newstate = msg.getData().getInt("newstate");
			
			ZFakeActivity fakeActivity = getTopFakeActivity();
			if (fakeActivity instanceof LoginFakeActivity)
			{
				((LoginFakeActivity)fakeActivity).onStateChange(oldstate, newstate);
				
				if (oldstate == ApplicationWrapper.GGS_Logining
						&& (newstate == ApplicationWrapper.GGS_Online || newstate == ApplicationWrapper.GGS_Local))
					toOnline();
			}
		}
	}
}
