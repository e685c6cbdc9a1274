/*
 * Screen where the current user enters a SIP password and logs in. The account is read from the
 * current user, and the password field is pre-filled from the stored password. The title-bar OK
 * item is enabled only while the field is non-empty. Pressing it calls Login and registers for the
 * login result. The result toasts, and then either leaves the screen on success or clears the
 * field on a wrong password. SIP info changes refresh the screen or leave it when the user no
 * longer supports SIP. Native registrations are held as long handles, where 0 means not
 * registered, and are released in onDestroy.
 */
package com.velvivex.teampel.sipphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.user.TUserWrapper;

public class SipLoginActivity extends TeampelFakeActivity implements SipPhoneBridge.SipLoginEvent
        , SipPhoneBridge.SipInfoChangeEvent{

    TextView m_sipAccount;
    EditText m_sipPasswd;

    /**
     * Set only after the first Login call that returns true; the zero check in onCustomClicked
     * keeps repeated taps from registering twice.
     */
    long m_loginResultHandler;
    /**
     * Registered at the end of onCreate and released in onDestroy.
     */
    long m_sipInfoChangeHandler;
    private TeampelProgressDialog m_process;
    private TeampelAlertDialog m_alert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_login_activity);
        enableTitleBar();
        setTitleId(R.string.sip_login_dialog_title);
        showBackButton();
        showCustomButton(R.string.sip_login_action);
        m_sipAccount = (TextView) findViewById(R.id.sip_account);
        m_sipAccount.setText(TUserWrapper.getCurrentUser().getSipAccount());
        m_sipPasswd = (EditText) findViewById(R.id.sip_password);
        // 获取原存储的密码
        m_sipPasswd.addTextChangedListener(new PwdTextWatcher());
        String pwd = SipPhoneBridge.GetPassword();
        if (!pwd.isEmpty()) {
            m_sipPasswd.setText(pwd);
            // Selecting the pre-filled password lets typing replace it in one step.
            m_sipPasswd.selectAll();
        }
        m_sipPasswd.requestFocus();
        InputMethodManager imm = (InputMethodManager)getRealActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested only when the input method reports itself active for this
        // field.
        if (imm!=null && imm.isActive(m_sipPasswd)) {
            imm.showSoftInput(m_sipPasswd,0);
        }

        // Sets the OK item state for the case where no stored password was filled in.
        UpdateUI();
        m_sipInfoChangeHandler = SipPhoneBridge.RegisterSipInfoChangeEvent(this);

    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        // Each handle is unregistered only if non-zero and then zeroed, so a second onDestroy does
        // nothing native.
        if (m_loginResultHandler != 0) {
            SipPhoneBridge.UnRegisterLoginEvent(m_loginResultHandler);
            m_loginResultHandler = 0;
        }
        if (m_sipInfoChangeHandler != 0) {
            SipPhoneBridge.UnRegisterSipInfoChangeEvent(m_sipInfoChangeHandler);
            m_sipInfoChangeHandler = 0;
        }
        if (m_process != null) {
            m_process.dismiss();
            m_process = null;
        }
        if(m_alert != null) {
            m_alert.dismissDialog();
            m_alert = null;
        }
    }

    /**
     * Re-reads the account because an info change can alter it. The OK item is enabled exactly
     * when the password text is non-empty.
     */
    public void UpdateUI () {
        m_sipAccount.setText(TUserWrapper.getCurrentUser().getSipAccount());
        String passwd = m_sipPasswd.getText().toString();
        mTitleBar.findRightBarItemById(R.id.ok).setEnabled(!passwd.isEmpty());

    }

    @Override
    public void onCustomClicked ()
    {
        String passwd = m_sipPasswd.getText().toString();
        // Does nothing for an empty password or when the network check fails.
        if (!passwd.isEmpty() && TeampelNetState.isNetConnectedEx(m_sipAccount.getContext()) ) {
            if (SipPhoneBridge.Login(passwd)) {
                if (m_loginResultHandler == 0) {
                    m_loginResultHandler = SipPhoneBridge.RegisterLoginEvent(this);
                }
            }
        }
    }

    @Override
    public void OnSipInfoChange() {
        // If the current user still has an account and the server configuration, the screen
        // refreshes; otherwise it is closed.
        if (SipPhoneBridge.SelfSupportSipPhone()) {
            UpdateUI();
        }
        else {
            super.onBackClicked();

        }
    }

    @Override
    public void OnSipTryLogin() {

    }

    @Override
    public void OnLoginResult(int result, boolean keepAlive) {
        // Toast rule: a success with keepAlive true shows nothing, a success with keepAlive false
        // shows a toast, and every failure shows one. For example, result 3
        // (ERR_SIP_INVALID_PASSWORD) toasts and then clears the field.
        if (result == SipPhoneBridge.ERR_SIP_OK) {
            if (!keepAlive) {
                Toast toast = Toast.makeText(getView().getContext(), SipUtility.FormatLoginResult(result, getResources()), Toast.LENGTH_SHORT);
                toast.show();
            }

        }
        else {
            Toast toast = Toast.makeText(getView().getContext(), SipUtility.FormatLoginResult(result, getResources()), Toast.LENGTH_SHORT);
            toast.show();
        }
        if (result == SipPhoneBridge.ERR_SIP_OK) {
            super.onBackClicked();
        }
        else if(result == SipPhoneBridge.ERR_SIP_INVALID_PASSWORD){
            // Clearing the text fires the watcher, which disables the OK item.
            m_sipPasswd.setText("");
        }
    }

    @Override
    public void OnSipLoginInvite(long userID) {

    }



    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Returns null for an unknown id, or when the matching helper has not been created.
        Dialog dlg = null;
        switch (id)
        {
            case 1056:
                if (m_process != null) {
                    dlg = m_process.onCreateDialog(id, args);
                }
                break;
            case 1057:
            case 1058:
                if(m_alert != null) {
                    dlg = m_alert.onCreateDialog(id, args);

                }
                break;
            default:
                break;
        }
        return dlg;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // No dialog is prepared here, for any id.
        return false;
    }

    /**
     * Only onTextChanged acts; it keeps the OK item in step with each edit.
     */
    private class PwdTextWatcher implements TextWatcher
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            UpdateUI();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }
}
