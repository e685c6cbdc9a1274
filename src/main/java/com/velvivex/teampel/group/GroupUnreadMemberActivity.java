/*
 * Shows the group members who have not read one message. The list data is built in the constructor
 * from the message's unread members. onCreate binds it to the adapter and registers for group
 * changes and for user-data events of the listed users. onDestroy undoes both. A member added or
 * removed rebuilds the list and moves the user registrations to the new users. A user-data event
 * re-sorts and redraws.
 */
package com.velvivex.teampel.group;

import android.os.Bundle;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.user.TeampelUserList;

import java.util.ArrayList;

/**
 * Lists the group members who have not read one message, opened from the chat's message menu.
 * The group counterpart of ProjectUnreadMemberActivity.
 */
public class GroupUnreadMemberActivity extends TeampelFakeActivity implements GroupData.GroupChangeObserver {
	private GroupData mGroupData;

	private UnreadMemberListData mData;

	private GroupMemberListAdapter mAdapter;
	private GroupMemberUserNotify mEventUserNotify;

	/**
	 * The data is built here, before onCreate, since onCreate and onSearchClicked both use it.
	 */
	public GroupUnreadMemberActivity(GroupData groupData, int msgid, int sender) {
		mGroupData = groupData;
		mData = new UnreadMemberListData(groupData, msgid, sender);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.people);
		super.enableTitleBar();
		super.setTitleId(R.string.group_chat_unreaditem);
		super.showBackButton();
		super.showSearchButton();
		mAdapter = new GroupMemberListAdapter(this, mData, null);
		ListView list = (ListView)findViewById(R.id.people_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(mAdapter.new GroupMemberListOnItemClick());
		mGroupData.addGroupObserver(this);
		mEventUserNotify = new GroupMemberUserNotify();
		// Only the users listed now are registered; a null array registers nothing.
		int[] users = mData.getUsers();
		if(users!=null)
			TeampelUserList.registerTeampelUserEvent(users, mEventUserNotify);
	}

	@Override
	public void onDestroy() {
		mGroupData.removeGroupObserver(this);
		// These are the users last registered, because every reload re-registers with the new
		// list.
		int[] users = mData.getUsers();
		if(users!=null)
			TeampelUserList.unregisterTeampelUserEvent(users, mEventUserNotify);
		mEventUserNotify.destroy();
		super.onDestroy();
	}

	@Override
	public void onSearchClicked() {
		// The search screen filters its own copy of the unread members.
		getRealActivity().startFakeActivity(new GroupMemberSearchActivity(mData, null));
	}

	@Override
	public void onGroupChanged(int type, int result, int id, int actiontype, int memberid) {
		switch(type) {
		case GroupData.GroupChange_AddMember:
		case GroupData.GroupChange_RemoveMember:
			{
				// The old users are unregistered before reload, while getUsers still returns them;
				// afterwards they could no longer be reached.
				int[] users = mData.getUsers();
				if(users!=null)
					TeampelUserList.unregisterTeampelUserEvent(users, mEventUserNotify);
				mData.reload();
				if(mData.getUsers()!=null)
					TeampelUserList.registerTeampelUserEvent(mData.getUsers(), mEventUserNotify);
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The members list holds the unread members of one message instead of the whole group.
	 */
	private static class UnreadMemberListData extends GroupMemberListData {
		private final int mMsgID;
		private final int mSender;

		public UnreadMemberListData(GroupData groupData, int msgid, int sender) {
			super(groupData);
			mMsgID = msgid;
			mSender = sender;
			// Filled with the message's unread members in place of the whole group, then built
			// into items.
			mOriginal.addAll(groupData.getUnreadMembers(msgid, sender));
			buildItems();
		}

		@Override
		public void reload() {
			// The fresh list is fetched before clear, so mOriginal is emptied only once its
			// replacement is at hand.
			ArrayList<GroupMemberData> members = mGroupData.getUnreadMembers(mMsgID, mSender);
			mOriginal.clear();
			mOriginal.addAll(members);
			buildItems();
		}
	}

	private class GroupMemberUserNotify extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify {
		@Override
		public void onUserDataNotify(long event, int userid) {
			Utility.OutputDebug("GroupUnreadMemberActivity.GroupMemberUserNotify.onUserDataNotify event: " + event + ", userid: " + userid);
			// A user's changed data can change the order, so the list is sorted again before the
			// redraw.
			mData.sort();
			mAdapter.notifyDataSetChanged();
		}
	}
}
