/*
 * Base screen for creating a named item. It has a name field, a member picker and three avatar
 * slots, and its custom title button is enabled only while the trimmed name is not empty.
 * Subclasses pass the title id, a maximum length and whether viewers may be picked, then read the
 * picked members through getSelectedUsers. They report progress and errors through showProgress
 * and showErrAlert. Tapping the add-member row opens SelectOrgnizationUsersActivity with this
 * screen as its listener, and OnOrganizationUserSelected replaces the selection and redraws the
 * avatars.
 */
package com.velvivex.teampel.project;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class CreateBaseFakeActivity extends TeampelFakeActivity
            implements SelectOrgnizationUsersActivity.OrganizationUserSelectListener{
	protected int mTitleID = 0;
	protected int mMaxLength = 0;
	protected EditText mEditName;
	protected LinearLayout mAddMember;
	protected TeampelImageView mImage1;
	protected TeampelImageView mImage2;
	protected TeampelImageView mImage3;
	private ProgressDialog mProgress;
	/**
	 * The current member selection. setDefaultUser appends to it and OnOrganizationUserSelected
	 * replaces it.
	 */
	private ArrayList<TeampelUser> mUsers = new ArrayList<TeampelUser>();
	/**
	 * The Handler is bound to the looper of the thread that constructs this object. It only runs
	 * mDelayRun.
	 */
	private Handler mLooper = new Handler();
	private boolean mIncludeViewer;
	protected TeampelAlertDialog mErrAlert;

	public CreateBaseFakeActivity(int titleid, int maxlength,
			boolean includeviewer) {
		super();
		mTitleID = titleid;
		mMaxLength = maxlength;
		mIncludeViewer = includeviewer;
	}

	/**
	 * Appends without removing duplicates. To show in the avatars it must be called before
	 * onCreate, which draws them once.
	 */
	public void setDefaultUser(ArrayList<TeampelUser> users) {
		mUsers.addAll(users);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createbase);
		enableTitleBar();
		showBackButton();
		setTitleId(mTitleID);
		showCustomButton(R.string.project_create_btn);

		mEditName = (EditText) findViewById(R.id.nameedit);
		mEditName.addTextChangedListener(new NameTextWatcher(mEditName));
		mAddMember = (LinearLayout) findViewById(R.id.createbaseaddmember);
		mAddMember.setOnClickListener(new CreateOnClickListener());
		mImage1 = (TeampelImageView) findViewById(R.id.selheader1);
		mImage2 = (TeampelImageView) findViewById(R.id.selheader2);
		mImage3 = (TeampelImageView) findViewById(R.id.selheader3);

		// The name field starts empty, so the create button starts disabled.
		onUpdateUIStatus(false);
		onUpdateMemberStatus();
		// Focus and the soft keyboard are requested 500 ms later rather than during onCreate.
		mLooper.postDelayed(mDelayRun, 500);
	}

	@Override
	public void onDestroy() {
		// Clearing mEditName makes mDelayRun do nothing even if it has already been taken off the
		// queue.
		mEditName = null;
		mLooper.removeCallbacks(mDelayRun);
		hideProgress();
		dismissErrDialog();
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch (id) {
			case GDialogIds.DIALOG_ID_CREATE_ERROR: {
				dlg = mErrAlert.onCreateDialog(id, args);
				break;
			}
			default: {
				break;
			}
		}
		return dlg;
	}

	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();

		dismissErrDialog();
	}

	private void onClickAddMember() {
		getRealActivity().startFakeActivity(
				new SelectOrgnizationUsersActivity(mUsers, mIncludeViewer,
						this));
	}

	private Runnable mDelayRun = new Runnable() {
		public void run() {
			if (null != mEditName) {
				mEditName.requestFocus();
				showSoftInput(mEditName);
			}
		}
	};

	private class CreateOnClickListener extends OnOneClickListener {
		@Override
		public void onOneClick(View v) {
			onClickAddMember();
		}
	}

	private class NameTextWatcher extends ContainsEmojiTextWatcher {
		public NameTextWatcher(EditText edit) {
			super(edit);
		}

		@Override
		public void afterContainsEmojiTextChanged(Editable s) {
			String name = s.toString();
			name = name.trim();
			boolean enableok = false;
			if (null != name && name.length() > 0)
				enableok = true;
			onUpdateUIStatus(enableok);
		}
	}

	protected void onUpdateUIStatus(boolean enabled) {
		// mBtnCustom comes from the base class, so the null check covers a call made before the
		// button exists.
		if (null != mBtnCustom)
			mBtnCustom.setEnabled(enabled);
	}

	/**
	 * Fills the slots from the right. One user goes in slot 3, and two users go in slots 2 and 3.
	 * Three or more users show only the first three, so five users show users 0, 1 and 2.
	 */
	private void onUpdateMemberStatus() {
		int size = mUsers.size();
		if (0 == size) {
			mImage1.setVisibility(View.GONE);
			mImage2.setVisibility(View.GONE);
			mImage3.setVisibility(View.GONE);
		} else if (1 == size) {
			mImage1.setVisibility(View.GONE);
			mImage2.setVisibility(View.GONE);
			mImage3.setVisibility(View.VISIBLE);
			TeampelUser user = mUsers.get(0);
			mImage3.setUserIcon(user, false);
		} else if (2 == size) {
			mImage1.setVisibility(View.GONE);
			mImage2.setVisibility(View.VISIBLE);
			TeampelUser user = mUsers.get(0);
			mImage2.setUserIcon(user, false);
			mImage3.setVisibility(View.VISIBLE);
			user = mUsers.get(1);
			mImage3.setUserIcon(user, false);
		} else {
			mImage1.setVisibility(View.VISIBLE);
			TeampelUser user = mUsers.get(0);
			mImage1.setUserIcon(user, false);
			mImage2.setVisibility(View.VISIBLE);
			user = mUsers.get(1);
			mImage2.setUserIcon(user, false);
			mImage3.setVisibility(View.VISIBLE);
			user = mUsers.get(2);
			mImage3.setUserIcon(user, false);
		}
	}

	protected void showProgress(int resId) {
		// The dialog cannot be cancelled by the user and stays until hideProgress dismisses it.
		mProgress = ProgressDialog.show(getView().getContext(), null,
				getView().getContext().getString(resId), false, false, null);
	}

	protected void hideProgress() {
		if (null != mProgress) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	protected void showErrAlert(String errorstr) {
		showErrDialog(errorstr);
	}

	protected int getSelectedUserCount() {
		return mUsers.size();
	}

	/**
	 * Returns the user ids in selection order, and an empty array when nothing is selected.
	 */
	protected int[] getSelectedUsers() {
		int count = mUsers.size();
		int[] users = new int[count];
		for (int i = 0; i < count; i++) {
			users[i] = mUsers.get(i).getUserId();
		}
		return users;
	}

	@Override
	public void OnOrganizationUserSelected(ArrayList<TeampelUser> arr) {
		mUsers.clear();
		mUsers.addAll(arr);
		onUpdateMemberStatus();
	}

	/**
	 * Each call builds a new alert and replaces mErrAlert, which onCreateDialog then uses to build
	 * the dialog.
	 */
	protected void showErrDialog(String title) {
		mErrAlert = new TeampelAlertDialog(getRealActivity(), title,
						GDialogIds.DIALOG_ID_CREATE_ERROR);
		mErrAlert.showDialog();
	}

	protected void dismissErrDialog() {
		if (null != mErrAlert) {
			mErrAlert.dismissDialog();
			mErrAlert = null;
		}
	}
}
