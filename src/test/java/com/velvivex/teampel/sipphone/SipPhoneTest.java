/*
 * Robolectric tests of the SIP phone flows. They drive MainActivity through TeampelHost, and
 * ShadowSipPhoneBridge plays the other side; the calls and their states are read back from the
 * core stub under "sip"/"calls". Each test first logs a user in, and SIP login is done from row 6
 * of the user's own card, which is drawer item 0. The call screen is a real activity that the app
 * only asks the system to start. callScreen takes that started intent and builds the activity from
 * it, keeping the controller in mCall so that teardown destroys it before the main controller.
 */
package com.velvivex.teampel.sipphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelSipPhoneSessionActivity;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.corestub.ShadowSipPhoneBridge;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.online.OnlineFakeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SIP phone: logging in to it from one's own card, a call that comes in, the call screen, and
 * the call's message in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SipPhoneTest
{
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	/**
	 * Controller of the call screen once callScreen has built one; it stays null until then.
	 */
	private ActivityController<TeampelSipPhoneSessionActivity> mCall;

	@Before
	public void logIn()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		// Destroys the call screen first; this is skipped when no test built one, or when a test
		// destroyed it and cleared the field itself.
		if (mCall != null)
			mCall.pause().stop().destroy();
		mController.pause().stop().destroy();
	}

	private ZFakeActivity openSipLogin()
	{
		// Drawer item 0 is the user's own card; clicking row 6 of its list puts the SIP login
		// screen on top.
		ZFakeActivity me = TeampelHost.openDrawerItem(mActivity, 0);
		TeampelHost.clickRow((ListView)me.findViewById(R.id.list), 6);
		return mActivity.getTopFakeActivity();
	}

	/** logs in to the SIP phone from one's card and goes back to the main screen */
	private void sipLogIn(String password)
	{
		logInWith(openSipLogin(), password);
		// Back leaves the card, so later steps start from the main screen and find the session
		// list on top; idle runs the pending looper work.
		mActivity.onBackPressed();
		TeampelHost.idle();
	}

	private static void logInWith(ZFakeActivity login, String password)
	{
		((EditText)login.findViewById(R.id.sip_password)).setText(password);
		// Title bar button -1 is the login button; it is disabled until a password is typed.
		TeampelHost.tap(TeampelHost.titleBarButton(login, -1));
	}

	/** the call screen that the app has asked the system to start */
	private TeampelSipPhoneSessionActivity callScreen()
	{
		// getNextStartedActivity takes the intent the app asked to start; the assertion fails the
		// test if something other than the call screen was started.
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(TeampelSipPhoneSessionActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume with that intent, so it sees
		// the same extras the app put in.
		mCall = Robolectric.buildActivity(TeampelSipPhoneSessionActivity.class, intent).setup();
		TeampelHost.idle();
		return mCall.get();
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static int layer(Activity screen)
	{
		// The call screen shows one layer of its ViewAnimator at a time: the tests see 0 while
		// calling out, 1 while a call rings in and 2 once a call runs.
		return ((ViewAnimator)screen.findViewById(R.id.sip_layers)).getDisplayedChild();
	}

	@Test
	public void theSipRowOfOnesCardLogsInToTheSipPhone()
	{
		ZFakeActivity login = openSipLogin();
		assertTrue(login instanceof SipLoginActivity);
		// The account shown comes from the user's stored SIP data, and the login button starts
		// disabled.
		assertEquals("2001", ((TextView)login.findViewById(R.id.sip_account)).getText().toString());
		assertFalse(TeampelHost.titleBarButton(login, -1).isEnabled());

		logInWith(login, "alice-sip");
		assertEquals("Logged in to the SIP phone.", ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.getTopFakeActivity() instanceof SipLoginActivity);
		// After login, card row 6 ends with the account and a logged-in mark, and the bridge
		// reports a login.
		assertTrue(TeampelHost.rowText((ListView)mActivity.getTopFakeActivity().findViewById(R.id.list), 6)
				.endsWith("2001(logged in)"));
		assertTrue(SipPhoneBridge.HasLogin());
	}

	@Test
	public void aWrongSipPasswordIsToldAndCleared()
	{
		// A wrong password keeps the login screen on top, clears the field and disables the button
		// again.
		logInWith(openSipLogin(), "nope");
		ZFakeActivity login = mActivity.getTopFakeActivity();
		assertTrue(login instanceof SipLoginActivity);
		assertEquals("Wrong SIP password.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText)login.findViewById(R.id.sip_password)).getText().toString());
		assertFalse(TeampelHost.titleBarButton(login, -1).isEnabled());
		assertFalse(SipPhoneBridge.HasLogin());
	}

	@Test
	public void anIncomingCallShowsTheCallScreenAndIsAnswered()
	{
		sipLogIn("alice-sip");
		// callIn(2) makes the fake bridge ring with caller 2. The screen shows the name with the
		// SIP number in brackets, on the ringing layer 1.
		ShadowSipPhoneBridge.callIn(2);
		TeampelHost.idle();
		TeampelSipPhoneSessionActivity call = callScreen();
		assertEquals("Bob Li(2002)", text(call, R.id.sip_remote_name));
		assertEquals(1, layer(call));

		// Accepting moves to the running layer with a zeroed timer and shows the mic button.
		TeampelHost.tap(call.findViewById(R.id.sip_accept_callin));
		assertEquals(2, layer(call));
		assertEquals("00:00", text(call, R.id.sip_session_state));
		assertEquals(View.VISIBLE, call.findViewById(R.id.sip_mic).getVisibility());

		// Closing finishes the screen, clears the static mInstance and stores "Call ended" as the
		// last message of the caller's session, found by peer id 10002.
		TeampelHost.tap(call.findViewById(R.id.sip_close));
		assertTrue(call.isFinishing());
		assertNull(TeampelSipPhoneSessionActivity.mInstance);
		assertEquals("Call ended", CoreData.find("sessions", "peerid", 10002).optString("lastmessage"));
	}

	@Test
	public void aDeclinedCallClosesTheCallScreenAndShowsInTheSessionList()
	{
		sipLogIn("alice-sip");
		ShadowSipPhoneBridge.callIn(2);
		TeampelHost.idle();
		TeampelSipPhoneSessionActivity call = callScreen();
		// Declining finishes the screen, leaves no bridge session and puts the declined note into
		// the first row of the session list.
		TeampelHost.tap(call.findViewById(R.id.sip_reject_callin));
		assertTrue(call.isFinishing());
		assertEquals(0, SipPhoneBridge.GetSessionCount());
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.sessionlistview);
		assertTrue(TeampelHost.rowText(sessions, 0).contains("You declined the call"));
	}

	private ZFakeActivity openBobsChat()
	{
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.sessionlistview);
		// Row 0 of the session list opens the chat with the caller used in these tests; the tests
		// rely on that session coming first.
		TeampelHost.clickRow(sessions, 0);
		return mActivity.getTopFakeActivity();
	}

	/** taps the call button among the chat input's additional items */
	private ZFakeActivity callFromChat()
	{
		ZFakeActivity chat = openBobsChat();
		// The call button sits behind the additional-items toggle, so the toggle is tapped first.
		TeampelHost.tap(chat.findViewById(R.id.inputAdditional));
		TeampelHost.tap(chat.findViewById(R.id.send_audio));
		return chat;
	}

	private static JSONObject call(int index)
	{
		// Calls as stored by the bridge stub in order of arrival: index 0 is a test's first call
		// and index 1 the second caller.
		return CoreData.data().optJSONObject("sip").optJSONArray("calls").optJSONObject(index);
	}

	@Test
	public void callingWithoutASipLoginOpensTheSipLogin()
	{
		// Without a SIP login, calling opens the SIP login and starts neither a call screen nor a
		// bridge session.
		callFromChat();
		assertTrue(mActivity.getTopFakeActivity() instanceof SipLoginActivity);
		assertEquals(0, SipPhoneBridge.GetSessionCount());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void aCallFromTheChatRingsAndItsCancelShowsInTheChat()
	{
		sipLogIn("alice-sip");
		ZFakeActivity chat = callFromChat();
		TeampelSipPhoneSessionActivity call = callScreen();
		assertEquals("Bob Li(2002)", text(call, R.id.sip_remote_name));
		// An outgoing call shows layer 0 with a calling state. Cancelling it finishes the screen,
		// and the chat's last message notes the cancel.
		assertEquals(0, layer(call));
		assertEquals("Calling…", text(call, R.id.sip_session_state));

		TeampelHost.tap(call.findViewById(R.id.sip_cancel_callout));
		assertTrue(call.isFinishing());
		ListView messages = (ListView)chat.findViewById(R.id.message_list);
		assertTrue(TeampelHost.rowText(messages, messages.getCount() - 1).contains("You cancelled the call"));
	}

	@Test
	public void aCallFromTheChatThatBobAnswersShowsItsTimeFromTheAnswer()
	{
		sipLogIn("alice-sip");
		callFromChat();
		TeampelSipPhoneSessionActivity call = callScreen();
		// Ten seconds pass before the answer and 65 after it. The resumed screen shows 01:05 (65 s
		// is 1 min 5 s), so the timer counts from the answer and not from the dial.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		ShadowSipPhoneBridge.answer(2);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(65));
		// the call screen shows the time again when it comes back
		mCall.pause().resume();
		assertEquals("01:05", text(call, R.id.sip_session_state));
		TeampelHost.tap(call.findViewById(R.id.sip_close));
	}

	@Test
	public void aCallerWhileOfflineAsksForTheSipLogin()
	{
		// Without a SIP login, an incoming call only raises an invite dialog; OK opens the SIP
		// login and no call screen is started.
		ShadowSipPhoneBridge.callIn(2);
		TeampelHost.idle();
		Dialog invite = ShadowDialog.getLatestDialog();
		assertEquals("Bob Li wants to call you on the SIP phone. Log in to the SIP phone now?",
				((TextView)invite.findViewById(R.id.msg)).getText().toString());
		TeampelHost.tap(invite.findViewById(R.id.alertbtnok));
		assertTrue(mActivity.getTopFakeActivity() instanceof SipLoginActivity);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	private TeampelSipPhoneSessionActivity answeredCallFromBob()
	{
		sipLogIn("alice-sip");
		ShadowSipPhoneBridge.callIn(2);
		TeampelHost.idle();
		TeampelSipPhoneSessionActivity call = callScreen();
		TeampelHost.tap(call.findViewById(R.id.sip_accept_callin));
		return call;
	}

	@Test
	public void theCallScreenMutesTheMicAndSpeakerAndHolds()
	{
		TeampelSipPhoneSessionActivity call = answeredCallFromBob();
		// The mic and speaker taps toggle the mute flags stored on call 0, and a second mic tap
		// clears micmute again.
		TeampelHost.tap(call.findViewById(R.id.sip_mic));
		TeampelHost.tap(call.findViewById(R.id.sip_speaker));
		assertTrue(call(0).optBoolean("micmute"));
		assertTrue(call(0).optBoolean("speakermute"));
		TeampelHost.tap(call.findViewById(R.id.sip_mic));
		assertFalse(call(0).optBoolean("micmute"));

		// Hold shows "On hold", and resuming shows the timer again; it is still 00:00 because the
		// looper clock did not advance.
		TeampelHost.tap(call.findViewById(R.id.sip_pause_resume));
		assertEquals("On hold", text(call, R.id.sip_session_state));
		TeampelHost.tap(call.findViewById(R.id.sip_pause_resume));
		assertEquals("00:00", text(call, R.id.sip_session_state));
		TeampelHost.tap(call.findViewById(R.id.sip_close));
	}

	@Test
	public void aSecondCallerDuringACallIsAskedAboutAndDeclined()
	{
		TeampelSipPhoneSessionActivity call = answeredCallFromBob();
		// A second caller during a running call raises an invite dialog. Cancel closes call 1
		// while call 0 keeps running and the screen stays open.
		ShadowSipPhoneBridge.callIn(3);
		TeampelHost.idle();
		Dialog invite = ShadowDialog.getLatestDialog();
		assertEquals("Carol Wu(2003) is calling you.", ((TextView)invite.findViewById(R.id.msg)).getText().toString());
		TeampelHost.tap(invite.findViewById(R.id.alertbtncancel));
		assertEquals(SipPhoneBridge.SSS_Close, call(1).optInt("state"));
		assertEquals(SipPhoneBridge.SSS_Running, call(0).optInt("state"));
		assertFalse(call.isFinishing());
		TeampelHost.tap(call.findViewById(R.id.sip_close));
	}

	@Test
	public void theFirstCallEndingKeepsTheSecondCallerRingingUntilTheyHangUp()
	{
		TeampelSipPhoneSessionActivity call = answeredCallFromBob();
		ShadowSipPhoneBridge.callIn(3);
		TeampelHost.idle();
		Dialog invite = ShadowDialog.getLatestDialog();
		// Closing the first call dismisses the invite and hands the screen to the still-ringing
		// second caller on layer 1.
		TeampelHost.tap(call.findViewById(R.id.sip_close));
		assertFalse(invite.isShowing());
		assertEquals(SipPhoneBridge.SSS_WaitAnswer, call(1).optInt("state"));
		assertEquals("Carol Wu(2003)", text(call, R.id.sip_remote_name));
		assertEquals(1, layer(call));

		// Carol hangs up before she is answered
		SipSessionView.mSipSessionView.OnClose(call(1).optLong("handle"));
		// With the last remaining call closed, the screen finishes once the looper idles.
		TeampelHost.idle();
		assertTrue(call.isFinishing());
	}

	@Test
	public void minimisingNeedsTheOverlayPermissionAndTheCardBringsTheCallBack()
	{
		TeampelSipPhoneSessionActivity call = answeredCallFromBob();
		// Minimising without the overlay permission shows an explanation, and OK on it leaves the
		// call screen open.
		TeampelHost.tap(call.findViewById(R.id.sip_minimize));
		Dialog permission = ShadowDialog.getLatestDialog();
		assertEquals("To minimize the call, allow this app to draw over other apps in the system settings.",
				((TextView)permission.findViewById(R.id.msg)).getText().toString());
		TeampelHost.tap(permission.findViewById(R.id.alertbtnok));
		assertFalse(call.isFinishing());

		ShadowSettings.setCanDrawOverlays(true);
		// Once overlays are allowed, minimising finishes the screen while the call itself stays in
		// the bridge.
		TeampelHost.tap(call.findViewById(R.id.sip_minimize));
		assertTrue(call.isFinishing());

		// a call to the user of the call brings the call back
		mCall.pause().stop().destroy();
		// The minimised screen is destroyed by hand. Calling the same user from the chat then
		// opens a call screen for the existing call instead of starting a second session, so the
		// count stays 1.
		callFromChat();
		TeampelSipPhoneSessionActivity back = callScreen();
		assertEquals("Bob Li(2002)", text(back, R.id.sip_remote_name));
		assertEquals(1, SipPhoneBridge.GetSessionCount());
		TeampelHost.tap(back.findViewById(R.id.sip_close));
	}

	@Test
	public void aSecondCallerWhileMinimisedIsAnsweredAndTheFirstCallHeld()
	{
		TeampelSipPhoneSessionActivity call = answeredCallFromBob();
		ShadowSettings.setCanDrawOverlays(true);
		TeampelHost.tap(call.findViewById(R.id.sip_minimize));
		mCall.pause().stop().destroy();
		// The call screen is destroyed and cleared here, so teardown does not destroy it a second
		// time.
		mCall = null;

		// With no call screen showing, the second caller's invite offers Answer. Answering puts
		// call 0 on hold and runs call 1.
		ShadowSipPhoneBridge.callIn(3);
		TeampelHost.idle();
		Dialog invite = ShadowDialog.getLatestDialog();
		assertTrue(invite.isShowing());
		assertEquals("Carol Wu(2003) is calling you.", ((TextView)invite.findViewById(R.id.msg)).getText().toString());
		assertEquals("Answer", ((TextView)invite.findViewById(R.id.alertbtnok)).getText().toString());
		TeampelHost.tap(invite.findViewById(R.id.alertbtnok));
		assertFalse(invite.isShowing());
		assertEquals(SipPhoneBridge.SSS_Pause, call(0).optInt("state"));
		assertEquals(SipPhoneBridge.SSS_Running, call(1).optInt("state"));
		// both calls end as a logout ends them
		((OnlineFakeActivity)mActivity.getTopFakeActivity()).CloseSessionView();
	}
}
