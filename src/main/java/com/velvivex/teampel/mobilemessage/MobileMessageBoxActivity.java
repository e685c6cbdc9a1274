/*
 * Shows a mobile message box in a fake activity through a MobileMessageBoxView, optionally with a
 * target message handed to the view. Both the box and the target are reference counted. Each gets
 * addRef when stored and release once it is no longer needed.
 */
package com.velvivex.teampel.mobilemessage;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class MobileMessageBoxActivity extends TeampelFakeActivity {
    protected MobileMessageWrapper.MobileMessageBox mMessageBox;
    protected MobileMessageWrapper.MobileMessage mGoToMessage;
    protected MobileMessageBoxView mMessageBoxView;

    public MobileMessageBoxActivity(MobileMessageWrapper.MobileMessageBox messageBox) {
        mMessageBox = messageBox;
        mMessageBox.addRef();
    }

    /**
     * Must be called before onCreate for the target to reach the view; null means no target.
     */
    public void setGoToMessage(MobileMessageWrapper.MobileMessage gotoMessage) {
        mGoToMessage = gotoMessage;
        if (null != mGoToMessage)
        	mGoToMessage.addRef();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMessageBoxView = new MobileMessageBoxView(getRealActivity());
		mMessageBoxView.setBackgroundColor(getResources().getColor(R.color.messagebox_background));

		setContentView(mMessageBoxView);

		enableTitleBar();
		showBackButton();

		// 0L tells the view there is no target message.
		mMessageBoxView.setMessageBox(mMessageBox.getNativeID(), (null == mGoToMessage) ? 0L : mGoToMessage.getNativeID());
		mMessageBoxView.setFakeActivity(this);
		
		// The target is needed only to set up the view, so its reference is dropped right after.
		if (null != mGoToMessage) {
			mGoToMessage.release();
			mGoToMessage = null;
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        mMessageBox.release();
        mMessageBox = null;

        // Releases a target that was set but never used because onCreate did not run.
        if (null != mGoToMessage) {
            mGoToMessage.release();
            mGoToMessage = null;
        }
    }
}
