/*
 * Full-screen SIP call screen that mirrors the shared current session in SipSessionView.mSession
 * and turns button taps into calls on that session. onCreate inflates the layout, gives each of
 * the nine buttons a click handler and registers itself in the static mInstance, finishing any
 * earlier instance so one screen is live at a time. UpdateView then picks the displayed layer and
 * the button visibility from the session type and state. While the session is running, a
 * half-second timer hops to the UI thread to refresh the state text. Minimize, switch and the
 * answer or rejection of a second incoming session go out through the static mEvent listener, and
 * the invite and float-window permission dialogs are owned here and closed on destroy.
 */
package com.velvivex.teampel;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.velvivex.teampel.floatwindowpermission.FloatWindowManager;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.sipphone.SipFloatWndPermissionDialog;
import com.velvivex.teampel.sipphone.SipPhoneBridge;
import com.velvivex.teampel.sipphone.SipPhoneInviteDialog;
import com.velvivex.teampel.sipphone.SipSession;
import com.velvivex.teampel.sipphone.SipSessionView;
import com.velvivex.teampel.sipphone.SipUtility;

import java.util.Timer;
import java.util.TimerTask;

public class TeampelSipPhoneSessionActivity extends Activity implements  
															SipUtility.SipPhoneInviteViewEvent,
															SipFloatWndPermissionDialog.FloatWndPermissionDlgEvent
{
	/**
	 * Listener installed in mEvent for actions this screen cannot carry out on the current session
	 * by itself: minimizing, switching to the other session, and accepting or rejecting a second
	 * incoming session.
	 */
	public static interface SipSessionActivityEvent
	{
		void OnSessionMinimized();
		void OnSessionSwitch();
		void OnSessionAccepted(SipSession session);
		void OnSessionRejected(SipSession session);
	};
	
	/**
	 * The live activity, set at the end of onCreate and cleared in onDestroy and Close; the timer
	 * callbacks read it to check that the screen still exists.
	 */
	public static TeampelSipPhoneSessionActivity mInstance = null;
	/**
	 * onCreate logs an error when this is false on arrival and resets it to false, both on a
	 * normal create and on the no-session early exit.
	 */
	public static boolean mIsCreating = false;
	public static SipSessionActivityEvent mEvent = null;
	/**
	 * When true, the next onResume shows an invite dialog for SipSessionView.mAnotherSession if
	 * that session is still waiting for an answer; the flag is cleared on that first resume.
	 */
	public static boolean mHasAnothingSession = false;
	
	private View mSipSessionView = null;
	private ViewAnimator mAnimator;
	private ImageButton mCancelCallOut;
	private ImageButton mMinimize;
	private ImageButton mSwitch;
	private ImageButton mAccept;
	private ImageButton mReject;
	private ImageButton mClose;
	private ImageButton mPauseResume;
	private ImageButton mMic;
	private ImageButton mSpeaker;
	private TeampelImageView mHeadIcon;
	private TextView mRemoteName;
	private TextView mSessionState;

	
	private SipFloatWndPermissionDialog mPermDialog;
	private SipPhoneInviteDialog mPhoneInviteDialog;
	
	@Override
	protected void finalize() throws Throwable 
	{
		Utility.OutputError("SipSessionActivity finalize = " + this);
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Utility.OutputError("SipSessionActivity onCreate = " + this);
		super.onCreate(savedInstanceState);
		
		// With no current session there is nothing to show, so the static state is reset and the
		// activity finishes before any view is built; everything after this point assumes mSession
		// is non-null.
		if(SipSessionView.mSession == null)
		{
			Utility.OutputError("SipSessionActivity onCreate, session not exist");
	    	mInstance = null;
	    	mIsCreating = false;
	    	super.finish();
			return;
		}
		
		mSipSessionView = LayoutInflater.from(this).inflate(R.layout.sip_phone_session, null);
		setContentView(mSipSessionView);
		
		mAnimator = (ViewAnimator)mSipSessionView.findViewById(R.id.sip_layers);
		
		mCancelCallOut = (ImageButton)mSipSessionView.findViewById(R.id.sip_cancel_callout);
		mCancelCallOut.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
		        CancelCallOut();
			}			
		});
		
		mMinimize = (ImageButton)mSipSessionView.findViewById(R.id.sip_minimize);
		mMinimize.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				Minimize();
			}			
		});
		
		mSwitch = (ImageButton)mSipSessionView.findViewById(R.id.sip_switch);
		mSwitch.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
		        Switch();
			}			
		});
		
		mAccept = (ImageButton)mSipSessionView.findViewById(R.id.sip_accept_callin);
		mAccept.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				AcceptCallIn();
			}			
		});
		
		mReject = (ImageButton)mSipSessionView.findViewById(R.id.sip_reject_callin);
		mReject.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				RejectCallIn();
			}			
		});
		
		mClose = (ImageButton)mSipSessionView.findViewById(R.id.sip_close);
		mClose.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
		        CloseCallIn();
			}			
		});
		
		mPauseResume = (ImageButton)mSipSessionView.findViewById(R.id.sip_pause_resume);
		mPauseResume.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				PauseResumeCallIn();
			}			
		});
		
		mMic = (ImageButton)mSipSessionView.findViewById(R.id.sip_mic);
		mMic.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				ToggleMic();
			}			
		});
		
		mSpeaker = (ImageButton)mSipSessionView.findViewById(R.id.sip_speaker);
		mSpeaker.setOnClickListener( new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				ToggleSpeaker();
			}			
		});
		
		mHeadIcon = (TeampelImageView)mSipSessionView.findViewById(R.id.sip_headicon);
		mRemoteName = (TextView)mSipSessionView.findViewById(R.id.sip_remote_name);
	    mSessionState = (TextView)mSipSessionView.findViewById(R.id.sip_session_state);
		
		if(!mIsCreating)
		{
			Utility.OutputError("SipSessionActivity creating flag not true");
		}
		
		// A second instance replaces the first: the old one is finished and this one becomes
		// mInstance, so static callers reach the newest screen.
		if(mInstance != null)
		{
			Utility.OutputError("SipSessionActivity already exist when create");
			mInstance.finish();
		}

		mInstance = this;
		mIsCreating = false;
	}
	
	@Override
	public void onResume() 
	{
		Utility.OutputError("SipSessionActivity onResume");
		super.onResume();
		
		// Refreshing here, and not only in onCreate, lets the screen catch up with state changes
		// that happened while it was in the background.
		UpdateView();
		
		// The flag is cleared before acting, so the pending invite is offered once, and only if
		// the second session is still waiting for an answer.
		if(mHasAnothingSession)
		{
			mHasAnothingSession = false;
			if(SipSessionView.mAnotherSession != null && SipSessionView.mAnotherSession.GetSessionState() == SipPhoneBridge.SSS_WaitAnswer)
			{
				OnInvite(SipSessionView.mAnotherSession.mNativeSession, false);
			}
		}
	}
	
	@Override
	public void onStop()
	{
		Utility.OutputError("SipSessionActivity onStop");
		super.onStop();
		// The refresh timer stops while the screen is not visible; onResume restarts it through
		// UpdateView if the session is still running.
		stopTimer();
	}
	
	@Override
	public void onDestroy()
	{
		Utility.OutputError("SipSessionActivity onDestroy");
		ClosePermissionDialog();
		ClosePhoneInviteDialog();
		// mInstance is cleared only if it still points here; when a newer instance has replaced
		// this one in onCreate, the older instance's later onDestroy must not erase it.
		if(mInstance == this)
		{
			mInstance = null;
		}
	    super.onDestroy();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{   
       switch (keyCode) 
       {   
	      case KeyEvent.KEYCODE_BACK:   
	           // Returning true consumes Back, so it cannot finish the call screen; the user
	           // leaves through minimize or the call buttons instead.
	           return true;  //swallow back key
	      default:   
	           return super.onKeyDown(keyCode, event);
       }    
	} 
    
    /**
     * Reacts only to notices for a session other than the current one, or to any notice when there
     * is no current session: an invite opens the invite dialog with this activity as its listener,
     * and a cancel closes it.
     */
    public void OnInvite(long nativeSession, boolean cancel)
    {
		if(SipSessionView.mSession == null
    	|| nativeSession != SipSessionView.mSession.mNativeSession)
    	{
			if(!cancel)
			{
				ShowPhoneInviteDialog(nativeSession, this);
			}
			else
			{
				ClosePhoneInviteDialog();
			}
    	}
    }
	
	/**
	 * Accepting a second session is handed to mEvent before the dialog closes; the method returns
	 * false.
	 */
	@Override
	public boolean PhoneInvite_OnAccept(SipSession session)
	{
		mEvent.OnSessionAccepted(session);
		ClosePhoneInviteDialog();
        return false;
	}
	
	@Override
	public void PhoneInvite_OnClose(SipSession session)
	{
		mEvent.OnSessionRejected(session);
		ClosePhoneInviteDialog();				
	}
	
	@Override
	public void PermDialog_OnClose()
	{
		ClosePermissionDialog();
	}
	
	/**
	 * Tears the screen down without waiting for onDestroy: it stops the timer, drops the listener
	 * and view references and clears mInstance before finishing. After this, onTimer sees
	 * mInstance as null and posts nothing.
	 */
	public void Close()
	{
		Utility.OutputError("SipSessionActivity Close");
		stopTimer();
		mEvent = null;
		mSipSessionView = null;
		mAnimator = null;
		mCancelCallOut = null;
		mMinimize = null;
		mSwitch = null;
		mAccept = null;
		mReject = null;
		mClose = null;
		mPauseResume = null;
		mMic = null;
		mSpeaker = null;
		mHeadIcon = null;
		mRemoteName = null;
	    mSessionState = null;
		mInstance = null;
		mEvent = null;
		finish();
	}
	
	/**
	 * Does nothing without a current session. Otherwise it refreshes each widget, starts or stops
	 * the timer depending on whether the state is Running, and then chooses the layer.
	 * Self-started sessions show child 0. Other sessions show child 1 while waiting for or just
	 * after answering, and child 2 while running or paused. SSS_Close keeps whatever layer was
	 * already shown, and unexpected states are only logged.
	 */
	public void UpdateView()
	{
		if(SipSessionView.mSession != null)
		{
			UpdateSwitchBtn();
			UpdateRemoteUser();
			UpdateSessionState();
			UpdateMicState();
			UpdateSpeakerState();
			UpdatePauseResumeState();
			
			if(SipSessionView.mSession.GetSessionState() == SipPhoneBridge.SSS_Running)
			{
				startTimer();
			}
			else
			{
				stopTimer();
			}
			
			if(SipSessionView.mSession.GetSessionType() == SipPhoneBridge.SST_Selfstart)
			{
				mAnimator.setDisplayedChild(0);
				switch(SipSessionView.mSession.GetSessionState())
				{
				case SipPhoneBridge.SSS_WaitInvite:
				case SipPhoneBridge.SSS_WaitAnswer:
				case SipPhoneBridge.SSS_Running:
					break;
				default:
					Utility.OutputError("sip state error 1="+SipSessionView.mSession.GetSessionState());
					break;
				}
			}
			else
			{
				switch(SipSessionView.mSession.GetSessionState())
				{
				case SipPhoneBridge.SSS_WaitAnswer:
					mAnimator.setDisplayedChild(1);
					break;
				case SipPhoneBridge.SSS_AfterAnswer:
					mAnimator.setDisplayedChild(1);
					break;
				case SipPhoneBridge.SSS_Running:
					mAnimator.setDisplayedChild(2);
					break;
				case SipPhoneBridge.SSS_Pause:
					mAnimator.setDisplayedChild(2);
					break;
				case SipPhoneBridge.SSS_Close:
					break;
				default:
					Utility.OutputError("sip state error 2="+SipSessionView.mSession.GetSessionState());
					break;
				}
			}	
		}
	}
	
	private void UpdateRemoteUser()
	{
		String strIconFile = SipSessionView.mSession.GetRemoteUser().getUserIconFile();
		if(strIconFile == null)
		{
			mHeadIcon.setImageResource(R.drawable.contact);
		}
		else
		{
			if(SipSessionView.mSession.GetRemoteUser().isUserIconGif())
			{
				mHeadIcon.setGifFile(strIconFile);
			}
			else
			{
				mHeadIcon.setBitmapFile(strIconFile);	
			}
		}
		
		// Builds the label as showName(sipAccount), with no space before the bracket.
		String user = "";
		user += SipSessionView.mSession.GetRemoteUser().getShowName();
		user += "(";
		user += SipSessionView.mSession.GetRemoteUser().getSipAccount();
		user += ")";
		mRemoteName.setText(user);
	}
	
	private void UpdateSessionState()
	{
		// For sessions that are not self-started, the state text is hidden only while waiting for
		// an answer and shown in every other state; self-started sessions keep the visibility they
		// already have. The text itself is reformatted from the session on every call.
		if (SipSessionView.mSession.GetSessionType() != SipPhoneBridge.SST_Selfstart) 
		{
			switch (SipSessionView.mSession.GetSessionState()) 
			{
			case SipPhoneBridge.SSS_WaitAnswer:
				mSessionState.setVisibility(View.INVISIBLE);
				break;
			default:
				mSessionState.setVisibility(View.VISIBLE);
				break;
			}
		}
		mSessionState.setText(SipUtility.FormatSessionState(SipSessionView.mSession, mSessionState.getResources()));
	}
	
	/**
	 * Self-started sessions hide the button in WaitInvite and show it in WaitAnswer or Running.
	 * Other sessions hide it in WaitAnswer or AfterAnswer and show it in Running or Pause. States
	 * not listed leave the visibility unchanged, and the icon is reloaded each time so it follows
	 * the mute flag.
	 */
	private void UpdateMicState()
	{
		if (SipSessionView.mSession.GetSessionType() == SipPhoneBridge.SST_Selfstart) 
		{
			switch(SipSessionView.mSession.GetSessionState())
			{
				case SipPhoneBridge.SSS_WaitInvite:
					mMic.setVisibility(View.INVISIBLE);
					break;
				case SipPhoneBridge.SSS_WaitAnswer:
				case SipPhoneBridge.SSS_Running:
					mMic.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
		else
		{
			switch(SipSessionView.mSession.GetSessionState())
			{
				case SipPhoneBridge.SSS_WaitAnswer:
				case SipPhoneBridge.SSS_AfterAnswer:
					mMic.setVisibility(View.INVISIBLE);
					break;
				case SipPhoneBridge.SSS_Running:
				case SipPhoneBridge.SSS_Pause:
					mMic.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
		
		mMic.setImageDrawable(SipUtility.GetMicDrawable(SipSessionView.mSession, mMic.getResources()));
	}
	
	/**
	 * Applies the same visibility rule as UpdateMicState to the speaker button and its mute icon.
	 */
	private void UpdateSpeakerState()
	{	
		if (SipSessionView.mSession.GetSessionType() == SipPhoneBridge.SST_Selfstart) 
		{
			switch(SipSessionView.mSession.GetSessionState())
			{
				case SipPhoneBridge.SSS_WaitInvite:
					mSpeaker.setVisibility(View.INVISIBLE);
					break;
				case SipPhoneBridge.SSS_WaitAnswer:
				case SipPhoneBridge.SSS_Running:
					mSpeaker.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
		else
		{
			switch(SipSessionView.mSession.GetSessionState())
			{
				case SipPhoneBridge.SSS_WaitAnswer:
				case SipPhoneBridge.SSS_AfterAnswer:
					mSpeaker.setVisibility(View.INVISIBLE);
					break;
				case SipPhoneBridge.SSS_Running:
				case SipPhoneBridge.SSS_Pause:
					mSpeaker.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
		mSpeaker.setImageDrawable(SipUtility.GetSpeakerDrawable(SipSessionView.mSession, mSpeaker.getResources()));
	}
	
	private void UpdatePauseResumeState()
	{	
		// Pause/resume is offered only for sessions that are not self-started, and only those get
		// a refreshed icon.
		if (SipSessionView.mSession.GetSessionType() == SipPhoneBridge.SST_Selfstart) 
		{
			mPauseResume.setVisibility(View.INVISIBLE);
		}
		else
		{
			mPauseResume.setVisibility(View.VISIBLE);
			mPauseResume.setImageDrawable(SipUtility.GetPauseResumeDrawable(SipSessionView.mSession, mPauseResume.getResources()));
		}
	}
	
	private void UpdateSwitchBtn()
	{
		// The switch button appears only when a current session and a second session exist at the
		// same time.
		if(SipSessionView.mSession == null || SipSessionView.mAnotherSession == null)
		{
			mSwitch.setVisibility(View.INVISIBLE);
		}
		else
		{
			mSwitch.setVisibility(View.VISIBLE);
		}
	}
	
	private void CancelCallOut()
	{
		Utility.OutputError("Click Sip CancelCallOut");
		SipSessionView.mSession.Cancel(0);
	}
	
	private void AcceptCallIn()
	{
		Utility.OutputError("Click  Sip AcceptCallIn");
		SipSessionView.mSession.Accept();
	}
	
	private void RejectCallIn()
	{
		Utility.OutputError("Click  Sip RejectCallIn");
		SipSessionView.mSession.Reject();
	}
	
	private void CloseCallIn()
	{
		Utility.OutputError("Click  Sip CloseCallIn");
		SipSessionView.mSession.Close();
	}
	
	private void PauseResumeCallIn()
	{
		Utility.OutputError("Click PauseResumeCallIn");
		// Toggles between Running and Pause; in any other state the tap is only logged. The button
		// is refreshed either way.
		if(SipSessionView.mSession.GetSessionState() == SipPhoneBridge.SSS_Running)
		{
			SipSessionView.mSession.Pause();
		}
		else if(SipSessionView.mSession.GetSessionState() == SipPhoneBridge.SSS_Pause)
		{
			SipSessionView.mSession.Resume();
		}
		else
		{
			Utility.OutputError("session state error 3="+SipSessionView.mSession.GetSessionState());
		}
		UpdatePauseResumeState();
	}
	
	private void ToggleMic()
	{
		Utility.OutputError("Click ToggleMic");
		// Flips the mute flag from its current value and then redraws, so the icon matches the new
		// setting; ToggleSpeaker follows the same pattern.
		SipSessionView.mSession.SetMicMute(!SipSessionView.mSession.IsMicMute());
		UpdateMicState();
	}
	
	private void ToggleSpeaker()
	{
		Utility.OutputError("Click ToggleSpeaker");
		SipSessionView.mSession.SetSpeakerMute(!SipSessionView.mSession.IsSpeakerMute());
		UpdateSpeakerState();
	}
	
	public void Minimize()
	{
		Utility.OutputError("Click Minimize");
		// Minimizing needs the floating-window permission. Without it the permission dialog is
		// shown and mEvent is not notified, so the user has to tap again after granting it.
		if(!FloatWindowManager.getInstance().checkPermission(this))
		{
			ShowPermissionDialog();
		}
		else
		{
			if(mEvent != null)
			{
				mEvent.OnSessionMinimized();
			}
		}
	}
	
	public void Switch()
	{
		Utility.OutputError("Click Switch");
		if(mEvent != null)
		{
			mEvent.OnSessionSwitch();
		}
	}
	
	public void ShowPhoneInviteDialog(long nativeSession, SipUtility.SipPhoneInviteViewEvent ev) 
    {
    	// ev receives the accept and close callbacks; OnInvite passes this activity.
    	mPhoneInviteDialog = new SipPhoneInviteDialog(this, nativeSession, ev);
    	mPhoneInviteDialog.ShowDialog();
	}
    
    /**
     * Works when no dialog is open, and the field is reset to null either way, so onDestroy can
     * call it unconditionally.
     */
    public void ClosePhoneInviteDialog()
    {
    	if(mPhoneInviteDialog != null)
    	{
    		mPhoneInviteDialog.DismissDialog();
    	}
    	mPhoneInviteDialog = null; 
    }
    
    public void ShowPermissionDialog()
    {
    	mPermDialog = new SipFloatWndPermissionDialog(this,this);
    	mPermDialog.ShowDialog();
    }
    
    public void ClosePermissionDialog()
    {
    	if(mPermDialog != null)
    	{
    		mPermDialog.DismissDialog();
    	}
    	mPermDialog = null; 
    }
    
    /**
     * Created lazily by startTimer and discarded by stopTimer, because a cancelled Timer cannot
     * schedule new tasks.
     */
    private Timer mTimer = null;
	public void startTimer()
	{
		if(mTimer == null)
		{
			mTimer = new Timer();
		}
		// The first run comes after 500 ms and then every 500 ms, on the Timer's own background
		// thread.
		mTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
        	public void run()
			{
				onTimer();
        	}
		},
		500, 500);
	}
	
	public void stopTimer()
	{
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * Runs on the timer thread, so it only checks that the screen and a running session still
	 * exist and posts the real update to the view's UI-thread queue; views must not be touched
	 * from this thread.
	 */
	private void onTimer()
	{
		if(mInstance != null && !mInstance.isFinishing()
		&& SipSessionView.mSession != null 
		&& SipSessionView.mSession.GetSessionState() == SipPhoneBridge.SSS_Running
		&& mInstance.mSipSessionView != null)
		{
			mInstance.mSipSessionView.post(new Runnable()
			{
				public void run() 
				{
					onSessionTimerStr();
				}
			});
		}
	}
	
	/**
	 * The same checks are repeated on the UI thread, because the session may have left Running or
	 * the activity may have been closed between posting and running.
	 */
	private void onSessionTimerStr()
	{
		if(mInstance != null && !mInstance.isFinishing()
		&& SipSessionView.mSession != null 
		&& SipSessionView.mSession.GetSessionState() == SipPhoneBridge.SSS_Running
		&& mInstance.mSipSessionView != null)
		{
			UpdateSessionState();
		}
	}
}
