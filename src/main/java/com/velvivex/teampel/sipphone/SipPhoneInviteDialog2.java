/*
 * Shows an incoming SIP call as an alert dialog whose OK and cancel buttons read accept and
 * reject. SetSession wraps the native handle, which takes one reference, and fills in the title
 * and prompt. showDialog then relabels the buttons. Each button notifies the event once, dismisses
 * the dialog and releases the reference. A dismissal from outside before either button releases
 * the reference instead.
 */
package com.velvivex.teampel.sipphone;

import android.widget.Button;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;

public class SipPhoneInviteDialog2 extends	TeampelAlertDialog
{
	/**
	 * Stays non-null until the listener is told or the dialog is dismissed, and dismissDialog uses
	 * it as the flag that the session reference is still held.
	 */
	private SipUtility.SipPhoneInviteViewEvent mEvent; 
	private SipSession mSession;
	
	public SipPhoneInviteDialog2(ZRealActivity activity , SipUtility.SipPhoneInviteViewEvent event) 
	{
		super(activity,"", 1000 | 200 | 40 | 4,3,null);
		mEvent = event;
	}
	
	public void SetSession(long nativeSession)
	{
		mSession = new SipSession(nativeSession);
		String username = mSession.GetRemoteUser().getShowName();
		username += "(" + mSession.GetRemoteUser().getSipAccount() + ")";
		// Builds the prompt by replacing %1 with the show name followed by the account in
		// parentheses, so name A and account B give A(B).
		String promptStr = mActivity.get().getString(R.string.sip_phone_invite_caption).replace("%1", username);
		super.setTitle(0);
		super.setMsg(promptStr);
		
		super.setOnClickListener(new OnAlertBtnClickListener()
		{
			@Override
			public void onClickOKBtn(int dialogid) {
				// Drops the listener before its one notification, then dismisses and releases the
				// reference taken here.
				SipUtility.SipPhoneInviteViewEvent event = mEvent;
				mEvent = null;
				event.PhoneInvite_OnAccept(mSession);
				
				SipPhoneInviteDialog2.super.dismissDialog();
				SipSession.ReleaseSession(mSession);
			}
		});
				
		super.setOnCancelListener(new OnAlertCancelListener() 
		{
			@Override 
			public void onCancelListener(int dialogid) {
				// Cleared before notifying, as in the OK path, so a later call to the
				// dismissDialog override does not release the session a second time.
				SipUtility.SipPhoneInviteViewEvent event = mEvent;
				mEvent = null;
				event.PhoneInvite_OnClose(mSession);
				
				SipPhoneInviteDialog2.super.dismissDialog();
				SipSession.ReleaseSession(mSession);
			}
		});
	}
	
	@Override
	public void dismissDialog()
	{
		super.dismissDialog();
		// Dismissed by a caller before either button: the reference taken here is released.
		if (mEvent != null) {
			mEvent = null;
			SipSession.ReleaseSession(mSession);
		}
	}
	
	@Override
	public void showDialog()
	{
		// The buttons are looked up only after the superclass has shown the dialog.
		super.showDialog();
		
		Button button = ((Button)mDlg.getWindow().findViewById(R.id.alertbtnok));
		button.setText(R.string.sip_phone_invite_accept_caption);
		
		button = ((Button)mDlg.getWindow().findViewById(R.id.alertbtncancel));
		button.setText(R.string.sip_phone_invite_reject_caption);
	}
}
