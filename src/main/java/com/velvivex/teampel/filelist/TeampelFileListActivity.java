/*
 * Shows one of three file lists (personal chat files, project files and group files) on a single
 * screen, with a three-button segment bar choosing which one is visible. switchSegment is the only
 * place that changes the selection. It records the index in mSegment, which onSearchClicked and
 * JumpToTransmit read later to pick a search screen or to decide whether to move. onCreate builds
 * all three views on the same layout before the first switch, so switchSegment can always hide and
 * show them. Destroy and logout events are passed on to each view.
 */
package com.velvivex.teampel.filelist;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.people.PeopleWrapper;

public class TeampelFileListActivity extends TeampelFakeActivity {
	private PChatLocalFilesView mPersonalView;
	private PrjFileListView mProjectView;
	private GroupLocalFilesView mGroupView;
	/**
	 * 0 is personal, 1 is project and 2 is group; the value stays 0 until onCreate picks a
	 * segment.
	 */
	private int mSegment = 0;

	/**
	 * Segment 1 shows the project view, 2 shows the group view, and any other value shows the
	 * personal view. The active segment's button is disabled and drawn white, while the others
	 * stay enabled and gray. Only 0 disables the personal button, so a value such as 3 shows the
	 * personal list with all three buttons enabled.
	 */
	public void switchSegment(int segment) {
		Button btnPersonal = (Button) findViewById(R.id.filelist_btnpersonal);
		Button btnProject = (Button) findViewById(R.id.filelist_btnproject);
		Button btnGroup = (Button) findViewById(R.id.filelist_btngroup);
		View listSep = findViewById(R.id.filelist_sep);
		mSegment = segment;
		btnPersonal.setEnabled(mSegment != 0);
		btnProject.setEnabled(1 != mSegment);
		btnGroup.setEnabled(2 != mSegment);
		if (1 == mSegment) {
			mPersonalView.hideView();
			mGroupView.hideView();
			mProjectView.showView();
			btnPersonal.setTextColor(getResources().getColor(R.color.gray));
			btnGroup.setTextColor(getResources().getColor(R.color.gray));
			btnProject.setTextColor(getResources().getColor(R.color.white));
			// The project view shows its own separator through showSep, while the other two
			// segments make the shared filelist_sep visible directly.
			mProjectView.showSep();
		} else if (2 == mSegment) {
			mPersonalView.hideView();
			mProjectView.hideView();
			mGroupView.showView();
			btnPersonal.setTextColor(getResources().getColor(R.color.gray));
			btnProject.setTextColor(getResources().getColor(R.color.gray));
			btnGroup.setTextColor(getResources().getColor(R.color.white));
			listSep.setVisibility(View.VISIBLE);
		} else {
			mPersonalView.showView();
			mProjectView.hideView();
			mGroupView.hideView();
			btnPersonal.setTextColor(getResources().getColor(R.color.white));
			btnProject.setTextColor(getResources().getColor(R.color.gray));
			btnGroup.setTextColor(getResources().getColor(R.color.gray));
			listSep.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filelist);

		enableTitleBar();
		setTitleId(R.string.filelist_item_title);
		showBackButton();
		showSearchButton();

		Button btnPersonal = (Button) findViewById(R.id.filelist_btnpersonal);
		Button btnProject = (Button) findViewById(R.id.filelist_btnproject);
		Button btnGroup = (Button) findViewById(R.id.filelist_btngroup);

		mPersonalView = new PChatLocalFilesView(getRealActivity(), findViewById(R.id.filelist_linearLayout), null, false);
		mProjectView = new PrjFileListView(this, getRealActivity(), findViewById(R.id.filelist_linearLayout), null, false);
		mGroupView = new GroupLocalFilesView(getRealActivity(), findViewById(R.id.filelist_linearLayout), null, false);

		// Pending transmits or a viewer account open the project segment first. For a viewer the
		// segment bar is removed, so the project list is the only one reachable, and the separator
		// is shown explicitly.
		boolean isViewer = PeopleWrapper.isSelfViewer();
		if (PrjFileListWrapper.checkTransmits() || isViewer) {
			View vSegment = findViewById(R.id.filelist_segment);
			switchSegment(1);
			if (isViewer) {
				vSegment.setVisibility(View.GONE);
				View listSep = findViewById(R.id.filelist_sep);
				listSep.setVisibility(View.VISIBLE);
			}
		} else {
			switchSegment(0);
		}

		// The transmit flag is cleared only after checkTransmits has been read above, so it steers
		// just this first choice of segment.
		PrjFileListWrapper.resetTransmits();

		btnPersonal.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				switchSegment(0);
			}
		});
		btnProject.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				switchSegment(1);
			}
		});
		btnGroup.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				switchSegment(2);
			}
		});
	}

	@Override
	public void onResume() {
		// Refreshes the project list each time the screen returns, before the base class resumes.
		mProjectView.UpdateFileList(false);
		super.onResume();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	@Override
	protected void onSearchClicked() {
		if (1 == mSegment) {
			startFakeActivity(new PrjFileSearchActivity());
		} else if (2 == mSegment) {
			startFakeActivity(new GrpFileSearchActivity());
		} else {
			startFakeActivity(new PclFileSearchActivity());
		}
	}

	@Override
	public void onDestroy() {
		mPersonalView.onDestroy();
		mProjectView.onDestroy();
		mGroupView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onFakePreLogout() {
		mPersonalView.onFakePreLogout();
		mProjectView.onFakePreLogout();
		mGroupView.onFakePreLogout();
	}

	/**
	 * Clears the transmit flag and moves to the project list only from the personal segment; when
	 * the group segment is showing, it stays put.
	 */
	public void JumpToTransmit() {
		PrjFileListWrapper.resetTransmits();
		if (mSegment == 0) {
			switchSegment(1);
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg;
		switch (id) {
		case GDialogIds.DIALOG_ID_PRJFILE_OVERWRITE: // overwrite confirmation dialog of the project file list
			// The overwrite dialog belongs to the project view, so creating it is handed there;
			// any other id gets null.
			dlg = mProjectView.mOverwriteDlg.onCreateDialog(id, args);
			break;
		default:
			dlg = null;
			break;
		}

		return dlg;
	}
}
