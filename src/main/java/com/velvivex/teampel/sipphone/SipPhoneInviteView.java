/*
 * Shows an incoming SIP call as a view floating over other windows, added through the main
 * activity's WindowManager. UpdateView adds the view while not paused and removes it while paused.
 * The layout params and the inflated view are built once and kept across pauses. The cancel and
 * accept buttons, ForceClose and a matching OnClose all end in Close. Close notifies the event,
 * removes the view, releases the session reference and clears the fields.
 */
package com.velvivex.teampel.sipphone;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;

class SipPhoneInviteView 
{
	private SipSession mSession;
	private SipUtility.SipPhoneInviteViewEvent mPhoneInviteEvent;
	
	private boolean   mPaused;
	private View      mPhoneInviteView = null;
	WindowManager.LayoutParams mwmParams = null;
	/**
	 * True only between addView and removeView, so a pause, resume or close can be repeated
	 * without a second add or remove.
	 */
	private boolean   mInviteViewVisible = false;
	
	public SipPhoneInviteView()
	{
	
	}
	
	public void OnPause()
	{
		mPaused = true;
		UpdateView();
	}
	
	public void OnResume()
	{
		mPaused = false;
		UpdateView();
	}
	
	public void ForceClose()
	{		
		Utility.OutputError("SipPhoneInviteView got ForceClose "+mSession.GetSessionID());
		mSession.Cancel(0);
		Close();
	}
	
	public void OnClose(long session)
	{
		// Compares native handles, so close notices for other sessions are ignored and this view
		// stays up.
		if(mSession.mNativeSession == session)
		{
			Utility.OutputError("SipPhoneInviteView got OnClose "+mSession.GetSessionID());
			
			Close();
		}
	}
	
	public void UpdateView()
	{
		if(mPaused)
		{
			if(mPhoneInviteView != null && mInviteViewVisible == true)
			{
				
				MainActivity.mInstance.mWindowManager.removeView(mPhoneInviteView);

				mInviteViewVisible = false;
			}
		}
		else
		{
			if(mwmParams == null)
			{
				mwmParams = new WindowManager.LayoutParams();
				// TYPE_PHONE and FLAG_NOT_FOCUSABLE make the view float above apps without taking
				// key focus. Gravity LEFT|TOP with x and y at 0 pins it to the top-left, at full
				// width and as tall as its content.
				mwmParams.type = LayoutParams.TYPE_PHONE;
				mwmParams.format = PixelFormat.RGBA_8888;
				mwmParams.flags = LayoutParams.FLAG_FULLSCREEN
						| LayoutParams.FLAG_NOT_FOCUSABLE;
				mwmParams.gravity = Gravity.LEFT | Gravity.TOP;
				mwmParams.x = 0;
				mwmParams.y = 0;
				mwmParams.width = LayoutParams.FILL_PARENT;
				mwmParams.height = LayoutParams.WRAP_CONTENT;
			}
			
			if(mPhoneInviteView == null)
			{		
				mPhoneInviteView = LayoutInflater.from(MainActivity.mInstance
						.getApplication()).inflate(R.layout.sip_phone_oninvite,
						null);
				
				String username = mSession.GetRemoteUser().getShowName();
				username += "(" + mSession.GetRemoteUser().getSipAccount() + ")";
				String promptStr = MainActivity.mInstance.getResources().getString(R.string.sip_phone_invite_caption);
				
				promptStr = promptStr.replace("%1", username);
					
				TextView prompt = (TextView)mPhoneInviteView.findViewById(R.id.sip_phone_invite_msg);
				prompt.setText(promptStr);
							
				ImageButton btnCancel = (ImageButton)mPhoneInviteView.findViewById(R.id.sip_call_invite_cancel);
				ImageButton btnOK = (ImageButton)mPhoneInviteView.findViewById(R.id.sip_call_invite_ok);
				
				btnCancel.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) {
						
						Utility.OutputError("SipPhoneInviteView cancel session "+mSession.GetSessionID());
						
						// Reason 0 goes unchanged to the native cancel, the same value that
						// ForceClose uses.
						mSession.Cancel(0);
						
						Close();					
					}
				});
				
				btnOK.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) {
						
						Utility.OutputError("SipPhoneInviteView accept session "+mSession.GetSessionID());
						
						// The view closes only when the accept handler returns true; on false it
						// stays up for another try.
						if(mPhoneInviteEvent.PhoneInvite_OnAccept(mSession))
						{
							Close();
						}			
					}
				});
			}
			
			if(mInviteViewVisible == false)
			{
				MainActivity.mInstance.mWindowManager.addView(mPhoneInviteView, mwmParams);
				mInviteViewVisible = true;
			}
		}
	}
	
	private void Close()
	{
		// The event is told first, while mSession still holds its reference.
		if(mPhoneInviteEvent != null)
		{
			mPhoneInviteEvent.PhoneInvite_OnClose(mSession);
		}
		
		if(mPhoneInviteView != null && mInviteViewVisible == true )
		{
			MainActivity.mInstance.mWindowManager.removeView(mPhoneInviteView);
			
			mInviteViewVisible = false;
		}
		
		if(mSession!=null)
		{
			SipSession.ReleaseSession(mSession);
		}
		
		// Clearing the view and the params makes a later UpdateView inflate and configure them
		// again.
		mSession = null;		
		mPhoneInviteView = null;
		mwmParams = null;
		mPhoneInviteEvent = null;
	}
}
