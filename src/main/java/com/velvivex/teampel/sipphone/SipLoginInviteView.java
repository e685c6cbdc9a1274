/*
 * Shows a SIP re-login prompt as a floating window added to MainActivity's window manager, with
 * cancel and login buttons. The view and its layout params are built lazily on the first unpaused
 * UpdateView and reused after that. OnPause detaches the window and OnResume attaches it again.
 * Close notifies the listener and releases everything. mLoginInviteViewVisible records whether the
 * view is currently attached, so each addView is paired with a single removeView.
 */
package com.velvivex.teampel.sipphone;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.user.TeampelUser;

/**
 * 以悬浮窗提示用户重新登陆sip
 */
class SipLoginInviteView {

    /**
     * Built once on the first unpaused UpdateView and cleared by Close.
     */
    WindowManager.LayoutParams mwmParams;
    private View mLoginInviteView = null;
    /**
     * True exactly while the view is attached; it guards both addView and removeView.
     */
    private boolean mLoginInviteViewVisible = false;
    /**
     * When set, UpdateView detaches the window instead of showing it.
     */
    private boolean mPaused;

    private SipUtility.SipLoginInviteEvent m_loginInviteEvent;
    private TeampelUser mLoginInviteUser;

    public SipLoginInviteView(TeampelUser remote
                                  , SipUtility.SipLoginInviteEvent event) {
        m_loginInviteEvent = event;
        mLoginInviteUser = remote;
        mPaused = false;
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


    /**
     * When paused, the view is only detached. When not paused, the params and view are created if
     * missing and then attached if not already attached.
     */
    public void UpdateView() {
        if (mPaused) {
            if (mLoginInviteView!=null && mLoginInviteViewVisible) {
                MainActivity.mInstance.mWindowManager.removeView(mLoginInviteView);
                mLoginInviteViewVisible = false;
            }
        }
        else {
            if (mwmParams == null) {
                mwmParams = new WindowManager.LayoutParams();
                // TYPE_PHONE is a system-level overlay window, so adding it needs the
                // draw-over-other-apps permission.
                mwmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                mwmParams.format = PixelFormat.RGBA_8888;
                // Not focusable, so key input and focus stay with the window underneath. The
                // window spans the full width at content height, pinned to the top-left corner at
                // (0,0).
                mwmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                ;
                mwmParams.gravity = Gravity.LEFT | Gravity.TOP;
                mwmParams.x = 0;
                mwmParams.y = 0;
                mwmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                mwmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }

            if (mLoginInviteView==null) {
                // Inflated from the application context because the view lives in a system window
                // rather than in an activity.
                mLoginInviteView = LayoutInflater.from(MainActivity.mInstance.getApplication()).inflate(R.layout.sip_login_invite_view, null);
                String userName= mLoginInviteUser.getShowName();
                String promptStr = MainActivity.mInstance.getResources().getString(R.string.sip_login_invite_prompt).replace("%1", userName);
                TextView prompt = (TextView)mLoginInviteView.findViewById(R.id.sip_login_invite_msg);
                prompt.setText(promptStr);

                Button btnCancel = (Button)mLoginInviteView.findViewById(R.id.sip_login_invite_cancel);
                Button btnOK = (Button)mLoginInviteView.findViewById(R.id.sip_login_invite_ok);
                btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utility.OutputError("SipLoginInviteView click cancel");
                        // Cancel leads only to LoginInvite_OnClose, through Close.
                        SipLoginInviteView.this.Close();
                    }
                });
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utility.OutputError("SipLoginInviteView click login");
                        // Login sends LoginInvite_OnLogin and then, through Close,
                        // LoginInvite_OnClose, so the listener gets both callbacks in that order.
                        m_loginInviteEvent.LoginInvite_OnLogin();
                        SipLoginInviteView.this.Close();
                    }
                });
            }

            if (!mLoginInviteViewVisible) {
                MainActivity.mInstance.mWindowManager.addView(mLoginInviteView, mwmParams);
                mLoginInviteViewVisible = true;
            }
        }
    }



    public void Close() {
        Utility.OutputError("SipLoginInviteView Close");
        // The event is cleared at the end, so a second Close only clears fields and notifies no
        // one.
        if (m_loginInviteEvent!=null) {
            m_loginInviteEvent.LoginInvite_OnClose();
        }

        if (mLoginInviteView != null && mLoginInviteViewVisible) {
            MainActivity.mInstance.mWindowManager.removeView(mLoginInviteView);
            mLoginInviteViewVisible = false;
        }

        mwmParams = null;
        mLoginInviteUser = null;
        mLoginInviteView = null;
        m_loginInviteEvent = null;

    }

}
