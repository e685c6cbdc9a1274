/*
 * Hosts the login screen. onCreate inflates the layout and wraps it in a LoginInputView, and the
 * dialog and teardown callbacks are passed on to that view when it exists. onStateChange follows
 * the connection state read from ApplicationWrapper and uses two flags so that a login result is
 * reported only after state 0 has been seen. checklogoutReason shows a toast when the last error
 * is one of the two kick-out codes, and isOnline treats state 1 or 2 as online.
 */
package com.velvivex.teampel.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;

public class LoginFakeActivity extends TeampelFakeActivity 
{
	private LoginInputView mInputView = null;
	public boolean mLogining;
	public boolean mEverLogin;
	
	public LoginFakeActivity()
	{
		mLogining = false;
		mEverLogin = false;
	}
	
	public static boolean isOnline()
	{
		int cur_state = ApplicationWrapper.GetGaaihoGoState();
		if(cur_state == 2 || cur_state == 1)
			return true;
			
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        Utility.OutputError("LoginFakeActivity Create");

        View view = findViewById(R.id.input_view);
        mInputView = new LoginInputView(this, view);
	}
	public void onDestroy()
	{
		if (mInputView != null)
			mInputView.destroyView();
		super.onDestroy();
	}
	public void onDismiss(DialogInterface arg0)
	{
		
	}
	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		if (mInputView != null)
			return mInputView.onCreateDialog(id, args);
		return null;
	}
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		if (mInputView != null)
			return mInputView.onPrepareDialog(id, dialog, args);
		return false;
	}
	public void checklogoutReason()
	{
		// 4: kicked out, 15: kicked out by the server administrator
		if ((ApplicationWrapper.GetGaaihoGoError() == ApplicationWrapper.GGERR_KickOut ||
				ApplicationWrapper.GetGaaihoGoError() == ApplicationWrapper.GGERR_KickOut_BY_GEG) && mInputView != null)
		{
			mInputView.showLoginAlert(ApplicationWrapper.GetGaaihoGoError());
		}
	}

	public void setAutoLogin()
	{
		if (mInputView!=null)
			mInputView.autoLogin();
	}

	/**
	 * State 0 sets both flags. After that, a move from 0 to 1 or 2 reports success (result 0) and
	 * clears mLogining, and a move to 4 while mLogining is still set reports the current error
	 * code. Any change before the first state 0 is ignored. mLogining stays set on the state-4
	 * path, so a later 4 reports again.
	 */
	public void onStateChange(int oldstate, int newstate)
	{
		if(newstate == 0)
		{
			mLogining = true;
			mEverLogin = true;
		}
		else
		{
			if(mEverLogin)
			{
				if (oldstate == 0 && (newstate == 1 || newstate == 2))
				{
					mLogining = false;
					if(mInputView != null)
						mInputView.onLoginResult(0);
				}
				else if(newstate == 4)
				{
					if (mLogining && mInputView != null)
					{
						mInputView.onLoginResult(ApplicationWrapper.GetGaaihoGoError());
					}
				}
			}
		}
	}
}
