// Stand-in for the native client core: sign-in, sign-out and the login settings that
// ApplicationWrapper's native methods reach, the change of the password, and the server's version
// and licence ("server" in core-data.json). It accepts the accounts of core-data.json and tells
// Java of each state change as the core does. Signed in, its modules register the app's handlers
// of their links (notes, documents, tasks) through PlatformBridge, and drop them as it signs out.
// The server can't be reached while the device has no network: signed in, the core then goes
// local until the app tells it that the network is back. The server's kick-out is kickOut.
package com.velvivex.teampel.corestub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.login.LoginWrapper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;

@Implements(ApplicationWrapper.class)
public class ShadowApplicationWrapper
{
	private static int sState = ApplicationWrapper.GGS_Offline;
	private static int sError = ApplicationWrapper.GGERR_None;
	private static String sAccount = null;
	private static String sPassword = null;
	private static String sRootIP = null;
	private static int sRootPort = 0;
	/** saved login info by account, the last saved one last */
	private static LinkedHashMap<String, JniParameter> sLoginInfos = new LinkedHashMap<String, JniParameter>();
	/** whether the link handlers are registered */
	private static boolean sURLHandlers = false;
	/** whether the connection to the server broke */
	static boolean sNetFailed = false;
	/** the app whose connectivity changes the signed-in core watches, or null */
	private static Context sNetWatched = null;

	/**
	 * The core's connection notices that the device lost its network: the server can't be
	 * reached, and the core goes from online to local.
	 */
	private static final BroadcastReceiver sNetWatch = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (sState == ApplicationWrapper.GGS_Online && !deviceConnected())
			{
				sNetFailed = true;
				setState(ApplicationWrapper.GGS_Local);
			}
		}
	};

	static boolean deviceConnected()
	{
		NetworkInfo info = ((ConnectivityManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The core is back online once the device has its network again.
	 */
	static void reconnect()
	{
		if (sState == ApplicationWrapper.GGS_Local && sNetFailed && deviceConnected())
		{
			sNetFailed = false;
			setState(ApplicationWrapper.GGS_Online);
		}
	}

	/**
	 * The server kicks the signed-in account out: error 4 when it logged in elsewhere, 15 when
	 * the administrator does it. The core keeps the error and tells the app.
	 */
	public static void kickOut(int error)
	{
		sError = error;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				PlatformBridge.onKickout();
			}
		});
	}

	private static void registerURLHandlers(boolean register)
	{
		if (register == sURLHandlers)
			return;
		sURLHandlers = register;
		if (register)
		{
			PlatformBridge.registerNoteURLHandler();
			PlatformBridge.registerFileURLHandler();
			PlatformBridge.registerTaskURLHandler();
		}
		else
		{
			PlatformBridge.unRegisterNoteURLHandler();
			PlatformBridge.unRegisterFileURLHandler();
			PlatformBridge.unRegisterTaskURLHandler();
		}
	}

	/**
	 * A new server and core, for each test: Robolectric keeps static state between tests.
	 */
	public static void reset()
	{
		// the app's registrations live on in its static state; the new core starts without them
		registerURLHandlers(false);
		sState = ApplicationWrapper.GGS_Offline;
		sError = ApplicationWrapper.GGERR_None;
		sAccount = null;
		sPassword = null;
		sRootIP = null;
		sRootPort = 0;
		sLoginInfos.clear();
		sNetFailed = false;
		sNetWatched = null;
		CoreData.reset();
		ShadowTeampelVoteWrapper.reset();
		ShadowGUIImageWrapper.reset();
		ShadowProjectData.reset();
		ShadowMeWrapper.reset();
		ShadowTeampelUserList.reset();
		ShadowGroupData.reset();
		ShadowTeampelBroadcastWrapper.reset();
		ShadowTeampelNoteWrapper.reset();
		CoreFiles.reset();
		ShadowSessionListWrapper.reset();
		ShadowMobileMessage.reset();
		ShadowMobileMessageBox.reset();
		ShadowMobileMessagePlatformImage.reset();
		ShadowGUIImageWrapper.reset();
		ShadowTeampelTaskBridge.reset();
	}

	/**
	 * Starts a login and returns at once; its result comes as state changes: to online, or back
	 * to offline with the error of a wrong account or password.
	 */
	@Implementation
	public static boolean Login(final String account, final String password, boolean autoLogin)
	{
		if (sState != ApplicationWrapper.GGS_Offline)
			return false;
		setState(ApplicationWrapper.GGS_Logining);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				JSONObject user = CoreData.find("accounts", "account", account);
				if (user == null)
				{
					sError = ApplicationWrapper.GGERR_Account;
					setState(ApplicationWrapper.GGS_Offline);
				}
				else if (!user.optString("password").equals(password))
				{
					sError = ApplicationWrapper.GGERR_Password;
					setState(ApplicationWrapper.GGS_Offline);
				}
				else
				{
					sError = ApplicationWrapper.GGERR_None;
					sAccount = account;
					sPassword = password;
					setState(ApplicationWrapper.GGS_Online);
					sNetWatched = RuntimeEnvironment.getApplication();
					sNetWatched.registerReceiver(sNetWatch, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
					registerURLHandlers(true);
					LoginWrapper.onLoginEvents();
				}
			}
		});
		return true;
	}

	@Implementation
	public static void Logout()
	{
		if (sState == ApplicationWrapper.GGS_Offline)
			return;
		sAccount = null;
		sPassword = null;
		sNetFailed = false;
		if (sNetWatched != null)
			sNetWatched.unregisterReceiver(sNetWatch);
		sNetWatched = null;
		setState(ApplicationWrapper.GGS_Offline);
		registerURLHandlers(false);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				LoginWrapper.onLogoutEvents(0);
			}
		});
	}

	private static void setState(final int newstate)
	{
		final int oldstate = sState;
		sState = newstate;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				LoginWrapper.onStateChangeEvents(oldstate, newstate);
			}
		});
	}

	/**
	 * The core reaches the server while it is signed in.
	 */
	@Implementation
	public static boolean IsNetConnectNoTip()
	{
		return sState == ApplicationWrapper.GGS_Online;
	}

	@Implementation
	public static String GetResourcePath()
	{
		return CoreData.folder("resource");
	}

	@Implementation
	public static String GetCommonPath()
	{
		return CoreData.folder("common");
	}

	@Implementation
	public static String GetUserDataPath()
	{
		return CoreData.folder(sAccount);
	}

	@Implementation
	public static int GetGaaihoGoState()
	{
		return sState;
	}

	@Implementation
	public static int GetGaaihoGoError()
	{
		return sError;
	}

	@Implementation
	public static String GetUserAccount()
	{
		return sAccount;
	}

	@Implementation
	public static String GetUserPassword()
	{
		return sPassword;
	}

	@Implementation
	public static void SetRootIPPort(String ip, int port)
	{
		sRootIP = ip;
		sRootPort = port;
	}

	@Implementation
	public static JniParameter GetRootIPPort()
	{
		JniParameter param = new JniParameter();
		param.setStringValue("ip", sRootIP);
		param.setIntValue("port", sRootPort);
		return param;
	}

	@Implementation
	public static void SetLoginInfo(String account, String password, boolean remember, boolean autologin)
	{
		JniParameter info = new JniParameter();
		info.setStringValue("account", account);
		info.setStringValue("pwd", remember ? password : "");
		info.setIntValue("autologin", autologin ? 1 : 0);
		sLoginInfos.remove(account);
		sLoginInfos.put(account, info);
	}

	/**
	 * The saved info of the account; with no account, the last saved one. Null when none is saved.
	 */
	@Implementation
	public static JniParameter GetLoginInfo(String account)
	{
		if (account != null)
			return sLoginInfos.get(account);
		JniParameter last = null;
		for (JniParameter info : sLoginInfos.values())
			last = info;
		return last;
	}

	/**
	 * Takes the new password for the signed-in account and answers the change-password handlers.
	 */
	@Implementation
	public static boolean ChangePassword(String password)
	{
		JSONObject account = CoreData.find("accounts", "account", sAccount);
		if (sState != ApplicationWrapper.GGS_Online || account == null)
			return false;
		try
		{
			account.put("password", password);
		}
		catch (org.json.JSONException e)
		{
			throw new IllegalStateException(e);
		}
		sPassword = password;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ApplicationWrapper.onChangePasswordEvents(0);
			}
		});
		return true;
	}

	@Implementation
	public static String GetServerVersion()
	{
		return CoreData.data().optJSONObject("server").optString("version");
	}

	@Implementation
	public static String GetAuthCompany()
	{
		return CoreData.data().optJSONObject("server").optString("authcompany");
	}

	@Implementation
	public static String GetAuthStartTime()
	{
		return CoreData.data().optJSONObject("server").optString("authstart");
	}

	@Implementation
	public static String GetAuthEndTime()
	{
		return CoreData.data().optJSONObject("server").optString("authend");
	}
}
