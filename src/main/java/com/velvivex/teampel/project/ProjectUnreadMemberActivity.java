/*
 * Lists the project members who still have an unread message, identified by message id and sender,
 * and keeps that list current. When ProjectData reports membership or admin changes, it reloads
 * the data and re-registers user events. On each per-user data event it re-sorts and redraws the
 * list. The search button opens a search screen over the same data.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.user.TeampelUserList;

public class ProjectUnreadMemberActivity extends TeampelFakeActivity implements ProjectData.ProjectChangeObserver {
	private ProjectData mProjectData;

	private ProjectUnreadMemberListData mData;

	private ProjectMemberListAdapter mAdapter;
	private ProjectMemberUserNotify mEventUserNotify;

	public ProjectUnreadMemberActivity(ProjectData prjData, int msgid, int sender) {
		mProjectData = prjData;
		mData = new ProjectUnreadMemberListData(prjData, msgid, sender);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.people);
		super.enableTitleBar();
		super.setTitleId(R.string.project_chat_unreaditem);
		super.showBackButton();
		super.showSearchButton();
		// A null click listener is passed here, unlike the general member search screen.
		mAdapter = new ProjectMemberListAdapter(this, mData,null);
		ListView list = (ListView)findViewById(R.id.people_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(mAdapter.new ProjectMemberListOnItemClick());
		mProjectData.addProjectObserver(this);
		mEventUserNotify = new ProjectMemberUserNotify();
		// Events are registered for exactly the ids the list holds; getUsers is null for an empty
		// list, hence the check.
		int[] users = mData.getUsers();
		if(users!=null)
			TeampelUserList.registerTeampelUserEvent(users,  mEventUserNotify);
	}

	@Override
	public void onDestroy() {
		mProjectData.removeProjectObserver(this);
		// Unregistering uses the same id array that was registered, and it runs before the
		// callback is destroyed.
		int[] users = mData.getUsers();
		if(users!=null)
			TeampelUserList.unregisterTeampelUserEvent(users,  mEventUserNotify);
		mEventUserNotify.destroy();
		super.onDestroy();
	}

	@Override
	public void onSearchClicked() {
		getRealActivity().startFakeActivity(new ProjectUnreadMemberSearchActivity(mData));
	}

	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid) {
		switch(type) {
		case ProjectData.ProjectChange_AddMember:
		case ProjectData.ProjectChange_RemoveMember:
		case ProjectData.ProjectChange_AssignAdmin:
		case ProjectData.ProjectChange_CancelAdmin:
			{
				// The old ids are unregistered before reload replaces mUsers. After reload the
				// array may differ or be null, so the new ids are registered separately.
				int[] users = mData.getUsers();
				if(users!=null)
					TeampelUserList.unregisterTeampelUserEvent(mData.getUsers(),  mEventUserNotify);
				mData.reload();
				if(mData.getUsers()!=null)
					TeampelUserList.registerTeampelUserEvent(mData.getUsers(),  mEventUserNotify);
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	private class ProjectMemberUserNotify extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify{
		@Override
		public void onUserDataNotify(long event, int userid) {
			Utility.OutputDebug("ProjectMemberUserNotify.onUserDataNotify event: "+event+", userid: "+userid);
			// Re-sorts on every event for any watched user, then redraws.
			mData.sort();
			mAdapter.notifyDataSetChanged();
		}
	}
}
