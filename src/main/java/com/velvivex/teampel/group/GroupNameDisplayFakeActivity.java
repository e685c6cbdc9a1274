/*
 * Shows a group's name using the info display base class and keeps it current while the screen is
 * open. It registers as a GroupData observer in onCreate and unregisters in onDestroy. It rewrites
 * the text after a group query or a name change.
 */
package com.velvivex.teampel.group;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.project.InfoDisplayFakeActivity;

public class GroupNameDisplayFakeActivity extends InfoDisplayFakeActivity
		implements GroupData.GroupChangeObserver {

	final private GroupData mGroupData;

	public GroupNameDisplayFakeActivity(GroupData data) {
		super(data.getName());
		mGroupData = data;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setTitleId(R.string.group_info_groupname);
		mGroupData.addGroupObserver(this);
	}

	public void onDestroy() {
		mGroupData.removeGroupObserver(this);

		super.onDestroy();
	}

	public void onGroupChanged(int changetype, int error, int groupid,
			int actionid, int userid) {
		switch (changetype) {
		case GroupData.GroupChange_QueryGroup:
		case GroupData.GroupChange_NameChange:
			// The event carries no name, so the text is re-read from GroupData.
			mText.setText(mGroupData.getName());
			break;
		}
	}
}
