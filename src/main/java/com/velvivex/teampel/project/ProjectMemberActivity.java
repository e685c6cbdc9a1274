/*
 * Shows the project's members in a list. A tap opens that member's profile or, when a chat
 * member-selector listener was given, returns the chosen user id and closes. ProjectMemberListData
 * holds the members and is shared with the adapter and the search screen. It is reloaded when
 * members are added or removed or their admin role changes, and it is resorted when user data
 * changes. User-data callbacks are registered for the current member set, so each reload
 * unregisters the old set before it and registers the new set after it.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.mobilemessage.TeampelChatActivity;
import com.velvivex.teampel.user.TeampelUserList;

public class ProjectMemberActivity extends TeampelFakeActivity implements ProjectData.ProjectChangeObserver {
	/**
	 * Receives user-data events for the listed members; it is created in onCreate and destroyed in
	 * onDestroy.
	 */
	private ProjectMemberUserNotify mEventUserNotify;
	
	public interface IProjectMemberClickListener{
		public void onClickMember(ProjectMemberData member, View v);
	}
	private ProjectData mProjectData;
	private ProjectMemberListData mData;
	private ProjectMemberListAdapter mAdapter;
	private onClickMemberListener mClickListener = new onClickMemberListener();
	private TeampelChatActivity.ITeampelChatMemberSelectorListener mListener;
	
	
	/**
	 * With a selector listener it reports the user id, closes a screen stacked above this one,
	 * such as the search screen that shares this listener, and then closes itself; without one it
	 * falls back to the default profile action.
	 */
	private class onClickMemberListener implements IProjectMemberClickListener{

		@Override
		public void onClickMember(ProjectMemberData member, View v) {
			if(mListener != null)
			{
				mListener.onSelectMember(member.getUserId());
				if(!isTopFakeActivity())
				{
					getRealActivity().getTopFakeActivity().finish();
				}
				finish();
			}
			else
			{
				ProjectMemberCell.onClickItem(member, v, getRealActivity());
			}
			
		}}
	
	public ProjectMemberActivity(ProjectData data, TeampelChatActivity.ITeampelChatMemberSelectorListener listener) {
		super();
		mProjectData = data;
		mListener = listener;
		// Tells the list data whether this screen is in selection mode.
		mData = new ProjectMemberListData(data, mListener!=null);
	}
	
	
	
	private class ProjectMemberUserNotify extends JniCppCallback
	implements TeampelUserList.TeampelUserDataChangeNotify{

		@Override
		public void onUserDataNotify(long event, int userid) {
			Utility.OutputDebug("ProjectMemberUserNotify.onUserDataNotify event: " + event + ", userid: " + userid);	
			// Every user-data event, whoever it concerns, resorts the whole list and redraws it.
			mData.sort();
			mAdapter.notifyDataSetChanged();
		} 
	};
	
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.people);
		super.enableTitleBar();
		if(mListener == null)
		{
			super.setTitleId(R.string.prj_member);
		}
		else
		{
			super.setTitleId(R.string.prj_selmember);
		}
		
		super.showBackButton();
		super.showSearchButton();
		mAdapter = new ProjectMemberListAdapter(this, mData, mClickListener);
		ListView listview = (ListView)findViewById(R.id.people_list);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(mAdapter.new ProjectMemberListOnItemClick());
		
		mProjectData.addProjectObserver(this);
		
		mEventUserNotify = new ProjectMemberUserNotify();
		// Registers for the users held at creation; reloads in onProjectChanged re-register for
		// the new set.
		TeampelUserList.registerTeampelUserEvent(mData.getUsers(), mEventUserNotify);
	}
	@Override
	public void onDestroy() {
		mProjectData.removeProjectObserver(this);
		TeampelUserList.unregisterTeampelUserEvent(mData.getUsers(), mEventUserNotify);
		mEventUserNotify.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onSearchClicked()
	{
		getRealActivity().startFakeActivity(new ProjectMemberSearchActivity(mData, mClickListener));
	}

	@Override
	public void onProjectChanged(int type, int result, int id,
			int actiontype, int peerid) {
		switch(type)
		{
		case ProjectData.ProjectChange_AddMember:
		case ProjectData.ProjectChange_RemoveMember:
		case ProjectData.ProjectChange_AssignAdmin:
		case ProjectData.ProjectChange_CancelAdmin:
			// The old user set is unregistered before reload replaces it; registering afterwards
			// covers the new members.
			TeampelUserList.unregisterTeampelUserEvent(mData.getUsers(), mEventUserNotify);
			mData.reload();
			TeampelUserList.registerTeampelUserEvent(mData.getUsers(), mEventUserNotify);
			mAdapter.notifyDataSetChanged();
			break;
		default: 
			break;
		}
	}
}
