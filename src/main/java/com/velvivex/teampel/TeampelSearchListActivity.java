/*
 * Base screen that uses a TeampelSearchListView as its content under a title bar with a back
 * button, and lets subclasses show and hide a blocking progress dialog around work.
 */
package com.velvivex.teampel;

import android.app.ProgressDialog;
import android.os.Bundle;

public class TeampelSearchListActivity extends TeampelFakeActivity {
	protected TeampelSearchListView mSearchListView = null;
	protected ProgressDialog mProgress = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSearchListView = new TeampelSearchListView(getRealActivity());
		setContentView(mSearchListView.getContentView());
		mSearchListView.setSearchHint(getRealActivity().getString(R.string.people_search_placeholder));
		
		enableTitleBar();
		showBackButton();
		mProgress = null;
	}
	protected void showProgress(int resId)
	{
		// The dialog is not indeterminate, cannot be cancelled by the user, and stays until
		// hideProgress runs.
		mProgress = ProgressDialog.show(getView().getContext(), null, getView().getContext().getString(resId),false,false,null);
	}
	protected void hideProgress()
	{
		if (mProgress != null)
		{
			mProgress.dismiss();
			mProgress = null;
		}
	}
	@Override
	public void onDestroy() {
		// The dialog is dismissed before super.onDestroy so it does not outlive the screen's
		// window.
		hideProgress();
		super.onDestroy();
	}
}
