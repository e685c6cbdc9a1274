/*
 * Editor screen for renaming a group, built on EditableSaveActivity with the current name as its
 * initial text and a 100-character limit. Saving sends the new name through GroupData.putInName
 * and shows progress. The outcome arrives later as a SetName event on the observer this screen
 * registers in onCreate. Success closes the screen with a toast, while failure shows an error
 * dialog and allows another attempt.
 */
package com.velvivex.teampel.group;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.editor.EditableSaveActivity;

public class GroupInfoChangeNameActivity extends EditableSaveActivity
		implements GroupData.GroupChangeObserver {

	static private final int GROUP_NAME_MAX_LENGTH = 100;

	/**
	 * Lets the removal in unRegisterObserver run only once, although both onDestroy and
	 * onFakePreLogout call it.
	 */
	private boolean mRegister = false;
	private TeampelAlertDialog mErrAlert;

	private final GroupData mGroupData;

	/**
	 * True while a sent rename request awaits its result. It blocks repeated saves, and SetName events are
	 * handled only while it is set.
	 */
	private boolean mCompiling;

	public GroupInfoChangeNameActivity(GroupData data, boolean canchange) {
		super(data.getName());
		super.setMaxLength(GROUP_NAME_MAX_LENGTH);
		super.setTextNoNULL(true);
		super.setTitleId(R.string.group_info_groupname);

		mGroupData = data;
		mCompiling = false;

		// canchange decides whether the name field can be edited.
		mEditable = canchange;
	}

	/**
	 * The editable flag is taken from data.isCurUserCreator(), not from the canchange argument,
	 * and nothing is started when MainActivity.mInstance is null.
	 */
	public static void ShowGroupInfoChangeNameActivity(GroupData data,
			boolean canchange) {
		if (MainActivity.mInstance != null) {
			MainActivity.mInstance
					.startFakeActivity(new GroupInfoChangeNameActivity(data,
							data.isCurUserCreator()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGroupData.addGroupObserver(this);
		mRegister = true;
	}

	@Override
	public void onDestroy() {
		if (null != mErrAlert) {
			mErrAlert.dismissDialog();
		}
		unRegisterObserver();

		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;

		switch (id) {
		case GDialogIds.DIALOG_ID_GROUP_ERROR:
			dlg = mErrAlert.onCreateDialog(id, args);
			break;
		default:
			break;
		}

		return dlg;
	}

	@Override
	protected void onSaveClicked() {
		// Without a network connection the click does nothing. While a request is pending, further
		// clicks are ignored, so only one rename is in flight at a time.
		if (TeampelNetState.isNetConnectedEx(getRealActivity())) {
			if(mCompiling) {
			}else {
				mCompiling = true;
				mGroupData.putInName(mEditor.getText().toString());
				showProgress(R.string.group_name_progressing);
			}				
		}
	}

	public void onGroupChanged(int type, int result, int id, int actiontype,
			int peerid) {
		switch (type) {
		case GroupData.GroupChange_SetName:
			// SetName events that arrive when no request is pending are ignored.
			if(mCompiling){
				hideProgress();
				// mCompiling stays set on success, so any later SetName event is not handled
				// again.
				if (0 == result) {
					Toast.makeText(getRealActivity(),
							R.string.group_name_success, Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					// Clearing the flag lets the user edit and save again once the error dialog is
					// closed.
					mCompiling = false;
					// The alert is built on the first failure, with that failure's description,
					// and reused afterwards.
					if (null == mErrAlert) {
						mErrAlert = new TeampelAlertDialog(getRealActivity(),
								GroupErr.getErrorDescription(result),
								GDialogIds.DIALOG_ID_GROUP_ERROR);
					}
					mErrAlert.showDialog();
				}
			}
			break;

		default:
			break;
		}
	}

	private void unRegisterObserver() {
		if (mRegister) {
			mRegister = false;
			mGroupData.removeGroupObserver(this);
		}
	}

	@Override
	public void onFakePreLogout() {
		unRegisterObserver();

		if (null != mErrAlert) {
			mErrAlert.dismissDialog();
		}
	}
}
