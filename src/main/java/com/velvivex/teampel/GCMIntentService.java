/*
 * Keeps the app registered for push messages through either GCM or JPush, tells the server the
 * device id through PushManagerWrapper, and turns incoming messages into notification refreshes.
 * GCM wins over JPush: a GCM success unregisters JPush, and a JPush success while GCM is
 * registered stops JPush. All state is static and shared between the GCM callbacks and the JPush
 * entry points. A message that arrives before the native layer is initialised is parked in mExtras
 * and mContext, and a later call to tryMessageAction replays it.
 */
package com.velvivex.teampel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * The same sender value goes to the base class constructor and to GCMRegistrar.register, so
	 * both sides use one sender.
	 */
	public static final String SENDER_ID = "529684682642";
	
	/**
	 * Holds at most one pending message, the latest. It is filled only while JavaNativeWrapper is
	 * not initialised and is cleared whenever a message is handled.
	 */
	private static Bundle mExtras;
	private static Context mContext;

	/**
	 * The GCM id is sent to the server as is, while the JPush id gets a "JPUSH_" prefix.
	 * hasDeviceId becomes 1 on either success but is reset to 0 only when GCM is unregistered.
	 */
	public static String deviceID_GCM = "";
	public static String deviceID_JPUSH = "";
	public static int hasDeviceId = 0;
	public static boolean isRegisterGCM = false;
	public static boolean isRegisterJPUSH = false;
	/**
	 * Set by unRegisterPush. While it is set, both message handlers drop incoming messages, and
	 * the next onLogin re-registers both services.
	 */
	public static boolean isUnRegister = false;
	public static boolean isLogin = false;
	
	public GCMIntentService(){
		super(SENDER_ID);
	}
	
	public static void setIsLogin(boolean islogin){

		isLogin = islogin;
		Utility.OutputDebug("JPush message setIsLogin " + isLogin);
	}
	
	public static void onLogin(Context context){

		// The flag is cleared before registering, so a second onLogin does not register a second
		// time.
		if(isUnRegister){

			isUnRegister = false;
			registerGCM(context);
			GCMIntentService.registerJPush(context);
		}
	}

	public static boolean isLogin(){

		return isLogin;
	}
	
	/**
	 * Init and resume start JPush again after an earlier stopPush. If an id is already known it is
	 * reported right away through onRegisterJPushSuccess; an empty id reports nothing here.
	 */
	public static void registerJPush(Context context){
		
		Utility.OutputDebug("registerJPush....");
		JPushInterface.setDebugMode(true);
		JPushInterface.init(context);
		JPushInterface.resumePush(context);

        String regId = JPushInterface.getRegistrationID(context);
        if(!regId.equals("")){

        	Utility.OutputDebug("Already registered,try to resume");
            onRegisterJPushSuccess(context, regId);
        }
	}
	
	/**
	 * A failed device or manifest check returns silently after printing the stack trace, so
	 * register runs only when both pass. The id itself arrives later in onRegistered.
	 */
	public static void registerGCM(Context context) {

		Utility.OutputDebug("registerGCM");

        try {
        	GCMRegistrar.checkDevice(context);
        }
        catch (Exception e){
			e.printStackTrace();
			return;
		}
        
        try {
			GCMRegistrar.checkManifest(context);
        }
        catch (Exception e){
			e.printStackTrace();
			return;
		}
        
		GCMRegistrar.register(context, SENDER_ID);
	}
	
	public static void onRegisterJPushSuccess(Context context, String registrationId) {
		
		Utility.OutputDebug("JPUSH Register registrationId:" + registrationId);

		// If GCM already holds an id, the JPush id is never reported and JPush is stopped, so the
		// server keeps a single id for the device.
		if(!isRegisterGCM){

			isRegisterJPUSH = true;
			
			hasDeviceId = 1;
			deviceID_JPUSH = "JPUSH_" + registrationId;
			SendDeviceToZeon(deviceID_JPUSH);
		}
		else{
			JPushInterface.stopPush(context);
		}
	}

	public static void onRegisterGCMSuccess(Context context, String registrationId) {
		
		Utility.OutputDebug("C2DMReceiver Register registrationId:" + registrationId);

		// This acts only if JPush was registered. It reports the JPush id as unregistered and
		// stops JPush before the GCM id is sent.
		unRegisterJPUSH(context);
		
		hasDeviceId = 1;
		isRegisterGCM = true;

		//用GCM id，不加前缀
		deviceID_GCM = registrationId;
		SendDeviceToZeon(deviceID_GCM);
	}
	
	/**
	 * Both kinds of id take this path with the same fixed arguments; the "JPUSH_" prefix is the
	 * only thing that tells them apart.
	 */
	public static void SendDeviceToZeon(String registrationId) {
		
		int devicetype = 0;
		int autologin = 1;
		String dstring = registrationId;
		PushManagerWrapper.onReg(devicetype, autologin, null, dstring);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		
		onRegisterGCMSuccess(context, registrationId);
	}
	
	public static void unRegisterPush(Context context){
		
		Utility.OutputDebug("unRegisterGCM");
		// Set before unregistering, so messages that arrive during teardown are already dropped.
		isUnRegister = true;

		unRegisterGCM(context);
		unRegisterJPUSH(context);
	}
	
	private static void unRegisterGCM(Context context){
		
		// Server notification and local state reset happen before the device checks, so a failed
		// check still leaves the app marked as unregistered.
		if(isRegisterGCM){
			
			int devicetype = 0;
			int unreghard = 1;
			String dstring = deviceID_GCM;
			PushManagerWrapper.onUnReg(devicetype, unreghard, null, dstring);

			isRegisterGCM = false;
			
			deviceID_GCM = "";
			hasDeviceId = 0;
			
			Utility.OutputDebug("C2DMReceiver UnRegister");
			
	        try {
	        	GCMRegistrar.checkDevice(context);
	        }
	        catch (Exception e){
				e.printStackTrace();
				return;
			}
	        
	        try {
				GCMRegistrar.checkManifest(context);
	        }
	        catch (Exception e){
				e.printStackTrace();
				return;
			}
	        
			String tmpid = GCMRegistrar.getRegistrationId(context);
			// GCMRegistrar is asked to unregister only when it still holds a stored id.
			if(!tmpid.equals("")){
			
				GCMRegistrar.unregister(context);
			}
		}
	}
	
	private static void unRegisterJPUSH(Context context){
		
		if(isRegisterJPUSH){

			int unreghard = 1;
			int devicetype = 0;
			String dstring = deviceID_JPUSH;
			PushManagerWrapper.onUnReg(devicetype, unreghard, null, dstring);

			isRegisterJPUSH = false;

			deviceID_JPUSH = "";

			JPushInterface.stopPush(context);
		}
	}
                        
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Utility.OutputDebug("C2DMReceiver onUnRegistered");
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		
		Utility.OutputDebug("C2DMReceiver message");
		// Messages are ignored while logging in or after logout.
		if(isLogin()){
			
			Utility.OutputDebug("C2DMReceiver message onLogin");
			return;
		}

		if(isUnRegister){
			
			Utility.OutputDebug("C2DMReceiver message onUnRegister");
			return;
		}

		Bundle bundle = intent.getExtras();
		if(bundle == null){
			
			return;
		}

		Utility.OutputInfo("C2DMReceiver message, has extras " + bundle.toString());
		
		startTeampelService(context);
		
		// Before the native layer is ready, the bundle is copied and stored, replacing any earlier
		// pending message. startTeampelService has already run, so the service can later call
		// tryMessageAction.
		if(!JavaNativeWrapper.mInitialized){
			
			Utility.OutputInfo("C2DMReceiver message, jni no ready return ");
			mExtras = new Bundle(bundle);
			mContext = context;
		}
		else{
			
			mExtras = null;
			mContext = null;
			messageAction(context, bundle);
		}
	}
	
	/**
	 * Same flow as onMessage, for messages delivered through JPush.
	 */
	public static void onJPushMessage(Context context, Intent intent) {

		Utility.OutputDebug("JPush message");
		if(isLogin()){
			
			Utility.OutputDebug("JPush message onLogin");
			return;
		}

		if(isUnRegister){
			
			Utility.OutputDebug("JPush message onUnRegister");
			return;
		}
		
		Bundle bundle = intent.getExtras();
		if(bundle == null){
			
			return;
		}

		Utility.OutputInfo("JPush message, has extras " + bundle.toString());
		
		startTeampelService(context);
		
		if(!JavaNativeWrapper.mInitialized){
			
			Utility.OutputInfo("JPush message, jni no ready return ");
			mExtras = new Bundle(bundle);
			mContext = context;
		}
		else{
			
			mExtras = null;
			mContext = null;
			messageAction(context, bundle);
		}
	}
	
	public static void tryMessageAction(){

		
		// Returns without doing anything unless a message is pending. The pending state is cleared
		// after it is handled, so each message is replayed at most once.
		if(mContext == null || mExtras == null){
			
			return;
		}

		Utility.OutputInfo("tryMessageAction ");
		messageAction(mContext, mExtras);
		mExtras = null;
		mContext = null;
	}
	
	/**
	 * The result is a notification type computed from owner.type, plus mtype when owner.type is
	 * 100. The JSON comes first from the "d" extra. A missing "d", a failed number parse or a
	 * non-object value throws a RuntimeException, which switches to parsing the whole
	 * bundle.toString() text. Each JSON path falls back to a plain text scan when a field is
	 * missing.
	 */
	public static void messageAction(Context context, Bundle bundle){

		//{"d":{"message":"cc","owner":{"displayName":"...","type":300},"countUnread":1},"badge":1}
		//{"d":{"message":"cc","owner":{"displayName":"...","type":100},"countUnread":1},"badge":1}
		int type = 0;
		int mtype = 0;
		
		// first try the "d" extra, fall back to bundle.toString()
		try{
			
			String message = bundle.getString("d");
			JSONTokener js = new JSONTokener(message);
			
			try {

				JSONObject json = (JSONObject)js.nextValue();
				JSONObject owner = json.getJSONObject("owner");
				type = owner.getInt("type");
				if(type == 100)
		        	mtype = json.getInt("mtype");
			}
			catch(JSONException e){
				
				e.printStackTrace();

				//"type":300
				int tmpindex = message.indexOf("\"type\":");
				// 7 is the length of "type":. The number runs up to the next comma after it.
				if(tmpindex >=0 && tmpindex < message.length()){
					
					int tmpindex2 = message.indexOf(",", tmpindex);
					if(tmpindex2 >=0 && tmpindex2 < message.length()){
						
						String typestr = message.substring(tmpindex + 7, tmpindex2);
						type = Integer.parseInt(typestr);
					}
				}

				if(type == 100){
					
					//"mtype":300
					tmpindex = message.indexOf("\"mtype\":");
					if(tmpindex >=0 && tmpindex < message.length()){
						
						int tmpindex2 = message.indexOf("}", tmpindex);
						if(tmpindex2 >=0 && tmpindex2 < message.length()){
							
							String typestr = message.substring(tmpindex + 8, tmpindex2);
							mtype = Integer.parseInt(typestr);
						}
					}
				}
			}
		}
		catch(RuntimeException e){
		
			e.printStackTrace();
			
			//bundle.toString()
			String message = bundle.toString();
			// Strips the "Bundle[" ... "]" wrapper so the rest can be read as a JSON object.
			if(message.startsWith("Bundle[")){
				
				message = message.substring(7);
			}
			if(message.endsWith("]")){
				
				message = message.substring(0, message.length() - 1);
			}
	
			JSONTokener js = new JSONTokener(message);
			
			try {
	
				JSONObject json = (JSONObject)js.nextValue();
				// A badge field is required here; without it a JSONException moves parsing to the
				// text scan.
				json.getInt("badge");
				JSONObject json_d = json.getJSONObject("d");
				JSONObject owner = json_d.getJSONObject("owner");
				type = owner.getInt("type");
				if(type == 100)
		        	mtype = json_d.getInt("mtype");
			} 
			catch(JSONException je){
				
				je.printStackTrace();

				int tmpindex = message.indexOf("\"type\":");
				if(tmpindex >=0 && tmpindex < message.length()){
				
					int tmpindex2 = message.indexOf(",", tmpindex);
					int tmpbrace = message.indexOf("}", tmpindex);
					// The number ends at whichever comes first, a comma or a closing brace. For
					// example, in "type":300},"countUnread" the brace comes first, so the text
					// taken is "300".
					if(tmpbrace >= 0 && (tmpindex2 < 0 || tmpbrace < tmpindex2))
						tmpindex2 = tmpbrace;
					if(tmpindex2 >=0 && tmpindex2 < message.length()){
						
						String typestr = message.substring(tmpindex + 7, tmpindex2);
						type = Integer.parseInt(typestr);
					}
				}

				if(type == 100){
					
					//"mtype":300
					tmpindex = message.indexOf("\"mtype\":");
					if(tmpindex >=0 && tmpindex < message.length()){
						
						int tmpindex2 = message.indexOf("}", tmpindex);
						if(tmpindex2 >=0 && tmpindex2 < message.length()){
							
							String typestr = message.substring(tmpindex + 8, tmpindex2);
							mtype = Integer.parseInt(typestr);
						}
					}
				}
			}
		}
		
		// Mapping: 100 becomes 0, or 5 when mtype is 300; 200 becomes 2; 300 becomes 1; any other
		// value passes through unchanged.
		if(type == 100){
			
			type = 0;
			if(mtype == 300)
				type = 5;
		}

		if(type == 200)
			type = 2;
		if(type == 300)
			type = 1;

		Utility.OutputDebug("onRecvNewMsg PUSH");
		NotificationWrapper.refreshNotification(context, type);
	}

	private static void startTeampelService(Context context){
		
		// The service is started for every accepted message, before it is parsed or deferred.
		Intent serviceintent = new Intent().setClass(context, TeampelService.class);
		ComponentName servicename = context.startService(serviceintent);
		Utility.OutputDebug("GCM onMessage serviceintent" + servicename.toString());
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Utility.OutputDebug("C2DMReceiver onDeletedMessages");
	}
	
    @Override
    public void onError(Context context, String errorId) {
    	Utility.OutputDebug("C2DMReceiver error:" + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	Utility.OutputDebug("C2DMReceiver onRecoverableError");
        // The retry decision is left to the base class.
        return super.onRecoverableError(context, errorId);
    }
}
