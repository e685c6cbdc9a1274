// Stand-in for the native core's SIP phone: the SIP server's configuration, accounts and the
// current user's login state ("sip" in core-data.json, each user's "sipaccount"), and the calls,
// which it keeps in "sip"."calls" and reports through the handlers that Java registered, on the
// main looper. A call that ends leaves its call message in the personal chat with the peer.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.sipphone.SipPhoneBridge;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@Implements(SipPhoneBridge.class)
public class ShadowSipPhoneBridge
{
	/**
	 * The handlers that Java objects registered, by handle. They are the process's, as the objects
	 * that hold the handles are: a new server (reset) keeps them.
	 */
	private static final LinkedHashMap<Long, SipPhoneBridge.SipLoginEvent> sLoginEvents = new LinkedHashMap<Long, SipPhoneBridge.SipLoginEvent>();
	private static final LinkedHashMap<Long, SipPhoneBridge.SipStateChangeEvent> sStateEvents = new LinkedHashMap<Long, SipPhoneBridge.SipStateChangeEvent>();
	private static final LinkedHashMap<Long, SipPhoneBridge.SipInfoChangeEvent> sInfoEvents = new LinkedHashMap<Long, SipPhoneBridge.SipInfoChangeEvent>();
	private static final LinkedHashMap<Long, SipPhoneBridge.SipSessionEvent> sSessionEvents = new LinkedHashMap<Long, SipPhoneBridge.SipSessionEvent>();
	private static long sNextHandle = 1;

	static JSONObject sip()
	{
		JSONObject sip = CoreData.data().optJSONObject("sip");
		return sip == null ? new JSONObject() : sip;
	}

	static JSONArray calls()
	{
		JSONArray calls = sip().optJSONArray("calls");
		if (calls == null)
		{
			calls = new JSONArray();
			ShadowSessionListWrapper.put(sip(), "calls", calls);
		}
		return calls;
	}

	static JSONObject call(long handle)
	{
		for (int i = 0; i < calls().length(); i++)
			if (calls().optJSONObject(i).optLong("handle") == handle)
				return calls().optJSONObject(i);
		return new JSONObject();
	}

	private static ArrayList<JSONObject> openCalls()
	{
		ArrayList<JSONObject> open = new ArrayList<JSONObject>();
		for (int i = 0; i < calls().length(); i++)
			if (calls().optJSONObject(i).optInt("state") != SipPhoneBridge.SSS_Close)
				open.add(calls().optJSONObject(i));
		return open;
	}

	private static <T> long register(LinkedHashMap<Long, T> map, T event)
	{
		long handle = sNextHandle++;
		map.put(handle, event);
		return handle;
	}

	private static <T> ArrayList<T> handlers(LinkedHashMap<Long, T> map)
	{
		return new ArrayList<T>(map.values());
	}

	@Implementation
	public static long RegisterLoginEvent(SipPhoneBridge.SipLoginEvent callback)
	{
		return register(sLoginEvents, callback);
	}

	@Implementation
	public static void UnRegisterLoginEvent(long handler)
	{
		sLoginEvents.remove(handler);
	}

	@Implementation
	public static long RegisterStateChangeEvent(SipPhoneBridge.SipStateChangeEvent event)
	{
		return register(sStateEvents, event);
	}

	@Implementation
	public static void UnRegisterStateChangeEvent(long handle)
	{
		sStateEvents.remove(handle);
	}

	@Implementation
	public static long RegisterSipInfoChangeEvent(SipPhoneBridge.SipInfoChangeEvent event)
	{
		return register(sInfoEvents, event);
	}

	@Implementation
	public static void UnRegisterSipInfoChangeEvent(long handle)
	{
		sInfoEvents.remove(handle);
	}

	@Implementation
	public static long RegisterSipSessionEvent(SipPhoneBridge.SipSessionEvent event)
	{
		return register(sSessionEvents, event);
	}

	@Implementation
	public static void UnRegisterSipSessionEvent(long handle)
	{
		sSessionEvents.remove(handle);
	}

	@Implementation
	public static int GetSipState()
	{
		return sip().optInt("state", SipPhoneBridge.SUS_Offline);
	}

	@Implementation
	public static boolean HasSipConfiguration()
	{
		return sip().optBoolean("configured");
	}

	@Implementation
	public static String GetPassword()
	{
		return sip().optString("password");
	}

	private static void setState(int state)
	{
		ShadowSessionListWrapper.put(sip(), "state", state);
		for (SipPhoneBridge.SipStateChangeEvent event : handlers(sStateEvents))
			event.OnSipStateChange();
	}

	/**
	 * Starts the login of the current user's SIP account and returns at once; the result comes to
	 * the login handlers: 0, or the code of an unknown account or a wrong password.
	 */
	@Implementation
	public static boolean Login(final String password)
	{
		if (!HasSipConfiguration() || GetSipState() == SipPhoneBridge.SUS_Logining)
			return false;
		ShadowSessionListWrapper.put(sip(), "state", SipPhoneBridge.SUS_Logining);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				setState(SipPhoneBridge.SUS_Logining);
				String account = TUserWrapper.getCurrentUser().getSipAccount();
				JSONObject found = CoreData.find("sipaccounts", "account", account);
				int result;
				if (found == null || account.isEmpty())
					result = SipPhoneBridge.ERR_SIP_USERNOTEXIST;
				else if (!found.optString("password").equals(password))
					result = SipPhoneBridge.ERR_SIP_INVALID_PASSWORD;
				else
					result = SipPhoneBridge.ERR_SIP_OK;
				if (result == SipPhoneBridge.ERR_SIP_OK)
					ShadowSessionListWrapper.put(sip(), "password", password);
				setState(result == SipPhoneBridge.ERR_SIP_OK ? SipPhoneBridge.SUS_Online : SipPhoneBridge.SUS_Offline);
				for (SipPhoneBridge.SipLoginEvent event : handlers(sLoginEvents))
					event.OnLoginResult(result, false);
			}
		});
		return true;
	}

	@Implementation
	public static void Logout()
	{
		ForceClosePhones();
		setState(SipPhoneBridge.SUS_Offline);
	}

	@Implementation
	public static boolean IsUserInSession(int userid)
	{
		for (JSONObject call : openCalls())
			if (call.optInt("userid") == userid)
				return true;
		return false;
	}

	@Implementation
	public static int GetSessionCount()
	{
		return openCalls().size();
	}

	/**
	 * A call to the user (OnlineFakeActivity passes the user's id). Without a SIP login the call
	 * waits for one, and the login handlers are asked to log in.
	 */
	@Implementation
	public static long StartPhone(int userid)
	{
		JSONObject user = CoreData.find("users", "userid", userid);
		if (user == null)
			return 0;
		boolean online = SipPhoneBridge.HasLogin();
		JSONObject call = newCall(user, SipPhoneBridge.SST_Selfstart,
				online ? SipPhoneBridge.SSS_WaitAnswer : SipPhoneBridge.SSS_WaitLogin);
		if (!online)
		{
			CoreData.post(new Runnable() {
				@Override
				public void run()
				{
					for (SipPhoneBridge.SipLoginEvent event : handlers(sLoginEvents))
						event.OnSipTryLogin();
				}
			});
		}
		return call.optLong("handle");
	}

	@Implementation
	public static void ForceClosePhones()
	{
		for (JSONObject call : openCalls())
			ShadowSessionListWrapper.put(call, "state", SipPhoneBridge.SSS_Close);
	}

	private static JSONObject newCall(JSONObject user, int type, int state)
	{
		long handle = 9001;
		for (int i = 0; i < calls().length(); i++)
			handle = Math.max(handle, calls().optJSONObject(i).optLong("handle") + 1);
		JSONObject call = new JSONObject();
		ShadowSessionListWrapper.put(call, "handle", handle);
		ShadowSessionListWrapper.put(call, "userid", user.optInt("userid"));
		ShadowSessionListWrapper.put(call, "peerid", user.optLong("peerid"));
		ShadowSessionListWrapper.put(call, "type", type);
		ShadowSessionListWrapper.put(call, "state", state);
		ShadowSessionListWrapper.put(call, "error", SipPhoneBridge.ERR_SIP_OK);
		calls().put(call);
		return call;
	}

	/**
	 * The server's part: the user of the id calls the current user. With a SIP login the call
	 * comes in; without one the login handlers hear that the user wants to call.
	 */
	public static void callIn(int userid)
	{
		final JSONObject user = CoreData.find("users", "userid", userid);
		if (!SipPhoneBridge.HasLogin())
		{
			CoreData.post(new Runnable() {
				@Override
				public void run()
				{
					for (SipPhoneBridge.SipLoginEvent event : handlers(sLoginEvents))
						event.OnSipLoginInvite(user.optLong("peerid"));
				}
			});
			return;
		}
		final long handle = newCall(user, SipPhoneBridge.SST_Callin, SipPhoneBridge.SSS_WaitAnswer).optLong("handle");
		tell(handle, "invite");
	}

	/**
	 * The server's part: the user of the id answers the current user's call to them, and the call
	 * runs.
	 */
	public static void answer(int userid)
	{
		for (JSONObject call : openCalls())
			if (call.optInt("userid") == userid && call.optInt("type") == SipPhoneBridge.SST_Selfstart
					&& call.optInt("state") == SipPhoneBridge.SSS_WaitAnswer)
				answered(call.optLong("handle"));
	}

	/** the call runs from now, and the session handlers hear that it was answered */
	static void answered(long handle)
	{
		ShadowSessionListWrapper.put(call(handle), "state", SipPhoneBridge.SSS_Running);
		ShadowSessionListWrapper.put(call(handle), "answered", System.currentTimeMillis());
		tell(handle, "accept", "running");
	}

	/** tells the session handlers of the call's event, as the core does */
	static void tell(final long handle, final String... events)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				for (String name : events)
					for (SipPhoneBridge.SipSessionEvent event : handlers(sSessionEvents))
					{
						if (name.equals("invite"))
							event.OnInvite(handle);
						else if (name.equals("accept"))
							event.OnAccept(handle);
						else if (name.equals("running"))
							event.OnRunning(handle);
						else if (name.equals("reject"))
							event.OnReject(handle);
						else if (name.equals("pause"))
							event.OnPause(handle);
						else if (name.equals("resume"))
							event.OnResume(handle);
						else if (name.equals("close"))
							event.OnClose(handle);
					}
			}
		});
	}

	/**
	 * Ends the call and leaves its message (PlatformBridge's text of the key) in the personal
	 * chat with the peer, from the current user.
	 */
	static void end(long handle, String messageKey)
	{
		JSONObject call = call(handle);
		if (call.optInt("state") == SipPhoneBridge.SSS_Close)
			return;
		ShadowSessionListWrapper.put(call, "state", SipPhoneBridge.SSS_Close);
		final JSONObject session = CoreData.find("sessions", "peerid", call.optLong("peerid"));
		if (session != null)
		{
			final long box = session.optLong("handle");
			long messageHandle = ShadowMobileMessage.nCreate();
			JSONObject message = ShadowMobileMessage.takeCreated(messageHandle);
			long id = 0;
			JSONArray messages = CoreData.data().optJSONArray("messages");
			for (int i = 0; i < messages.length(); i++)
				if (messages.optJSONObject(i).optLong("session") == box)
					id = Math.max(id, messages.optJSONObject(i).optLong("id"));
			long time = System.currentTimeMillis() / 1000;
			String text = PlatformBridge.getString(messageKey);
			ShadowSessionListWrapper.put(message, "session", box);
			ShadowSessionListWrapper.put(message, "id", id + 1);
			ShadowSessionListWrapper.put(message, "from", TUserWrapper.curUser());
			ShadowSessionListWrapper.put(message, "time", time);
			ShadowSessionListWrapper.put(message, "text", text);
			messages.put(message);
			ShadowSessionListWrapper.put(session, "lastmessage", text);
			ShadowSessionListWrapper.put(session, "time", time);
			CoreData.post(new Runnable() {
				@Override
				public void run()
				{
					MobileMessageWrapper.notifyMessagesAdded(box, true, false);
				}
			});
			ShadowSessionListWrapper.listChanged();
		}
		tell(handle, "close");
	}
}
