// Stand-in for the native core's SIP call: a call of "sip"."calls" in core-data.json, whose
// native pointer is its "handle"; what the user does to it changes its state there and is told
// to the session handlers, and a call that ends leaves its call message in the chat.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.sipphone.SipPhoneBridge;
import com.velvivex.teampel.sipphone.SipSession;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Looks up each call by its handle in ShadowSipPhoneBridge's calls, where an unknown handle gives
 * an empty object, so most getters read 0, false or empty. Most actions check the call's state,
 * change it in place and post matching events to the session handlers. nClose picks the call
 * message by state and type, and closes a call that waits for login with no message or event.
 */
@Implements(SipSession.class)
public class ShadowSipSession
{
	private static JSONObject call(long handle)
	{
		return ShadowSipPhoneBridge.call(handle);
	}

	private static int state(long handle)
	{
		return call(handle).optInt("state");
	}

	private static void setState(long handle, int state, String... events)
	{
		ShadowSessionListWrapper.put(call(handle), "state", state);
		ShadowSipPhoneBridge.tell(handle, events);
	}

	@Implementation
	public static int nGetSessionID(long nativeSession)
	{
		return (int)nativeSession;
	}

	@Implementation
	public static long nGetTeampelUser(long nativeSession)
	{
		return call(nativeSession).optLong("peerid");
	}

	@Implementation
	public static int nGetSessionType(long nativeSession)
	{
		return call(nativeSession).optInt("type");
	}

	@Implementation
	public static int nGetSessionState(long nativeSession)
	{
		return state(nativeSession);
	}

	@Implementation
	public static int nGetErrorValue(long nativeSession)
	{
		return call(nativeSession).optInt("error");
	}

	@Implementation
	public static String nGetSessionName(long nativeSession)
	{
		JSONObject user = CoreData.find("users", "userid", call(nativeSession).optInt("userid"));
		return user == null ? "" : user.optString("name");
	}

	/** the minutes and seconds since the call was answered, by the device's clock */
	@Implementation
	public static String nGetRunningTimeStr(long nativeSession)
	{
		long seconds = (System.currentTimeMillis() - call(nativeSession).optLong("answered")) / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/** an incoming call that waits for an answer is answered and runs */
	@Implementation
	public static void nAccept(long nativeSession)
	{
		if (state(nativeSession) == SipPhoneBridge.SSS_WaitAnswer)
			ShadowSipPhoneBridge.answered(nativeSession);
	}

	@Implementation
	public static void nReject(long nativeSession)
	{
		if (state(nativeSession) == SipPhoneBridge.SSS_WaitAnswer)
			ShadowSipPhoneBridge.end(nativeSession, "phone_message_ownerreject");
	}

	@Implementation
	public static void nCancel(long nativeSession, int reason)
	{
		ShadowSipPhoneBridge.end(nativeSession, "phone_message_ownercancel");
	}

	@Implementation
	public static void nClose(long nativeSession)
	{
		int state = state(nativeSession);
		if (state == SipPhoneBridge.SSS_WaitLogin)
			ShadowSessionListWrapper.put(call(nativeSession), "state", SipPhoneBridge.SSS_Close);
		else if (state == SipPhoneBridge.SSS_Running || state == SipPhoneBridge.SSS_Pause)
			ShadowSipPhoneBridge.end(nativeSession, "phone_message_stop");
		else if (call(nativeSession).optInt("type") == SipPhoneBridge.SST_Callin)
			ShadowSipPhoneBridge.end(nativeSession, "phone_message_ownerreject");
		else
			ShadowSipPhoneBridge.end(nativeSession, "phone_message_ownercancel");
	}

	@Implementation
	public static void nPause(long nativeSession)
	{
		if (state(nativeSession) == SipPhoneBridge.SSS_Running)
			setState(nativeSession, SipPhoneBridge.SSS_Pause, "pause");
	}

	@Implementation
	public static void nResume(long nativeSession)
	{
		if (state(nativeSession) == SipPhoneBridge.SSS_Pause)
			setState(nativeSession, SipPhoneBridge.SSS_Running, "resume");
	}

	@Implementation
	public static boolean nIsSpeakerMute(long nativeSession)
	{
		return call(nativeSession).optBoolean("speakermute");
	}

	@Implementation
	public static void nSetSpeakerMute(long nativeSession, boolean mute)
	{
		ShadowSessionListWrapper.put(call(nativeSession), "speakermute", mute);
	}

	@Implementation
	public static boolean nIsMicMute(long nativeSession)
	{
		return call(nativeSession).optBoolean("micmute");
	}

	@Implementation
	public static void nSetMicMute(long nativeSession, boolean mute)
	{
		ShadowSessionListWrapper.put(call(nativeSession), "micmute", mute);
	}
}
