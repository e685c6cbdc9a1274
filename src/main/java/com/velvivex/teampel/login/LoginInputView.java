/*
 * Drives the login form: address, port, account and password fields, each with a clear button,
 * plus login and forgot-password buttons. Text watchers and focus listeners call onUpdateUIStatus
 * and onEditFocusChange, which keep the clear buttons and backgrounds in step with focus and
 * enable login only for complete input. A login click stores the server address, starts the native
 * login and shows a progress dialog. The result arrives through onLoginResult, called by
 * LoginFakeActivity, or through the main-thread message handler; both dismiss the dialog and toast
 * any error.
 */
package com.velvivex.teampel.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.CommonDef;
import com.velvivex.teampel.GBaseView;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;

public class LoginInputView extends GBaseView
{
	/**
	 * Local code passed to showLoginAlert when the device has no network. It is a case label in
	 * that switch, so it must differ from every ApplicationWrapper code used there, or the switch
	 * will not compile.
	 */
	private final static int INTERNET_NOT_AVAILABLE = 3839;
	private LoginFakeActivity mLoginActivity;

	private Button mBtnLogin;
	private ImageButton mClearIP;
	private ImageButton mClearPort;
	private ImageButton mClearAccount;
	private ImageButton mClearPassword;
	private EditText mEditIP;
	private EditText mEditPort;
	private EditText mEditAccount;
	private EditText mEditPassword;
	
	private LinearLayout mLayoutIP;
	private LinearLayout mLayoutPort;
	private LinearLayout mLayoutAccount;
	private LinearLayout mLayoutPassword;
	
	private TeampelAlertDialog mForgetPwdDlg = null;
	private TeampelProgressDialog mProgressDlg = null;

	private Handler mLoginMsgHandler;
	/**
	 * Together with mDoingLogin, this filters handler messages: a result or cancel message is
	 * acted on only while mDoingLogin is set and the message's arg1 equals this id.
	 */
	private int mCurrentLoginTaskId;
	private boolean mDoingLogin;
	private LocalBroadcastManager mLocalBroadcastManager;

	public LoginInputView(LoginFakeActivity loginActivity, View view)
	{
		super(null, view);
		mLoginActivity = loginActivity;
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getView().getContext());

		mCurrentLoginTaskId = 0;
		mDoingLogin = false;
		mLoginMsgHandler = new InternalMsgHandler();
		initWidgets();
		mForgetPwdDlg = new TeampelAlertDialog(mLoginActivity.getRealActivity(), R.string.login_alert_forgetpassword, GDialogIds.DIALOG_ID_FORGETPASSWORD);
		mProgressDlg  = new TeampelProgressDialog(mLoginActivity.getRealActivity(), R.string.login_waiting, GDialogIds.DIALOG_PROGRESS_ID_LOGIN);
	}

	public boolean autoLogin()
	{
		return false;
	}
	/**
	 * Prefills the fields from the stored root address and saved login info, then attaches
	 * watchers and focus listeners and runs one validation pass.
	 */
	private void initWidgets()
	{
		LoginOnClickListener listener = new LoginOnClickListener();
		String has_ip = null;
		int  has_port = 0;
		String ip;
		int iPort;
		JniParameter rootinfo = ApplicationWrapper.GetRootIPPort();
		if (rootinfo != null) {

			ip = rootinfo.getStringValue("ip");
			if (ip != null) {
				has_ip = ip;
			}

			iPort = rootinfo.getIntValue("port");
			// A port of 0 or less counts as unset and leaves the port field empty.
			if (iPort > 0) {
				has_port = iPort;
			}
		}
		
		CustomEditTextWatcher	watcher = new CustomEditTextWatcher();
		mLayoutIP = (LinearLayout)mView.findViewById(R.id.login_layout_ip);
		mClearIP = (ImageButton)mView.findViewById(R.id.ip_clear);
		mClearIP.setOnClickListener(listener);

		mEditIP = (EditText) mView.findViewById(R.id.login_edit_ip);
		if (mEditIP != null) {
			if (has_ip != null)
				mEditIP.setText(has_ip);
			mEditIP.addTextChangedListener(watcher);
			mEditIP.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View arg0, boolean arg1)
				{
					onEditFocusChange();
				}
			});
		}

		mLayoutPort = (LinearLayout)mView.findViewById(R.id.login_layout_port);
		mClearPort = (ImageButton)mView.findViewById(R.id.port_clear);
		mClearPort.setOnClickListener(listener);

		watcher = new CustomEditTextWatcher();
		mEditPort = (EditText) mView.findViewById(R.id.login_edit_port);
		if (mEditPort != null) {
			if (has_port > 0)
			{
				String portstr = String.valueOf(has_port);
				mEditPort.setText(portstr);
			}
			mEditPort.addTextChangedListener(watcher);
			mEditPort.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View arg0, boolean arg1)
				{
					onEditFocusChange();
				}
			});
		}

		mLayoutAccount = (LinearLayout)mView.findViewById(R.id.login_layout_account);
		mClearAccount = (ImageButton)mView.findViewById(R.id.account_clear);
		mClearAccount.setOnClickListener(listener);
		String has_account = null;
		String has_pwd = null;
		// Called with null here, whereas AccountTextWatcher passes the typed account.
		JniParameter accountinfo = ApplicationWrapper.GetLoginInfo(null);
		if(accountinfo!=null)
		{
			String account;
			String pwd;

			account = accountinfo.getStringValue("account");
			if(account!=null)
				has_account = account;
			
			pwd = accountinfo.getStringValue("pwd");
			if(pwd!=null)
				has_pwd = pwd;
		}
		
		// The account field gets its own watcher because an account edit also reloads the saved
		// password.
		AccountTextWatcher	accountWatcher = new AccountTextWatcher();
		mEditAccount = (EditText)mView.findViewById(R.id.login_edit_account);
		if (mEditAccount!=null)
		{
			// The text is set before the watcher is attached, so this prefill does not trigger
			// AccountTextWatcher, which would clear the password field and look it up again.
			if(has_account!=null)
				mEditAccount.setText(has_account);
			mEditAccount.addTextChangedListener(accountWatcher);
			mEditAccount.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View arg0, boolean arg1)
				{
					onEditFocusChange();
				}
			});
		}

		mLayoutPassword = (LinearLayout)mView.findViewById(R.id.login_layout_password);
		mClearPassword = (ImageButton)mView.findViewById(R.id.password_clear);
		mClearPassword.setOnClickListener(listener);

		watcher = new CustomEditTextWatcher();
		mEditPassword = (EditText)(EditText)mView.findViewById(R.id.login_edit_password);
		if (mEditPassword!=null)
		{
			if(has_pwd!=null)
				mEditPassword.setText(has_pwd);
			mEditPassword.addTextChangedListener(watcher);
			mEditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View arg0, boolean arg1)
				{
					onEditFocusChange();
				}
			});
		}

		mBtnLogin = (Button)(Button)mView.findViewById(R.id.login_btn_login);
		if (mBtnLogin != null)
		{
			// Starts disabled; the onUpdateUIStatus call at the end of this method decides from
			// the prefilled values.
			mBtnLogin.setEnabled(false);
			mBtnLogin.setOnClickListener(listener);
		}

		Button btnForgetPwd = (Button)(Button)mView.findViewById(R.id.btn_forget_password);
		if(btnForgetPwd != null)
			btnForgetPwd.setOnClickListener(listener);

		// Needed because all prefills ran before any watcher was attached, so no callback has
		// validated them yet.
		onUpdateUIStatus();
	}
	/**
	 * Restyles all four fields, not only the one whose focus changed, so one callback also resets
	 * the field that lost focus. A focused field gets the pressed background, and its clear button
	 * shows only when it holds text.
	 */
	private void onEditFocusChange()
	{
		if(mEditIP.isFocused())
		{
			mLayoutIP.setBackgroundResource(R.drawable.edit_background_pressed);
			
			CharSequence ip = mEditIP.getText();
			if (ip.length() > 0 && mEditIP.isFocused())
				mClearIP.setVisibility(View.VISIBLE);
			else
				mClearIP.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLayoutIP.setBackgroundResource(R.drawable.edit_background);
			mClearIP.setVisibility(View.INVISIBLE);
		}

		if(mEditPort.isFocused())
		{
			mLayoutPort.setBackgroundResource(R.drawable.edit_background_pressed);
			
			CharSequence port = mEditPort.getText();
			if (port.length() > 0 && mEditPort.isFocused())
				mClearPort.setVisibility(View.VISIBLE);
			else
				mClearPort.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLayoutPort.setBackgroundResource(R.drawable.edit_background);
			mClearPort.setVisibility(View.INVISIBLE);
		}

		if(mEditAccount.isFocused())
		{
			mLayoutAccount.setBackgroundResource(R.drawable.edit_background_pressed);

			CharSequence account = mEditAccount.getText();
			if (account.length() > 0 && mEditAccount.isFocused())
				mClearAccount.setVisibility(View.VISIBLE);
			else
				mClearAccount.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLayoutAccount.setBackgroundResource(R.drawable.edit_background);
			mClearAccount.setVisibility(View.INVISIBLE);
		}

		if(mEditPassword.isFocused())
		{
			mLayoutPassword.setBackgroundResource(R.drawable.edit_background_pressed);

			CharSequence password = mEditPassword.getText();
			if (password.length() > 0 && mEditPassword.isFocused())
				mClearPassword.setVisibility(View.VISIBLE);
			else
				mClearPassword.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLayoutPassword.setBackgroundResource(R.drawable.edit_background);
			mClearPassword.setVisibility(View.INVISIBLE);
		}
	}
	public void destroyView()
	{
		if(mProgressDlg != null)
			mProgressDlg.dismiss();
	}
	/**
	 * Clear buttons show only for a focused, non-empty field. Login is enabled only when address,
	 * account and password are non-empty and the port parses to an int above zero: "8080" enables
	 * it, while "0" disables it.
	 */
	private void onUpdateUIStatus()
	{
		if (mBtnLogin == null)
		{
			Utility.OutputError("LoginInputView.onUpdateUIStatus, null widget(s)");
			return;
		}

		CharSequence ip = mEditIP.getText();
		String port = mEditPort.getText().toString();
		CharSequence account = mEditAccount.getText();
		CharSequence password = mEditPassword.getText();

		if (ip.length() > 0 && mEditIP.isFocused())
			mClearIP.setVisibility(View.VISIBLE);
		else
			mClearIP.setVisibility(View.INVISIBLE);
		
		if (port.length() > 0 && mEditPort.isFocused())
			mClearPort.setVisibility(View.VISIBLE);
		else
			mClearPort.setVisibility(View.INVISIBLE);
		
		if (account.length() > 0 && mEditAccount.isFocused())
			mClearAccount.setVisibility(View.VISIBLE);
		else
			mClearAccount.setVisibility(View.INVISIBLE);
		
		if (password.length() > 0 && mEditPassword.isFocused())
			mClearPassword.setVisibility(View.VISIBLE);
		else
			mClearPassword.setVisibility(View.INVISIBLE);
		
		if((ip.length() == 0) || (account.length() == 0) || (password.length() == 0))
		{
			mBtnLogin.setEnabled(false);
			return;
		}
		
		// An empty, non-numeric or out-of-int-range port such as "", "80a" or "99999999999" throws
		// here, and the catch disables the button.
		try
		{
			int portnum = Integer.parseInt(port);
			if(portnum <= 0)
			{
				mBtnLogin.setEnabled(false);
				return;
			}
			mBtnLogin.setEnabled(true);
		}
		catch(NumberFormatException nfe)
		{
			mBtnLogin.setEnabled(false);
			Utility.OutputDebug("port parseint err");
		}
	}
	/**
	 * Repeats the checks from onUpdateUIStatus and returns without feedback if any fails. With no
	 * hardware network only the no-network toast is shown. Otherwise the address and port are
	 * stored before Login is called, so the login targets the entered server.
	 */
	private void onClickLogin(View view)
	{
		Utility.OutputDebug("onClickLogin");
		// Hides the keyboard first, so it is gone for every outcome, including the early returns.
		hideInputWindow(view);
		String ip = mEditIP.getText().toString();
		String account = mEditAccount.getText().toString();
		String password = mEditPassword.getText().toString();
		if (ip.length() == 0||account.length() == 0 ||password.length() == 0)
			return;
		
		int portnum = 0;
		String s = mEditPort.getText().toString();
		try
		{
			portnum = Integer.parseInt(s);
			if (portnum <= 0)
				return;
		}
		catch(NumberFormatException nfe)
		{
			return;
		}

		if (!TeampelNetState.isHardWareNetConnected())
		{
			showLoginAlert(INTERNET_NOT_AVAILABLE);
		}
		else 
		{
			ApplicationWrapper.SetRootIPPort(ip, portnum);
			boolean loginResult = ApplicationWrapper.Login(account, password, false);
			// A false return dismisses the progress dialog and shows the alert for code 3. A true
			// one shows the progress dialog, which stays up until onLoginResult or
			// onLoginResultMsg dismisses it.
			if (!loginResult)
			{
				Utility.OutputError("LoginInputView.onClickLogin, fail to login");
				mProgressDlg.dismiss();
				showLoginAlert(3);
			}
			else
				mProgressDlg.show();
		}
	}

	public void onClickForgetPwd(View v)
	{
		Utility.OutputDebug("onClickForgetPwd");
		hideInputWindow(v);
		// The dialog opens only while mAnimator is null.
		if (mAnimator==null)
			mForgetPwdDlg.showDialog();
	}
	/**
	 * Drops stale messages: it acts only while a login is flagged and the message id matches
	 * mCurrentLoginTaskId. It clears mDoingLogin first, so a repeated message is ignored. It then
	 * broadcasts the result and account through the local broadcast manager, under an action and
	 * extra keys that receivers must match exactly, before dismissing the progress dialog and
	 * showing the alert.
	 */
	private void onLoginResultMsg(int clientData, int loginResult, String account)
	{
		Utility.OutputDebug("LoginInputView.onLoginResultMsg, clientData: " + clientData + ", mCurrentLoginTaskId: " + mCurrentLoginTaskId + ", mDoingLogin: " + mDoingLogin);
		if (mDoingLogin && (mCurrentLoginTaskId == clientData))
		{
			Utility.OutputDebug("LoginInputView.onLoginResultMsg, account: " + account + ", login result: " + loginResult);
			mDoingLogin = false;

			Intent intent = new Intent();
			intent.setAction("com.velvivex.teampel.login.LoginActivity.Receiver");
			intent.putExtra("teampel.broadcast.msgtype", CommonDef.T_BROADCAST_MSGTYPE_LOGIN_RESULT);
			intent.putExtra("com.velvivex.teampel.login.result", loginResult);
			intent.putExtra("com.velvivex.teampel.login.account", account);
			mLocalBroadcastManager.sendBroadcast(intent);
			mProgressDlg.dismiss();
			showLoginAlert(loginResult);
		}
	}
	/**
	 * Maps a result code to a string resource and shows it as a long toast; any code not listed
	 * falls to the generic failure message.
	 */
	public void showLoginAlert(int loginResult)
	{
		int errStr = R.string.login_err_failed;
		
		switch(loginResult)
		{
		case ApplicationWrapper.GGERR_Account:
			errStr = R.string.login_err_accountnoexist;
			break;
		case ApplicationWrapper.GGERR_Password:
			errStr = R.string.login_err_password;
			break;
		case ApplicationWrapper.GGERR_InterErr:
			errStr = R.string.login_err_intererror;
			break;
		case ApplicationWrapper.GGERR_GegServerErr:
			errStr = R.string.login_err_servererr;
			break;
		case ApplicationWrapper.GEERR_P2PCore_LowVersion:
			errStr = R.string.login_err_lowversion;
			break;
		case ApplicationWrapper.GGERR_KickOut:
			errStr = R.string.login_kickout_info;
			break;
		case ApplicationWrapper.GGERR_KickOut_BY_GEG:
			errStr = R.string.login_kickoutbygeg_info;
			break;
		case ApplicationWrapper.GGERR_Locallogin_PasswordErr:
			errStr = R.string.login_err_localpwderr;
			break;
		case 9:
			errStr = R.string.login_err_gegexpired;
			break;
		case ApplicationWrapper.GEERR_DB_UpdateErr:
			errStr = R.string.login_err_dbupdateerr;
			break;
		case ApplicationWrapper.GGERR_NetKeyChange:
			errStr = R.string.login_err_infochange;
			break;
		case INTERNET_NOT_AVAILABLE:
			errStr = R.string.network_not_available;
			break;
		default:
			errStr = R.string.login_err_failed;
			break;
		}

		Toast.makeText(mLoginActivity.getRealActivity(), errStr, Toast.LENGTH_LONG).show();
	}
	/**
	 * Uses the same flag and id check as onLoginResultMsg, but only clears the flag and leaves the
	 * progress dialog as it is.
	 */
	private void onCancelLoginMsg(int clientData)
	{
		Utility.OutputDebug("LoginInputView.onCancelLoginMsg, clientData: " + clientData + ", mCurrentLoginTaskId: " + mCurrentLoginTaskId + ", mDoingLogin: " + mDoingLogin);
		if (mDoingLogin && (mCurrentLoginTaskId == clientData))
		{
			mDoingLogin = false;
		}
	}
	/**
	 * Returns null for any id other than the two dialogs this view built in its constructor;
	 * LoginFakeActivity returns that value directly.
	 */
	public Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog;
		switch(id)
		{
		case GDialogIds.DIALOG_ID_FORGETPASSWORD:
			dialog = mForgetPwdDlg.onCreateDialog(id, args);
			break;
		case GDialogIds.DIALOG_PROGRESS_ID_LOGIN:
			dialog = mProgressDlg.onCreateDialog(id, args);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		return false;
	}
	/**
	 * LoginFakeActivity.onStateChange calls this with 0 on success or with the current error code.
	 * The progress dialog is dismissed either way. On success the account and password that
	 * ApplicationWrapper reports for the current user are saved with both flags set to true.
	 */
	public void onLoginResult(int result)
	{
		if(mProgressDlg != null)
		{
			mProgressDlg.dismiss();
		}

		if (result!=0)
		{
			showLoginAlert(result);
		}
		else
		{
			Utility.OutputDebug("LoginInputView.onLoginResult SetLoginInfo account: " + ApplicationWrapper.GetUserAccount());
			ApplicationWrapper.SetLoginInfo(ApplicationWrapper.GetUserAccount(), ApplicationWrapper.GetUserPassword(), true, true);
		}
	}
	/**
	 * Uses the given view's window token; with a null view nothing is hidden.
	 */
	void hideInputWindow(View view)
	{
		InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	/**
	 * Routes clicks by view id. The clear buttons use setText, so the field's watcher runs and the
	 * login button state is rechecked.
	 */
	private class LoginOnClickListener extends OnOneClickListener
	{
		@Override
		public void onOneClick(View v)
		{
			int id = v.getId();
			if(id == R.id.login_btn_login)
				onClickLogin(v);
			else if(id == R.id.btn_forget_password)
				onClickForgetPwd(v);
			else if(id == R.id.ip_clear)
				mEditIP.setText("");
			else if(id == R.id.port_clear)
				mEditPort.setText("");
			else if(id == R.id.account_clear)
				mEditAccount.setText("");
			else if(id == R.id.password_clear)
				mEditPassword.setText("");
		}
	}
	private class CustomEditTextWatcher implements TextWatcher
	{
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void afterTextChanged(Editable s)
		{
			onUpdateUIStatus();
		}
	}
	private class AccountTextWatcher implements TextWatcher
	{
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		/**
		 * On each account edit the password is cleared and then filled from the saved info when
		 * GetLoginInfo returns any. Each setText on the password field fires its own watcher, so
		 * onUpdateUIStatus can run three times per keystroke.
		 */
		public void afterTextChanged(Editable s)
		{
			String account = s.toString();
			if (account != null)
			{
				mEditPassword.setText("");
				JniParameter accountinfo = ApplicationWrapper.GetLoginInfo(account);
				if (accountinfo != null)
				{
					String pwd;

					pwd = accountinfo.getStringValue("pwd");
					mEditPassword.setText(pwd);
				}
			}
			onUpdateUIStatus();
		}
	}
	/**
	 * Dispatches on msg.what. arg1 carries the task id compared with mCurrentLoginTaskId, arg2 the
	 * result code, and obj the account string.
	 */
	private class InternalMsgHandler extends Handler
	{
		public InternalMsgHandler()
		{
			// Binds to the main looper, so message callbacks that touch widgets always run on the
			// UI thread, whatever thread sends the message.
			super(Looper.getMainLooper());
		}
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == R.id.login_msgid_loginresult)
			{
				onLoginResultMsg(msg.arg1, msg.arg2, (String)msg.obj);
			}
			else if(msg.what == R.id.login_msgid_cancellogin)
			{
				onCancelLoginMsg(msg.arg1);
			}
		}
	}
}
