/*
 * Shows an incoming-call dialog for a native session. The prompt gives the caller's display name
 * and SIP account, with accept and reject buttons. Accept, reject, or a dismiss by other means
 * each notify the listener once and release the session once. mEvent acts as the guard: whichever
 * path takes and clears it first handles the notification and the release.
 */
package com.velvivex.teampel.sipphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;

import java.lang.ref.WeakReference;

/**
 * 展示其他人呼叫用户对话框;
 */
public class SipPhoneInviteDialog {

    /**
     * Non-null until some path has handled the session; a path releases the session only if it
     * found this set.
     */
    private SipUtility.SipPhoneInviteViewEvent mEvent;
    private SipSession mSession;
    private Dialog m_dialog;
    private int m_dialogID = GDialogIds.DIALOG_ID_SIP_PHONE_INVITE;
    private WeakReference<Activity> m_activity;

    public SipPhoneInviteDialog(Activity activity
            , long nativeSession
            , SipUtility.SipPhoneInviteViewEvent event) {
        m_activity = new WeakReference<>(activity);
        mSession = new SipSession(nativeSession);
        mEvent = event;
    }

    /**
     * If no button has been used yet, this releases the session without notifying the listener.
     * mEvent is cleared before the release, so repeated or nested calls skip it.
     */
    public void DismissDialog() {
        if(m_dialog != null) {
            m_dialog.dismiss();
        }
        m_dialog = null;
        if (mEvent != null) {
            mEvent = null;
            SipSession.ReleaseSession(mSession);
        }
    }

    public void ShowDialog () {
        String userName = mSession.GetRemoteUser().getShowName();
        // For example, display name Ann with account 1001 becomes "Ann(1001)", which then replaces
        // "%1" in the caption.
        userName = userName +"("+mSession.GetRemoteUser().getSipAccount()+")";
        String promptStr = m_activity.get().getString(R.string.sip_phone_invite_caption).replace("%1", userName);

        m_dialog = new AlertDialog.Builder(m_activity.get()).create();
        // Shown before setContentView so AlertDialog's own content does not replace the custom
        // layout.
        m_dialog.show();


        m_dialog.setContentView(R.layout.alert_twobutton);
        LinearLayout titlelayout = (LinearLayout) m_dialog.getWindow().findViewById(R.id.titlelayout);

        titlelayout.setVisibility(View.GONE);
        TextView titleview = (TextView) m_dialog.getWindow()
                .findViewById(R.id.msg);

        titleview.setText(promptStr);
        Button okbtn = (Button) m_dialog.getWindow()
                .findViewById(R.id.alertbtnok);
        okbtn.setText(R.string.sip_phone_invite_accept_caption);
        okbtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                m_dialog.cancel();
                // The event is taken and the field cleared before the callback, so the dismiss
                // listener that cancel triggers finds null and sends no second close.
                SipUtility.SipPhoneInviteViewEvent event = mEvent;
                mEvent = null;
                event.PhoneInvite_OnAccept(mSession);
                SipSession.ReleaseSession(mSession);
            }
        });
        Button cancelbtn = (Button) m_dialog.getWindow()
                .findViewById(R.id.alertbtncancel);
        cancelbtn.setText(R.string.sip_phone_invite_reject_caption);
        cancelbtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Same order as accept: close the dialog, clear the event, notify, then release
                // the session.
                m_dialog.cancel();
                SipUtility.SipPhoneInviteViewEvent event = mEvent;
                mEvent = null;
                event.PhoneInvite_OnClose(mSession);
                SipSession.ReleaseSession(mSession);
            }
        });
        // Back key or outside touch also ends here. If neither button was used and no caller
        // dismissed the dialog, that path calls close and releases the session.
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Finds null after a button path or DismissDialog has already run, and then only
                // tidies up.
                SipUtility.SipPhoneInviteViewEvent event = mEvent;
                mEvent = null;
                if (event != null) {
                    event.PhoneInvite_OnClose(mSession);
                    SipSession.ReleaseSession(mSession);
                }
                DismissDialog();
            }
        });
    }

}
