/*
 * Keeps four static observer lists and fans login, pre-logout, logout and login-state-change
 * events out to them. Login, logout and state-change events are posted as Android Messages to
 * registered Handlers, so each receiver runs later on its Handler's own thread. Pre-logout
 * observers are instead called directly on the caller's thread before it continues. Each dispatch
 * first copies its list, so observers added or removed during a round do not affect that round.
 * Auto-login reads the stored root address and saved login info and logs in only when the saved
 * autologin flag is 1.
 */
package com.velvivex.teampel.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;

public class LoginWrapper
{
	private static ArrayList<Handler> 		mLoginHandlers = new ArrayList<Handler> ();
	
	private static ArrayList<onPreLogoutObserver> 		mPreLogoutHandlers = new ArrayList<onPreLogoutObserver>();
	private static ArrayList<Handler> 					mLogoutHandlers = new ArrayList<Handler> ();
	private static ArrayList<Handler> 					mStateChangeHandlers = new ArrayList<Handler> ();
	
	public interface onPreLogoutObserver {
		public void onPreLogout();
	}
	/**
	 * Returns false when no root ip is stored or the port is not positive, and also when there is
	 * no saved login info or its autologin value is not 1; otherwise it returns whatever Login
	 * reports for the saved account and password.
	 */
	public static boolean tryAutoLogin()
	{
		boolean bSucceed = false;
		JniParameter jtemp = ApplicationWrapper.GetRootIPPort();
		String ip = jtemp.getStringValue("ip");
		int port = jtemp.getIntValue("port");
		if(ip == null || port<=0)
		{
			return false;
		}	

		JniParameter jTemp = ApplicationWrapper.GetLoginInfo(null);
		if(jTemp != null)
		{
			if(jTemp.getIntValue("autologin") ==  1)
			{
				// Re-applies the same ip and port just read, so Login runs against the stored root
				// address.
				ApplicationWrapper.SetRootIPPort(ip, port);
				bSucceed = ApplicationWrapper.Login(
										jTemp.getStringValue("account"), 
										jTemp.getStringValue("pwd"), 
										true);
			}	
		}
		return bSucceed;
	}	

	public static native void RegisterLoginHandler();
	public static void registerLoginHandler(Handler handler) {
		// No duplicate check: a handler registered twice gets two messages per event, and one
		// unregister call removes only one of the two entries.
		mLoginHandlers.add(handler);
	}
	public static void unRegisterLoginHandler(Handler handler) {
		mLoginHandlers.remove(handler);
	}	
	public static void onLoginEvents()
	{
		// Snapshot of the list, so a register or unregister made while this loop runs changes only
		// the next dispatch.
		ArrayList<Handler> headlerCopy = new ArrayList<Handler>(mLoginHandlers);
		Utility.OutputDebug("LoginEvent");
	    int len = headlerCopy.size();
	    // Walks from the newest registration to the oldest; with handlers A, B and C registered in
	    // that order, C is sent first, then B, then A.
	    for(int i=len-1; i>=0 ; i--) {
	        Handler handler = headlerCopy.get(i);
    	 	if(handler != null) {
    	 		try {
    	 			// The Bundle is empty, so a receiver knows the event only from which Handler
    	 			// got the message.
    	 			Bundle bdata = new Bundle();
    	 			Message message = handler.obtainMessage();
    	 			message.setData(bdata);
    	 			handler.sendMessage(message);
    	 		} catch (Exception e) {
    	 			e.printStackTrace();
    	 		}
    	 	}
	    }
	}
	
	public static void registerPreLogoutHandler(onPreLogoutObserver handler) {
		mPreLogoutHandlers.add(handler);
	}
	public static void unRegisterPreLogoutHandler(onPreLogoutObserver handler) {
		mPreLogoutHandlers.remove(handler);
	}
	/**
	 * Observers run synchronously, so the caller continues only after every one returns; there is
	 * no try/catch here, so an exception from one observer skips the remaining ones and reaches
	 * the caller.
	 */
	public static void onPreLogoutEvents() {
		ArrayList<onPreLogoutObserver> headlerCopy = new ArrayList<onPreLogoutObserver>(mPreLogoutHandlers);
		Utility.OutputDebug("PreLogoutEvent");
	    int len = headlerCopy.size();
	    for(int i=len-1; i>=0 ; i--) {
	        onPreLogoutObserver handler = headlerCopy.get(i);
    	 	if(handler != null) {
    	 		handler.onPreLogout();
    	 	}
	    }
	}
	
	public static void registerLogoutHandler(Handler handler) {
		mLogoutHandlers.add(handler);
	}
	public static void unRegisterLogoutHandler(Handler handler) {
		mLogoutHandlers.remove(handler);
	}	
	public static void onLogoutEvents(int reason) {
		ArrayList<Handler> headlerCopy = new ArrayList<Handler>(mLogoutHandlers);
		Utility.OutputDebug("LogoutEvent: reason="+reason);
		if(ApplicationWrapper.GetGaaihoGoError()==4 )
		{
		}
		else if(ApplicationWrapper.GetGaaihoGoError()==15 )
		{
		}
	    int len = headlerCopy.size();
	    for(int i=len-1; i>=0 ; i--) {
	        Handler handler = headlerCopy.get(i);
    	 	if(handler != null) {
    	 		try {
    	 			Bundle bdata = new Bundle();
    	 			// Receivers read the logout cause from the "reason" key of the message data.
    	 			bdata.putInt("reason", reason);
    	 			Message message = handler.obtainMessage();
    	 			message.setData(bdata);
    	 			handler.sendMessage(message);
    	 		} catch (Exception e) {
    	 			e.printStackTrace();
    	 		}
    	 	}
	    }
	}
	
	public static void registerStateChangeHandler(Handler handler){
		mStateChangeHandlers.add(handler);
	}
	public static void unRegisterStateChangeHandler(Handler handler){
		mStateChangeHandlers.remove(handler);
	}	
	public static void onStateChangeEvents(int oldstate,int newstate) {
		Utility.OutputError("Login onStateChangeEvents "+oldstate+" "+newstate);
		ArrayList<Handler> headlerCopy = new ArrayList<Handler>(mStateChangeHandlers);
	    int len = headlerCopy.size();
	    for(int i=len-1; i>=0 ; i--) {
	        Handler handler = headlerCopy.get(i);
    	 	if(handler != null) {
    	 		try {
    	 			Bundle bdata = new Bundle();
    	 			// Receivers get both the old and the new state, under the keys "oldstate" and
    	 			// "newstate".
    	 			bdata.putInt("oldstate", oldstate);
    	 			bdata.putInt("newstate", newstate);
    	 			Message message = handler.obtainMessage();
    	 			message.setData(bdata);
    	 			handler.sendMessage(message);
    	 		} catch (Exception e) {
    	 			e.printStackTrace();
    	 		}
    	 	}
	    }
	}
	
}
