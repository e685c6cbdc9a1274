/*
 * Shows an OK/Cancel alert inviting the user to log in to SIP again, naming a remote user in the
 * message. setRemoteUser fills in the text and installs both button listeners, so it has to run
 * before the dialog is shown. OK reports LoginInvite_OnLogin and cancel reports
 * LoginInvite_OnClose. Each callback then drops the event reference.
 */
package com.velvivex.teampel.sipphone;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.user.TeampelUser;

/**
 * 提示用户重新登陆sip的对话框;
 */
public class SipLoginInviteDialog extends TeampelAlertDialog {

    private TeampelUser mRemoteUser;
    private SipUtility.SipLoginInviteEvent mEvent;

    public SipLoginInviteDialog(ZRealActivity activity, SipUtility.SipLoginInviteEvent event) {
        // The message starts empty and is filled in by setRemoteUser.
        super(activity, "", GDialogIds.DIALOG_ID_SIP_LOGIN_INVITE, TeampelAlertDialog.TADIALOG_BTN_OKCancel, null);
        mEvent = event;
    }

    public void setRemoteUser (TeampelUser user) {
        mRemoteUser = user;
        String userName = user.getShowName();
        // Every "%1" in the template is replaced by the user's display name.
        String promptStr = mActivity.get().getResources().getString(R.string.sip_login_invite_prompt).replace("%1", userName);
        super.setMsg(promptStr);
        super.setOnClickListener(new OnAlertBtnClickListener() {
            @Override
            public void onClickOKBtn(int dialogid) {
                mEvent.LoginInvite_OnLogin();
                // The event is dropped after the first callback so it is not held after the dialog
                // ends.
                mEvent = null;
            }
        });
        super.setOnCancelListener(new OnAlertCancelListener() {
            @Override
            public void onCancelListener(int dialogid) {
                mEvent.LoginInvite_OnClose();
                mEvent = null;
            }
        });

    }
    TeampelUser getmRemoteUser() {
        return mRemoteUser;
    }
}
