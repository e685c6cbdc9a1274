/*
 * Lists a group's members and keeps the list current. When a chat member selector listener is
 * given, the current user is left out, and a tap reports the chosen user id and closes this screen
 * and any screen above it. Without a listener, a tap opens the member's profile. The screen
 * observes GroupData for membership changes and registers a user data callback for the ids in
 * mData.getUsers(). The search button opens GroupMemberSearchActivity with the same click
 * listener, so a selection made there behaves the same.
 */
package com.velvivex.teampel.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.mobilemessage.TeampelChatActivity;
import com.velvivex.teampel.user.TeampelUserList;

public class GroupMemberActivity extends TeampelFakeActivity 
								 implements GroupData.GroupChangeObserver{
	
	public interface IGroupMemberClickListener {
		public void onClickMember(GroupMemberData item, View view);
	}
	
	final private GroupData				mGroupData;
	/**
	 * Shared with the search screen, so clicks on search results follow the same
	 * selection-or-profile rule.
	 */
	final private onClickMemberListener mClickListener = new onClickMemberListener();
	
	private boolean 				mRegister		= false;
	private GroupMemberListAdapter 	mAdapter;
	private GroupMemberListData		mData;
	private GroupMemberUserNotify	mEventUserNotify;
	private TeampelChatActivity.ITeampelChatMemberSelectorListener	mListener;
	
	
	public GroupMemberActivity(GroupData groupdata, TeampelChatActivity.ITeampelChatMemberSelectorListener listener) {
		mGroupData	= groupdata;
		mListener	= listener;
		// excludeself is true exactly when a listener is given, so selection mode never offers the
		// current user.
		mData 		= new GroupMemberListData(groupdata, mListener != null);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// fill view
    	setContentView(R.layout.people);
    	enableTitleBar();
    	if (mListener == null) {
    		setTitleId(R.string.group_member);
    	} else {
    		setTitleId(R.string.group_selmember);
    	}
    	
        showBackButton();
        showSearchButton();
        
        mAdapter = new GroupMemberListAdapter(this, mData, mClickListener);
        ListView userList = (ListView)findViewById(R.id.people_list);
        userList.setAdapter(mAdapter);
        userList.setOnItemClickListener(mAdapter.new GroupMemberListOnItemClick());
        
        mGroupData.addGroupObserver(this);
    	mEventUserNotify = new GroupMemberUserNotify();
		TeampelUserList.registerTeampelUserEvent(mData.getUsers(), mEventUserNotify);		
		mRegister = true;
	}
	
	public void onDestroy() {
		unRegisterObserver();

		super.onDestroy();
	}

	/**@category UI callback Functions****************************************************************/
	
    public void onSearchClicked() {
        getRealActivity().startFakeActivity(new GroupMemberSearchActivity(mData,mClickListener));
    }
	
	/**@category GroupChangeObserver Functions****************************************************************/
	
	public void onGroupChanged(int changetype, int error, int groupid, int actionid, int userid) {
		switch (changetype) {
		case GroupData.GroupChange_AddMember:
		case GroupData.GroupChange_RemoveMember:
    		// reload replaces the users array, so the callback is unregistered with the old array
    		// first and registered again with the new one. Otherwise removed members would keep
    		// firing events and new members would fire none.
    		TeampelUserList.unregisterTeampelUserEvent(mData.getUsers(), mEventUserNotify);
	    	mData.reload();
			TeampelUserList.registerTeampelUserEvent(mData.getUsers(), mEventUserNotify);
    	
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	private void unRegisterObserver() {
		// mRegister ensures the observer, the user event registration and the callback object are
		// torn down only once. The callback is destroyed after it has been unregistered.
		if (mRegister) {
			mRegister = false;
        	mGroupData.removeGroupObserver(this);
        	TeampelUserList.unregisterTeampelUserEvent(mData.getUsers(), mEventUserNotify);
        	mEventUserNotify.destroy();
		}
	}
	
	public void onFakePreLogout() {
		unRegisterObserver();
	}

	/**@category Other Functions****************************************************************/
	
    private class GroupMemberUserNotify extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify {
    	/**
    	 * A user data change does not alter membership, so the list is only re-sorted, not
    	 * reloaded. The order depends on online state and name, which such an event may have
    	 * changed.
    	 */
    	public void onUserDataNotify(long event, int peerid) {
    		Utility.OutputDebug("GroupMemberUserNotify.onUserDataNotify event: " + event + ", userid: " + peerid);
    		
    		mData.sort();
    		mAdapter.notifyDataSetChanged();
    	}
    }
    
    private class onClickMemberListener implements IGroupMemberClickListener {
    	
		@Override
		public void onClickMember(GroupMemberData item, View view) {
			// Selection mode: the id goes to the listener. If another fake activity sits on top,
			// such as the search screen, it is finished first, then this screen.
			if (mListener != null) {
				mListener.onSelectMember(item.getUserId());

		    	if (!isTopFakeActivity()) {
		    		getRealActivity().getTopFakeActivity().finish(); 
		    	}
				finish();
			} else {
				GroupMemberCell.onClickItem(item, view, getRealActivity());
			}
		}	
    }
}
