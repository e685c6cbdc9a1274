/*
 * Shows the current user's own profile on the vCard view and turns row taps into editors and SIP
 * actions. Phone and mobile each open an EditUserInformationActivity set up for that field. The
 * SIP row opens the login screen when offline, or asks for logout confirmation when logged in. A
 * SIP login listener registered in onCreate refreshes the list after a successful login, and
 * onDestroy unregisters it and closes any open logout confirmation.
 */
package com.velvivex.teampel.me;

import android.os.Bundle;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.sipphone.SipLoginActivity;
import com.velvivex.teampel.sipphone.SipPhoneBridge;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.vcard.VCardMainActivity;

public class MeActivity extends VCardMainActivity implements SipPhoneBridge.SipLoginEvent {
	
	/**
	 * Handle returned by RegisterLoginEvent; onDestroy unregisters only when it is non-zero and
	 * then zeroes it.
	 */
	private long mSipLoginEventHandler;

	private TeampelAlertDialog mSipLogoutConfirm;
	
	public MeActivity() {
		super(TUserWrapper.getCurrentUser());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setTitleId(R.string.me_item_title);
		
		mSipLoginEventHandler = SipPhoneBridge.RegisterLoginEvent(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mSipLoginEventHandler != 0) {
			SipPhoneBridge.UnRegisterLoginEvent(mSipLoginEventHandler);
			mSipLoginEventHandler = 0;
		}
		
		if (mSipLogoutConfirm != null) {
			mSipLogoutConfirm.dismissDialog();
			mSipLogoutConfirm = null;
		}
	}

	@Override
	protected void onChooseHeadIcon() {
		getRealActivity().startFakeActivity(new MeDetailInfoActivity(getUser()));
	}

	@Override
	protected void onChooseMail() {
	}

	@Override
	protected void onChoosePhone() {
		EditUserInformationActivity activity = new EditUserInformationActivity(getUser().getPhone());
		activity.setTitle(getRealActivity().getString(R.string.me_item_phone));
		// Phone and mobile share the same 21-character single-line setup and differ only in title,
		// starting text and the field id passed to editUser.
		activity.setMaxLength(21);
		activity.setSingleLine();
		activity.setEditType(MeWrapper.GEGFF_PHONE);
		activity.setInputType(3);
		getRealActivity().startFakeActivity(activity);
	}

	@Override
	protected void onChooseMobile() {
		EditUserInformationActivity activity = new EditUserInformationActivity(getUser().getMobile());
		activity.setTitle(getRealActivity().getString(R.string.me_item_mobile));
		activity.setMaxLength(21);
		activity.setSingleLine();
		activity.setEditType(MeWrapper.GEGFF_MOBILE);
		activity.setInputType(3);
		getRealActivity().startFakeActivity(activity);
	}

	@Override
	protected void onClickSip() {
		// With no SIP configuration, or when neither offline nor logged in, the tap does nothing.
		if (SipPhoneBridge.HasSipConfiguration()) {
			if (SipPhoneBridge.IsOffline()) {
				startFakeActivity(new SipLoginActivity());
			}
			else if (SipPhoneBridge.HasLogin()){
				mSipLogoutConfirm = new TeampelAlertDialog(
						getRealActivity(),
						R.string.sip_logout_confirm,
	    				GDialogIds.DIALOG_ID_SIP_LOGOUT_CONFIRM,
	    				TeampelAlertDialog.TADIALOG_BTN_OKCancel,
	    				new TeampelAlertDialog.OnAlertBtnClickListener() {
	    					@Override
	    					public void onClickOKBtn(int dialogid) {
	    						SipPhoneBridge.Logout();
	    						// The list is refreshed after logout so the SIP row shows the new
	    						// state.
	    						MeActivity.super.refreshList();
	    					}
						});
	          
				// 弹出注销确认对话框
				mSipLogoutConfirm.showDialog();
			}
		}
	}
	
	@Override
	public void OnLoginResult(int status, boolean isRegisterStatus) {
		if (!isRegisterStatus) {
			// Only a non-registration result with status 0 refreshes the list; any other status or
			// a registration result is ignored.
			if (status == 0) {
				MeActivity.super.refreshList();
			}
		}
	}

	@Override
	public void OnSipTryLogin() {
		
	}

	@Override
	public void OnSipLoginInvite(long taskId) {
		
	}
}
