/*
 * A text editing page built on EditorBaseActivity that is always editable and keeps its save
 * button enabled only while the text differs from the original content, and, if
 * setTextNoNULL(true) was called, is not blank. setMaxLength must be called before onCreate
 * because the length filter is only attached there. About 500 ms after creation, focus and the
 * soft keyboard are requested again. onDestroy cancels that pending request and dismisses any
 * progress dialog.
 */
package com.velvivex.teampel.editor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.widget.Toast;

import com.velvivex.teampel.R;

// 可编辑的编辑页面，当内容发生改变的时候，Save按钮状态进行修改
public class EditableSaveActivity extends EditorBaseActivity {

	protected int mMaxLength;
	protected boolean mTextNoNULL;
	protected ProgressDialog mProgress;

	public EditableSaveActivity(String content) {
		super(content);

		mEditable = true;
		mMaxLength = 0; // 0代表无限制
		mTextNoNULL = false;
		mProgress = null;
	}

	public void setMaxLength(int maxlength) {
		mMaxLength = maxlength;
	}
	
	public void setTextNoNULL(boolean nonull) {
		mTextNoNULL = nonull;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		// The filter is attached only here, so a later call to setMaxLength limits the toast text
		// but not the input.
		if (0 != mMaxLength) {
			InputFilter[] filter = { new InputFilter.LengthFilter(mMaxLength) };
			mEditor.setFilters(filter);			
		}

		if( mEditable )
		{
			// 显示保存按钮
			super.showSaveButton();	

			// Starts disabled because the editor initially holds mContent unchanged;
			// editingChanged enables it once the text differs.
			mBtnSave.setEnabled(false);
		}

		mLooper.postDelayed(mDelayRun, 500);
	}

	// 延时，激活软键盘和输入区
	private Handler mLooper = new Handler();
	private Runnable mDelayRun = new Runnable() {
		public void run() {

			if( mEditable && null != mEditor )
			{
				mEditor.requestFocus();
				showSoftInput(mEditor);
			}
		}
	};

	public void onDestroy() {

		mLooper.removeCallbacks(mDelayRun);

		hideProgress();
		super.onDestroy();
	}

	// 当editor里面的内容发生变化的时候，更新save按钮的可能性
	@Override
	public void editingChanged() {

		// Example: with mContent "abc", typing "abcd" enables save. With mTextNoNULL set, a text
		// of "   " trims to "" and keeps save disabled.
		boolean enable = !(mContent.equals(mEditor.getText().toString()));

		if (mTextNoNULL) {
			if (mEditor.getText().length() == 0) {
				enable = false;
			} else {
				String strText = mEditor.getText().toString().trim();
				if (strText.length() == 0)
					enable =false;				
			}
		}

		if( null != mBtnSave ) {
			mBtnSave.setEnabled(enable);
		}
	}

	protected void showProgress(int id) {

		// Non-cancelable dialog whose message is the string resource id; hideProgress dismisses it
		// and clears the reference.
		mProgress = ProgressDialog.show(getView().getContext(), null, getView()
				.getContext().getString(id), false, false, null);
	}

	protected void hideProgress() {
		if (null != mProgress) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	protected void toastMaxLengthLimited() {

		String strLimit = getRealActivity().getString(R.string.me_edit_length_limit);
		// Fills the "$1" placeholder with the limit, for example 20 when mMaxLength is 20.
		strLimit = strLimit.replace("$1", String.valueOf(mMaxLength));
		Toast.makeText(getRealActivity(), strLimit, Toast.LENGTH_SHORT).show();
	}
}
