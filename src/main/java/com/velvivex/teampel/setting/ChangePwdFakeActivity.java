/*
 * The screen checks its three fields and sends the new password to the core on save. onCreate must
 * register mHandler with ApplicationWrapper before any save, and onDestroy removes it. A save that
 * the core accepts shows the progress dialog. The answer then arrives as a Message on mHandler,
 * which closes the dialog and either finishes the screen or keeps it open for another try. The
 * dialog is also closed on destroy and before logout, so it never outlives the screen or the
 * account.
 */
package com.velvivex.teampel.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;

/**
 * Change password: the current password, the new one and the new one again. Save hands the new
 * password to the core; its result comes back through ApplicationWrapper's change-password
 * handlers.
 */
public class ChangePwdFakeActivity extends TeampelFakeActivity
{
	private EditText mOldPwdEdit;
	private EditText mNewPwdEdit;
	private EditText mConfirmPwdEdit;
	
	private TeampelProgressDialog mProgressDlg = null;
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
	 * replaced in between.
	 */
	private ChangePasswordHandler mHandler = new ChangePasswordHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
		enableTitleBar();
		showBackButton();
		showSaveButton();
		setTitleId(R.string.setting_item_changepwd);
		
		mOldPwdEdit = (EditText) findViewById(R.id.changepwd_oldpwd_edit);
		mNewPwdEdit = (EditText) findViewById(R.id.changepwd_newpwd_edit);
		mConfirmPwdEdit = (EditText) findViewById(R.id.changepwd_confirmnewpwd_edit);
		
		// Built once and shown only after the core has accepted a request; onCreateDialog hands
		// the dialog id to it.
		mProgressDlg = new TeampelProgressDialog(getRealActivity(), R.string.changepwd_progressing,
				GDialogIds.DIALOG_PROGRESS_ID_CHANGEPWD);
		
		ApplicationWrapper.registerChangePasswordHandler(mHandler);
	}
	
	@Override
	public void onDestroy()
	{
		// Unregistered first, so no result reaches a closed screen.
		ApplicationWrapper.unRegisterChangePasswordHandler(mHandler);
		mProgressDlg.dismiss();
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveClicked()
	{
		String oldPwd = mOldPwdEdit.getText().toString();
		String newPwd = mNewPwdEdit.getText().toString();
		String confirmPwd = mConfirmPwdEdit.getText().toString();
		
		// The checks run in order (current password, empty new password, mismatch); the first that
		// fails shows its toast and nothing is sent. The current password is compared locally with
		// the one the core holds for the logged-in user.
		if (!oldPwd.equals(ApplicationWrapper.GetUserPassword()))
		{
			showToast(R.string.changepwd_err_oldpwd);
			return;
		}
		if (newPwd.length() == 0)
		{
			showToast(R.string.changepwd_err_newpwd_empty);
			return;
		}
		if (!newPwd.equals(confirmPwd))
		{
			showToast(R.string.changepwd_err_notmatch);
			return;
		}
		
		if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
			return;
		
		hideSoftInput();
		// True means the request went out and its result will come later through mHandler, so the
		// dialog waits for it; false gets no later message, so the failure is shown at once.
		if (ApplicationWrapper.ChangePassword(newPwd))
			mProgressDlg.show();
		else
			showToast(R.string.changepwd_failed);
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		return mProgressDlg.onCreateDialog(id, args);
	}
	
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		return false;
	}
	
	@Override
	public void onFakePreLogout()
	{
		mProgressDlg.dismiss();
	}
	
	private void showToast(int msgid)
	{
		Toast.makeText(getRealActivity(), msgid, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The result code is under "result"; 0 is success.
	 */
	private class ChangePasswordHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Bundle.getInt yields 0 when "result" is absent, so such a message takes the success
			// branch.
			int result = msg.getData().getInt("result");
			Utility.OutputDebug("ChangePwdFakeActivity result: " + result);
			
			mProgressDlg.dismiss();
			if (result == 0)
			{
				showToast(R.string.changepwd_success);
				// Only success closes the screen; on failure the typed passwords stay in the
				// fields for another try.
				finish();
			}
			else
			{
				showToast(R.string.changepwd_failed);
			}
		}
	}
}
