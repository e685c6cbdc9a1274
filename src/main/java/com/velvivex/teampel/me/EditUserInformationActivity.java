/*
 * Single-field editor for user profile data. onSaveClicked checks the length limit and the
 * network, sends the text with MeWrapper.editUser under mType, and shows progress. The reply
 * arrives asynchronously through EditSignatureEvent, which is registered in onCreate and
 * unregistered in onDestroy. It matches the reply to the request by command number, then closes
 * the screen on success or shows a toast.
 */
package com.velvivex.teampel.me;

import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.editor.EditableSaveActivity;
import com.velvivex.teampel.jnihelper.JniCppCallback;

public class EditUserInformationActivity extends EditableSaveActivity {
	protected EditSignatureEvent mEvent = null;
	/**
	 * Command number of the save in flight, or -1 when there is none; replies carrying any other
	 * number are ignored.
	 */
	protected int mCmdNo = -1;
	/**
	 * Field id sent to editUser; it stays 0 unless setEditType is called before saving.
	 */
	protected long mType;
	
	public EditUserInformationActivity(String content) {
		super(content);
	}

	public void setEditType(long type) {
		mType = type;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEvent = new EditSignatureEvent();
		MeWrapper.registerEditUserEventHandler(mEvent);
	}

	@Override
	public void onDestroy() {
		MeWrapper.unregisterEditUserEventHandler(mEvent);
		mEvent = null;
		super.onDestroy();
	}
	
	protected boolean checkLimited() {
		// Fails only when the text is longer than the limit; exactly mMaxLength characters pass.
		if (mMaxLength < mEditor.getText().length()) {
			toastMaxLengthLimited();
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onSaveClicked() {
		if (checkLimited() == false) {
			return;
		}
		
		if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
		{
			return;
		}
		
		mCmdNo = MeWrapper.editUser(mType, mEditor.getText().toString());
		showProgress(R.string.me_information_save_progressing);
	}
	
	private class EditSignatureEvent extends JniCppCallback implements  MeWrapper.TeampelEditUserEventHandler  {
		@Override
		public void onEditUser(int result, int errType, 
				int cmdNo) {
			if (cmdNo == mCmdNo) {
				// Reset so that a repeated reply with the same number changes nothing.
				mCmdNo = -1;
				
				hideProgress();
				
				if (result == MeWrapper.G_Result_Ok) {
					Toast.makeText(getRealActivity(), R.string.me_information_save_success, Toast.LENGTH_SHORT).show();
					EditUserInformationActivity.this.finish();
				} else if (result == MeWrapper.G_Result_Timeout) {
					// 101: save request timed out
					Toast.makeText(getRealActivity(), R.string.me_information_save_timeout, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getRealActivity(), R.string.me_information_save_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
}
