/*
 * Screen that hosts the project file list. onCreate builds a PrjFileListView and registers the
 * activity with PrjFileListWrapper for file events, then forwards list and item changes to the
 * view without the owner ID. Message notifications are ignored. Both onDestroy and onFakePreLogout
 * unregister the handler before tearing down the view.
 */
package com.velvivex.teampel.filelist;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;

public class PrjFileListActivity extends TeampelFakeActivity implements
		FileListEvents.IFileEventHandler {

	private PrjFileListView mFileListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filelist);
		enableTitleBar();
		setTitleId(R.string.filelist_item_title);
		showBackButton();

		mFileListView = new PrjFileListView(getRealActivity(),
				findViewById(R.id.filelist_linearLayout));
		// Registration comes after the view is created, so forwarded events never find
		// mFileListView null.
		PrjFileListWrapper.registerFileEventHandler(this);
	}

	public void onFileListChanged(long ownerid, boolean issend) {
		mFileListView.UpdateFileList(issend);
	}

	public void onFileItemChanged(long ownerid, boolean issend, int index,
			JniParameter info) {
		mFileListView.UpdateFileItem(issend, index, info);
	}

	public void onFileMsgNotify(long ownerid, boolean issend,
			JniParameter info) {
		// Nothing to do
	}

	@Override
	public boolean onBackPressed() {
		// The view gets the first chance to consume Back, and the superclass handles it only if
		// the view did not.
		boolean handled = mFileListView.onBackPressed();
		if (handled == false) {
			handled = super.onBackPressed();
		}
		return handled;
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops events from reaching a view that is being destroyed.
		PrjFileListWrapper.unregisterFileEventHandler(this);
		mFileListView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onFakePreLogout() {
		PrjFileListWrapper.unregisterFileEventHandler(this);
		mFileListView.onPreLogout();
	}

	@Override
	protected void finalize() throws Throwable {
		Utility.OutputDebug("PrjFileListActivity.finalize do recylce, this = "
				+ this);
		super.finalize();
	}
}
