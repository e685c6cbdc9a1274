/*
 * Wraps native calls for login, stored credentials, paths, server address, foreground and
 * background state, limits and account details, and keeps two Java-side registries. The first
 * registry maps a URL type to its handlers. Adding the first handler for a type calls the native
 * registerURLScheme, and removing the last one calls the native unRegisterURLScheme, so the native
 * layer holds only types that have at least one handler. The lookup methods ask handlers in
 * registration order and stop at the first useful answer. The second registry holds Android
 * Handlers that onChangePasswordEvents posts a result message to.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationWrapper {
	
	/**
	 * Each callback tells the lookup methods below whether this handler answered. A null string, a
	 * project ID of zero or less, or false passes the request on to the next handler registered
	 * for the same type.
	 */
	public static interface ITeampelURLHandler {
		public String onGetURLDisplayText(String urlType, String urlParam, String lastDisplayText);
		public String onGetURLDisplayIcon(String urlType, String urlParam);
		public int onGetProjectOfURL(String urlType, String urlParam);
		public boolean onClickURL(String urlType, String urlParam);
	}
	
	public static native boolean Login(String account,String password,boolean autoLogin);
	public static native void Logout();
	public static native String GetUserAccount();
	public static native String GetUserPassword();
	
	public static native boolean IsLocalStateTryLogin();
	public static native boolean IsLocalStateAutoLogining();
	
	
	public static native void SetLoginInfo(String account, String password , boolean remember , boolean autologin);
	public static native JniParameter GetLoginInfo(String account);
	
	public static native String GetUserDataPath();
	public static native String GetCommonPath();
	public static native String GetResourcePath();
	
	public static native void SetRootIPPort(String ip,int port);
	public static native JniParameter GetRootIPPort();
	
	public static native boolean IsNetConnectNoTip();

	public static native void TestDB();
	public static native boolean ChangePassword(String password);

	public static native void EnterForeground();
	public static native void EnterBackground();
	public static native boolean IsOnBackground();
	
	public static native int GetUploadFileMaxSize();
	public static native int GetEmoticonMaxNum();
	public static native String GetServerVersion();


	
	public static native int GetGroupUserMaxNum();
	public static native int GetProjectUserMaxNum();
	
	public static native String GetAuthCompany();
	public static native String GetAuthStartTime();
	public static native String GetAuthEndTime();
	
	
	public static native int GetGaaihoGoState();
	public static native int GetGaaihoGoError();
	public static native int GetGaaihoDisplayState();
	
	private static native void registerURLScheme(String urlType);
	private static native void unRegisterURLScheme(String urlType);
	
	/**
	 * Every list stored here is non-empty, because unRegisterURLScheme removes the entry as soon
	 * as its last handler goes. No synchronization is done, so callers share it on whatever
	 * threads they use.
	 */
	static private HashMap<String, ArrayList<ITeampelURLHandler>> mURLSchemeHandlersMap = new HashMap<String, ArrayList<ITeampelURLHandler>>();
	
	/**
	 * Registering the same handler twice stores it twice, but the native registration happens only
	 * once, when the type's list is created.
	 */
	static public void registerURLScheme(String urlType, ITeampelURLHandler handler)
	{
		ArrayList<ITeampelURLHandler> handlers = mURLSchemeHandlersMap.get(urlType);
		if (handlers == null) {
			handlers = new ArrayList<ITeampelURLHandler>();
			mURLSchemeHandlersMap.put(urlType, handlers);
			registerURLScheme(urlType);
		}
		handlers.add(handler);
	}
	
	/**
	 * ArrayList.remove drops only the first matching entry, so a handler added twice needs two
	 * calls to go. An unknown type is ignored.
	 */
	static public void unRegisterURLScheme(String urlType, ITeampelURLHandler handler)
	{
		ArrayList<ITeampelURLHandler> handlers = mURLSchemeHandlersMap.get(urlType);
		if (handlers != null) {
			handlers.remove(handler);
			if (handlers.isEmpty()) {
				mURLSchemeHandlersMap.remove(urlType);
				unRegisterURLScheme(urlType);
			}
		}
	}
	
	/**
	 * The first non-null text wins. If handler A returns null and handler B returns "x", the
	 * result is "x" and later handlers are never asked. It returns null when the type has no
	 * handlers or none answers.
	 */
	static public String getURLDisplayText(String urlType, String urlParam, String lastDisplayText)
	{
		ArrayList<ITeampelURLHandler> handlers = mURLSchemeHandlersMap.get(urlType);
		if (handlers != null) {
			for (ITeampelURLHandler handler : handlers) {
				String text = handler.onGetURLDisplayText(urlType, urlParam, lastDisplayText);
				if (text != null)
					return text;
			}
		}
		return null;
	}
	
	static public String getURLDisplayIcon(String urlType, String urlParam)
	{
		ArrayList<ITeampelURLHandler> handlers = mURLSchemeHandlersMap.get(urlType);
		if (handlers != null) {
			for (ITeampelURLHandler handler : handlers) {
				String iconName = handler.onGetURLDisplayIcon(urlType, urlParam);
				if (iconName != null)
					return iconName;
			}
		}
		return null;
	}
	
	/**
	 * The loop stops at the first handler that returns true. It returns false when the type is
	 * unknown or every handler declines.
	 */
	static public boolean clickURL(String urlType, String urlParam)
	{
		boolean isHandled = false;
		ArrayList<ITeampelURLHandler> handlers = mURLSchemeHandlersMap.get(urlType);
		if (handlers != null) {
			for (ITeampelURLHandler handler : handlers) {
				if (handler.onClickURL(urlType, urlParam)) {
					isHandled = true;
					break;
				}
			}
		}
		return isHandled;
	}
	
	/**
	 * Only a positive ID counts as an answer, so a handler returning 0 or -1 is skipped. The
	 * result is 0 when no handler gives a positive ID.
	 */
	static public int getProjectOfURL(String urlType, String urlParam)
	{
		ArrayList<ITeampelURLHandler> handlers = mURLSchemeHandlersMap.get(urlType);
		if (handlers != null) {
			for (ITeampelURLHandler handler : handlers) {
				int projectID = handler.onGetProjectOfURL(urlType, urlParam);
				if (projectID > 0)
					return projectID;
			}
		}
		return 0;
	}
	
	


	final static public int LOGIN_Step_Trans = 0;
	final static public int LOGIN_Step_UpdateDB = 1;
	
	final static public int GGERR_None = 0;
	final static public int GGERR_Account = 1;
	final static public int GGERR_Password = 2;
	final static public int GGERR_InterErr = 3;
	final static public int GGERR_KickOut = 4;
	final static public int GGERR_LOGINERR = 5;
	final static public int GGERR_UploadPrivPubKey = 6;
	final static public int GGERR_GegServerErr = 7;
	final static public int GGERR_GegInfoError = 8;
	final static public int GGERR_GegExpired = 9;
	final static public int GGERR_Proxy = 10;
	
	final static public int GGERR_BindMachine = 11;
	final static public int GGERR_BindMachineRefused = 12;
	final static public int GGERR_BMSendFailed = 13;
	final static public int GGERR_CanelBindMachine = 14;
	
	final static public int GGERR_KickOut_BY_GEG = 15;
	final static public int GGERR_KickOut_BY_GEG_Admin = 16;
	final static public int GGERR_Locallogin_PasswordErr = 17;
	final static public int GEERR_GEG_CannotLocalLogin = 18;
	
	final static public int GEERR_GEG_UserInvite = 19;
	final static public int GEERR_P2PCore_LowVersion = 20;
	final static public int GEERR_GEG_RecorderNoUse = 21;
	final static public int GEERR_DB_UpdateErr = 22;
	
	final static public int GEERR_NoRoot = 23;
	final static public int GGERR_ServerErr = 24;
	final static public int GGERR_SameAccount = 25;
	final static public int GGERR_NetKeyChange = 26;
	
	static public final int GGS_Online = 1;
	static public final int GGS_Local = 2;
	static public final int GGS_Logining = 0;
	static public final int GGS_Logouting = 3;
	static public final int GGS_Offline = 4;
	
	static public final int GDS_Online = 0;
	static public final int GDS_Busy = 1;
	static public final int GDS_Away = 2;
	static public final int GDS_Invisible = 3;
	static public final int GDS_Offline = 4;
	
	static public final int GAAIHO_SVR_PEER_MAX = 10000;
	
	/**
	 * Duplicates are allowed, and unRegisterChangePasswordHandler removes one occurrence per call.
	 */
	private static ArrayList<Handler> mChangePasswordHandlers = new ArrayList<Handler>();
	
	static public void registerChangePasswordHandler(Handler handler)
	{
		mChangePasswordHandlers.add(handler);
	}
	
	static public void unRegisterChangePasswordHandler(Handler handler)
	{
		mChangePasswordHandlers.remove(handler);
	}
	
	/**
	 * The copy lets handlers be added or removed while the loop runs without breaking the
	 * iteration. Handlers are visited from the last registered to the first. Each gets its own
	 * Bundle with the code under "result". A failure in one send is caught, so the remaining
	 * handlers are still notified.
	 */
	static public void onChangePasswordEvents(int result) 
	{
		ArrayList<Handler> copyList = new ArrayList<Handler>(mChangePasswordHandlers);
		Utility.OutputDebug("ChangePasswordEvent");
		for (int i = copyList.size() - 1; i >= 0; i--) {
			Handler handler = copyList.get(i);
			if (handler != null) {
				try {
					Bundle data = new Bundle();
					data.putInt("result", result);
					Message msg = handler.obtainMessage();
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns an empty string when there is no PackageManager, when the package lookup throws, or
	 * when versionName is null or empty. Otherwise it returns the package's versionName.
	 */
	static public String GetVersionName(Context c)
	{
		String versionName = "";
        PackageManager pm = c.getPackageManager();
        if(pm != null) {
        	try {
        		PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
        		if(pi != null && pi.versionName != null && pi.versionName.length()>0)
					versionName = pi.versionName;
        	}
	        catch(PackageManager.NameNotFoundException e) {
	        	e.printStackTrace();
	        	Utility.OutputError("AboutActivity.GetVersionName, catch an exception when call getPackageInfo()");
	        }
        }
        
        return versionName;
	}
	
}
