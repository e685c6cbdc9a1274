/*
 * Tracks up to two SIP call sessions in static slots (current and second), reacts to native
 * session events it registers for through SipPhoneBridge, and keeps either the session activity or
 * a floating minimized button in step with them. Every handler ends in UpdateView, which first
 * shows or hides the floating overlay and then starts, refreshes or closes the session activity,
 * depending on mMinimized, mPaused and whether a current session exists. Close promotes the second
 * session to current when the first ends. Once both slots are empty, OnAllSessionClosed restores
 * audio focus, tears down the overlay and releases the sessions. The constructor registers for
 * events and ForceClose unregisters them.
 */
package com.velvivex.teampel.sipphone;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelSipPhoneSessionActivity;
import com.velvivex.teampel.Utility;

public class SipSessionView implements SipPhoneBridge.SipSessionEvent, TeampelSipPhoneSessionActivity.SipSessionActivityEvent, SipUtility.SipPhoneInviteViewEvent{
	/**
	 * The call the UI shows; static so IsCurrentSession and IsSecondSession can match native
	 * handles without an instance.
	 */
	public static SipSession mSession = null;
	/**
	 * A second call held alongside mSession, filled by OnInvite when the current slot is taken;
	 * Switch exchanges the two slots.
	 */
	public static SipSession mAnotherSession = null;
	/**
	 * True only while a muteAudioFocus call made here succeeded, so focus is muted once per group
	 * of calls and unmuted only by OnAllSessionClosed.
	 */
	private boolean				mMuteAudioFocus = false;

	public static boolean IsCurrentSession(long nativeSession){
		return (mSession != null && mSession.mNativeSession == nativeSession);
	}

	public static boolean IsSecondSession(long nativeSession){
		return (mAnotherSession != null && mAnotherSession.mNativeSession == nativeSession);
	}

	/**
	 * Handle from RegisterSipSessionEvent, passed back on unregister and zeroed by ForceClose.
	 */
	private long		mSipSessionHandler;

	public static SipSessionView mSipSessionView = null;

	public interface SipSessionViewEvent{
		public boolean SipSession_OnInvite(SipSession session, boolean close);
	};

	public static SipSessionViewEvent mSipSessionViewEvent;

	/**
	 * Starts unpaused and registers for native events before publishing itself in mSipSessionView.
	 */
	public SipSessionView(){

		PlatformBridge.extractSoundResource();

		mPaused = false;
		mSipSessionHandler = SipPhoneBridge.RegisterSipSessionEvent(this);
		mSipSessionView = this;

		Utility.OutputError("SipSessionView created = " + this);
	}

	@Override
    protected void finalize() throws Throwable {
        Utility.OutputError("SipSessionView finalize = " + this);
        super.finalize();
    }


	/**
	 * Wraps an outgoing call's native handle as the current session, mutes audio focus if not yet
	 * muted, and refreshes the overlay and activity.
	 */
	public void CallOut(long nativeSession){
		Utility.OutputError("Sip CallOut session=" + SipSession.nGetSessionID(nativeSession));

		if (mSession != null || mAnotherSession != null)
		{
			Utility.OutputError("Sip CallOut with not null session");
		}

		mSession = new SipSession(nativeSession);

		// A failed mute leaves the flag false, so the next new session tries again.
		if(!mMuteAudioFocus){
			mMuteAudioFocus = SipPhoneBridge.muteAudioFocus(MainActivity.mInstance, true);
		}

		UpdateView();
	}

	/**
	 * Setting mPaused makes UpdateMinimizeView remove the floating button until OnResume clears
	 * it.
	 */
	public void OnPause(){
		mPaused = true;
		UpdateView();
	}

	public void OnResume(){
		mPaused = false;
		UpdateView();
	}

	/**
	 * The view is dropped after this, so its session events are released too.
	 */
	public void ForceClose() {
		OnAllSessionClosed();
		SipPhoneBridge.UnRegisterSipSessionEvent(mSipSessionHandler);
		mSipSessionHandler = 0;
	}

	public void OnSessionMinimized() {
		Minimize();
	}

	public void OnSessionSwitch() {
		Switch();
	}

	/**
	 * Accept and reject from the session activity reuse the invite-prompt paths below.
	 */
	public void OnSessionAccepted(SipSession session) {
		PhoneInvite_OnAccept(session);
	}

	public void OnSessionRejected(SipSession session) {
		PhoneInvite_OnClose(session);
	}


	/**
	 * Accepts an incoming invite while a current call exists: that call is ended or held, the new
	 * session is accepted, and Switch moves it into mSession. Example: a running self-started call
	 * is closed, a running incoming call is paused, and after Switch the old call sits in
	 * mAnotherSession until its close event. In other states of the current call nothing happens,
	 * yet true is still returned.
	 */
	@Override
	public boolean PhoneInvite_OnAccept(SipSession session) {
		Utility.OutputError("SipSessionView got sip PhoneInvite_OnAccept, session id=" + session.GetSessionID());

		int state = mSession.GetSessionState();
		// running or paused
		if(state == SipPhoneBridge.SSS_Running || state == SipPhoneBridge.SSS_Pause){
			if(mSession.GetSessionType() == SipPhoneBridge.SST_Selfstart){
				mSession.Close();
			}
			else{
				mSession.Pause();
			}
			session.Accept();
			Switch();
		}
		// waiting for an answer
		else if(state == 3){
			// An unanswered outgoing call is cancelled; an unanswered incoming one is rejected.
			if (mSession.GetSessionType() == SipPhoneBridge.SST_Selfstart) {
				mSession.Cancel(0);
			}
			else
			{
				mSession.Reject();
			}

			session.Accept();
			Switch();
		}

		return true;
	}

	@Override
	public void PhoneInvite_OnClose(SipSession session) {
		Utility.OutputError("SipSessionView got sip PhoneInvite_OnClose");
		session.Reject();
		Close(session.mNativeSession);
	}

	/**
	 * Puts an invite in the first free slot. With no current call it becomes current and mutes
	 * focus. A handle already current, or an invite while both slots are full, is only logged.
	 * Otherwise it becomes the second session and the user is told: through the activity if
	 * expanded, through a pending flag if the activity isn't up yet, or through
	 * mSipSessionViewEvent if minimized. Always returns false.
	 */
	@Override
	public boolean OnInvite(long nativeSession) {
		if(ApplicationWrapper.IsOnBackground()){
		}

		if(mSession == null){
			mSession = new SipSession(nativeSession);

			if(!mMuteAudioFocus){
				mMuteAudioFocus = SipPhoneBridge.muteAudioFocus(MainActivity.mInstance, true);
			}

			Utility.OutputError("Sip Event OnInvite, new session=" + mSession.GetSessionID());
		}
		else if(mSession.mNativeSession == nativeSession){
			Utility.OutputError("Sip Event OnInvite got same session twice");
		}
		else if(mAnotherSession != null){
			Utility.OutputError("Sip Event OnInvite already have two sessions");
		}
		else{
			mAnotherSession = new SipSession(nativeSession);
			Utility.OutputError("Sip Event OnInvite, second session=" + mAnotherSession.GetSessionID());

			if(!mMinimized){
				if (TeampelSipPhoneSessionActivity.mInstance != null) {
					TeampelSipPhoneSessionActivity.mInstance.OnInvite(nativeSession, false);
				}
				else
				{
					Utility.OutputError("Sip Event OnInvite, waiting session activity visible");
					// Lets the activity pick up the waiting second invite once it becomes visible.
					TeampelSipPhoneSessionActivity.mHasAnothingSession = true;
				}
			}
			else if(mSipSessionViewEvent != null){
				mSipSessionViewEvent.SipSession_OnInvite(mAnotherSession, false);
			}
		}

		UpdateView();

		return false;
	}

	/**
	 * The state handlers below only refresh the UI for the current session. Events for the second
	 * session are ignored, apart from close.
	 */
	@Override
	public boolean OnInviteComplete(long nativeSession) {
		if(IsCurrentSession(nativeSession)){
			Utility.OutputError("Sip Event OnInviteComplete, err=" + mSession.GetErrorValue());
			UpdateView();
			Utility.OutputError("Sip Event OnInviteComplete 2");
		}

		return false;
	}

	@Override
	public boolean OnAccept(long nativeSession) {

		if(IsCurrentSession(nativeSession)){
			Utility.OutputError("Sip Event OnAccept, err=" + mSession.GetErrorValue());
			UpdateView();
		}

		return false;
	}

	@Override
	public boolean OnReject(long nativeSession) {
		if(IsCurrentSession(nativeSession)){
			Utility.OutputError("Sip Event OnReject, err=" + mSession.GetErrorValue());
			UpdateView();
		}

		return false;
	}

	@Override
	public boolean OnRunning(long nativeSession) {

		if(IsCurrentSession(nativeSession)){
			Utility.OutputError("Sip Event OnReject, err=" + mSession.GetErrorValue());
			UpdateView();
		}

		return false;
	}

	/**
	 * Timer ticks cause no refresh here.
	 */
	@Override
	public boolean OnRunningTimer(long nativeSession) {
		return false;
	}

	@Override
	public boolean OnPause(long nativeSession) {

		if(IsCurrentSession(nativeSession)){
			Utility.OutputError("Sip Event OnPause, err=" + mSession.GetErrorValue());
			UpdateView();
		}

		return false;
	}

	@Override
	public boolean OnResume(long nativeSession) {
		if(IsCurrentSession(nativeSession)){
			Utility.OutputError("Sip Event OnResume, err=" + mSession.GetErrorValue());
			UpdateView();
		}

		return false;
	}

	@Override
	public boolean OnClose(long nativeSession) {
		Utility.OutputError("Sip Event OnClose session " + SipSession.nGetSessionID(nativeSession));
		Close(nativeSession);
		return false;
	}

	/**
	 * Removes whichever slot holds this handle. It shows an error toast for a failed self-started
	 * call, notifies the activity or listener, and releases the session. Handles matching neither
	 * slot are only logged.
	 */
	public void Close(long nativeSession){
		if(IsCurrentSession(nativeSession)){
			Utility.OutputError("Sip Event OnClose, close first session");

  			// Only self-started calls that ended with an error raise a toast, so incoming calls
  			// that close give no message.
  			if(mSession.GetSessionType() == SipPhoneBridge.SST_Selfstart && mSession.GetErrorValue() != SipPhoneBridge.ERR_SIP_OK){
				String msg = SipUtility.FormatSessionError(mSession, MainActivity.mInstance.getResources());

				Toast 			toast;

				toast =  Toast.makeText(MainActivity.mInstance, msg, Toast.LENGTH_SHORT);
				toast.show();
			}

			SipSession.ReleaseSession(mSession);
			mSession = null;

			// The second call becomes current. Example: current A and second B; when A closes,
			// mSession is B and mAnotherSession is null.
			if(mAnotherSession != null){
				if(TeampelSipPhoneSessionActivity.mInstance != null){
					TeampelSipPhoneSessionActivity.mInstance.OnInvite(mAnotherSession.mNativeSession, true);
				}
				// Unlike the second-session branch, both the activity and the listener can be
				// notified here.
				if(mMinimized && mSipSessionViewEvent != null){
					mSipSessionViewEvent.SipSession_OnInvite(mAnotherSession, true);
				}

				mSession = mAnotherSession;
				mAnotherSession = null;
			}

			UpdateView();
		}
		else if(IsSecondSession(nativeSession)){
			Utility.OutputError("Sip Event OnClose, close second session");

			if(mAnotherSession.GetSessionType() == SipPhoneBridge.SST_Selfstart && mAnotherSession.GetErrorValue() != SipPhoneBridge.ERR_SIP_OK){
				String msg = SipUtility.FormatSessionError(mAnotherSession, MainActivity.mInstance.getResources());

				Toast 			toast;

				toast =  Toast.makeText(MainActivity.mInstance, msg, Toast.LENGTH_SHORT);
				toast.show();
			}

			// One target is picked by mMinimized: the activity when expanded, the listener when
			// minimized.
			if(!mMinimized)
			{
				if(TeampelSipPhoneSessionActivity.mInstance != null){
					TeampelSipPhoneSessionActivity.mInstance.OnInvite(nativeSession, true);
				}
			}
			else{
				if(mSipSessionViewEvent != null){
					mSipSessionViewEvent.SipSession_OnInvite(mAnotherSession, true);
				}
			}

			// Released only after notifying, because the listener is handed mAnotherSession
			// itself.
			SipSession.ReleaseSession(mAnotherSession);
			mAnotherSession = null;

			UpdateView();
		}
		else{
			Utility.OutputError("Sip Event OnClose, unknown session");
		}

		// Also runs after an unknown handle, so a stray close with both slots empty still triggers
		// the full cleanup.
		if(mSession == null && mAnotherSession == null){
			OnAllSessionClosed();
		}
	}

	/**
	 * The overlay is updated before the activity is started or closed.
	 */
	private void UpdateView(){
		UpdateMinimizeView();
		UpdateSessionView();
	}

	/**
	 * Floating button view, inflated on first minimize and dropped in OnAllSessionClosed.
	 */
	private View 		mMinimizedView = null;
	/**
	 * Whether the view is currently added to the WindowManager, so addView and removeView are not
	 * repeated.
	 */
	private boolean		mMinimizedViewVisible = false;
	/**
	 * Distance from the touch point to the window origin, taken on ACTION_DOWN so the button stays
	 * under the finger while dragged.
	 */
	private Point 		mMinimizeClickOffset;
	/**
	 * Raw position of ACTION_DOWN, used to measure how far a drag has gone.
	 */
	private Point				mMinimizeDownPosition;
	private ImageButton			mRestore;
	private boolean				mMinimizeMoved;
	/**
	 * Pixels. A move of more than 5 on either axis counts as a drag. Example: down at (100,200),
	 * now at (104,207): y differs by 7, so it is a drag.
	 */
	private static final int	MOVE_THRESHOLD = 5;

	/**
	 * Created once and updated by dragging, so the button keeps its place across minimize and
	 * restore until all calls close.
	 */
	private WindowManager.LayoutParams	mMinimizeParam;

	/**
	 * The overlay is present only when minimized, not paused and a current call exists; otherwise
	 * it is removed if it was added.
	 */
	private void UpdateMinimizeView(){
		if(mMinimized && !mPaused && mSession != null){
			if (mMinimizedView == null){
				mMinimizedView = LayoutInflater.from(MainActivity.mInstance.getApplication()).inflate(R.layout.sip_phone_minimize, null);
				// Measured before it is laid out so its width can set the initial x position.
				mMinimizedView.measure(View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED),
                                       					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				mMinimizeClickOffset = new Point(0,0);
				mMinimizeDownPosition = new Point(0,0);
				mRestore = (ImageButton)mMinimizedView.findViewById(R.id.sip_restore);
				mRestore.setOnClickListener(new OnOneClickListener() {
					public void onOneClick(View v) {
						Restore();
					}
				});

				// drags the floating button; a drag beyond the threshold suppresses the click
				mRestore.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean consume = false;
						Utility.OutputError("SipSession, MotionEvent action="+event.getAction()+",size="+event.getHistorySize()+",at x="
								+event.getRawX()+",y="+event.getRawY());
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							mMinimizeDownPosition.x = (int)event.getRawX();
							mMinimizeDownPosition.y = (int)event.getRawY();
							mMinimizeMoved = false;

							// Example: window at x=600 and touch at rawX 650 give an offset of 50;
							// a move to rawX 400 then puts the window at 350.
							mMinimizeClickOffset.x = (int)event.getRawX() - mMinimizeParam.x;
							mMinimizeClickOffset.y = (int)event.getRawY() - mMinimizeParam.y;
						}
						else if(event.getAction() == MotionEvent.ACTION_MOVE){
							mMinimizeParam.x = (int)event.getRawX() - mMinimizeClickOffset.x;
							mMinimizeParam.y = (int)event.getRawY() - mMinimizeClickOffset.y;

							MainActivity.mInstance.mWindowManager.updateViewLayout(mMinimizedView, mMinimizeParam);

							if(Math.abs(mMinimizeDownPosition.x-(int)event.getRawX()) > MOVE_THRESHOLD
									|| Math.abs(mMinimizeDownPosition.y-(int)event.getRawY()) > MOVE_THRESHOLD){
								mMinimizeMoved = true;
							}
						}
						else if(event.getAction() == MotionEvent.ACTION_UP){

							// After a drag, returning true on ACTION_UP keeps the click from
							// reaching Restore; a plain tap passes through and restores.
							consume = mMinimizeMoved;
						}

						return consume;
					}
				});
			}

			if (mMinimizeParam == null){
				mMinimizeParam = new WindowManager.LayoutParams();
				mMinimizeParam = new WindowManager.LayoutParams();
				mMinimizeParam.type = WindowManager.LayoutParams.TYPE_PHONE;
				mMinimizeParam.format = PixelFormat.RGBA_8888;
				// Not focusable, so key input still goes to the window beneath the overlay.
				mMinimizeParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
				mMinimizeParam.gravity = Gravity.LEFT|Gravity.TOP;

				// Starts at the right edge, halfway down. Example: width 1080 and view width 120
				// give x=960; a screen height of 1920 gives y=960.
				mMinimizeParam.x = MainActivity.mScreenWdith - mMinimizedView.getMeasuredWidth();
				mMinimizeParam.y = MainActivity.mScreenHeight/2;
				mMinimizeParam.width = WindowManager.LayoutParams.WRAP_CONTENT;
				mMinimizeParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}

			if (!mMinimizedViewVisible){
				MainActivity.mInstance.mWindowManager.addView(mMinimizedView, mMinimizeParam);
				mMinimizedViewVisible = true;
			}
		}
		else if(mMinimizedView != null && mMinimizedViewVisible){
			MainActivity.mInstance.mWindowManager.removeView(mMinimizedView);
			mMinimizedViewVisible = false;
		}
	}

	/**
	 * When expanded with a current call, starts the session activity unless it already exists or
	 * is being created, then refreshes it. Otherwise it closes any open activity.
	 */
	private void UpdateSessionView(){
		if(!mMinimized && mSession != null){
			if(TeampelSipPhoneSessionActivity.mInstance == null && !TeampelSipPhoneSessionActivity.mIsCreating){
				Utility.OutputError("Sip UpdateSessionActivity, before start session activity");
				Intent startMain = new Intent();
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startMain.setComponent(ComponentName.unflattenFromString("com.velvivex.teampel/.TeampelSipPhoneSessionActivity"));

				MainActivity.mInstance.startActivity(startMain);
				// Set right after starting, so further updates made before the activity sets
				// mInstance don't start a second copy.
				TeampelSipPhoneSessionActivity.mIsCreating = true;

				// The activity reports minimize, switch, accept and reject back to this view
				// through mEvent.
				TeampelSipPhoneSessionActivity.mEvent = this;
				Utility.OutputError("Sip UpdateSessionActivity, after start session activity");
			}

			if(TeampelSipPhoneSessionActivity.mInstance != null){
				Utility.OutputError("Sip UpdateSessionActivity, before update session activity");
				TeampelSipPhoneSessionActivity.mInstance.UpdateView();
				Utility.OutputError("Sip UpdateSessionActivity, finish update session activity");
			}
		}
		else if (TeampelSipPhoneSessionActivity.mInstance != null){
			Utility.OutputError("Sip UpdateSessionActivity, before close session activity");
			TeampelSipPhoneSessionActivity.mInstance.Close();
			Utility.OutputError("Sip UpdateSessionActivity, after close session activity");
		}
	}

	/**
	 * True while the floating button stands in for the session activity; reset when all calls
	 * close.
	 */
	private boolean mMinimized = false;
	private boolean mPaused;

	/**
	 * Minimize and Restore refresh only when the flag actually changes.
	 */
	public void Minimize(){
		Utility.OutputError("Click Minimize, minimized="+mMinimized);
		if(!mMinimized){
			mMinimized = true;
			UpdateView();
		}
	}

	public void Restore(){
		Utility.OutputError("Click Restore, minimized="+mMinimized);
		if(mMinimized){
			mMinimized = false;
			UpdateView();
		}
	}

	/**
	 * Swaps the two slots only when both are filled; it changes which call the UI shows, not the
	 * calls' own states.
	 */
	public void Switch(){
		Utility.OutputError("Click Switch");

		if(mSession != null && mAnotherSession != null){
			Utility.OutputError("CurSession=" + mSession.GetSessionID() + ",AnotherSession=" + mAnotherSession.GetSessionID());
			SipSession tmp = mSession;
			mSession = mAnotherSession;
			mAnotherSession = tmp;
			UpdateView();
		}
	}

	/**
	 * Restores audio focus if it was muted here, closes the activity, clears the pending-invite
	 * flag, removes and forgets the overlay, and releases any remaining sessions. Event
	 * registration is kept, so new calls still arrive.
	 */
	void OnAllSessionClosed(){
		Utility.OutputError("sip session view OnAllSessionClosed");
		
		if(mMuteAudioFocus){
			SipPhoneBridge.muteAudioFocus(MainActivity.mInstance, false);
			mMuteAudioFocus = false;
		}
		
		if(TeampelSipPhoneSessionActivity.mInstance != null){
			TeampelSipPhoneSessionActivity.mInstance.Close();
		}

		TeampelSipPhoneSessionActivity.mHasAnothingSession = false;
		mMinimized = false;
		if(mMinimizedView != null && mMinimizedViewVisible){
			MainActivity.mInstance.mWindowManager.removeView(mMinimizedView);
			mMinimizedViewVisible = false;
		}
		// Clearing these makes the next minimize inflate a new view at the default position.
		mMinimizedView = null;
		mMinimizeParam = null;
		mMinimizeClickOffset = null;
		mMinimizeDownPosition = null;
		// Listeners are cleared so the dropped button no longer calls into this view.
		if(mRestore != null){
			mRestore.setOnClickListener(null);
			mRestore.setOnTouchListener(null);
		}
		mRestore = null;
		if(mSession != null){
			SipSession.ReleaseSession(mSession);
			mSession = null;
		}
		if(mAnotherSession != null){
			SipSession.ReleaseSession(mAnotherSession);
			mAnotherSession = null;
		}
	}
}
