/*
 * Edits the user's signature as multi-line text capped at 128 characters. Saving sends the text to
 * MeWrapper under the signature field rather than the parent's configurable edit type.
 */
package com.velvivex.teampel.me;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;

public class EditSignature extends EditUserInformationActivity {
	private static final int SIGNATURE_MAX_LENGTH = 128;
	
	public EditSignature(String content) {
		super(content);		
		super.setMaxLength(SIGNATURE_MAX_LENGTH);
		super.setMultiLine();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setTitleId(R.string.me_item_edit_signature);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	protected void onSaveClicked() {
		if (!checkLimited()) {
			return;
		}
		
		if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
		{
			return;
		}
		
		String toSave = mEditor.getText().toString().trim();
		// Line breaks are removed after trimming, so multi-line input is saved as one line; "a\nb
		// " becomes "ab".
		toSave = toSave.replaceAll("\n", "");
		
		mCmdNo = MeWrapper.editUser(MeWrapper.VCARDFF_SIGNATURE, toSave);
		
		showProgress(R.string.me_information_save_progressing);
	}
}
