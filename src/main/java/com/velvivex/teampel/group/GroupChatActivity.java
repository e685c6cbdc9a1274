/*
 * Group chat screen built on the shared chat activity, adding group-specific menus and actions.
 * The constructor looks up the GroupData by id and registers for both group and group-list
 * changes. mRegister records that registration, so unRegisterObserver removes the observers once,
 * whether logout or destroy comes first. A title-bar drop menu opens group info, members and
 * files. The chat hooks send member selection, unread-member lists, file sending and poll creation
 * through the same GroupData. The static ShowGroupInfoView reaches the instance through
 * MainActivity's top fake activity.
 */
package com.velvivex.teampel.group;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.GPopupDropMenu;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.filelist.FileMimeTable;
import com.velvivex.teampel.filelist.GroupFileListActivity;
import com.velvivex.teampel.filelist.GroupFileListWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.mobilemessage.TeampelChatActivity;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.vote.TeampelVoteNewActivity;
import com.velvivex.teampel.vote.TeampelVoteWrapper;

import java.util.ArrayList;

public class GroupChatActivity extends TeampelChatActivity implements GroupData.GroupChangeObserver, GroupListData.GroupListChangeObserver {

	public GroupChatActivity(long nativehandle, int groupid) {
		super(nativehandle);
		mGroupData = GroupListData.getGroupFromID(groupid);
		mGroupData.addGroupObserver(this);
		GroupListData.addGroupListObserver(GroupChatActivity.this);
		// mRegister is declared further down, but its initializer runs before this constructor
		// body, so this true is not overwritten.
		mRegister = true;
	} 

	GPopupDropMenu mDropMenu;
	GroupData mGroupData;
	
	/**
	 * Acts only when a group chat is on top. Type 3 opens the name screen, as an editor for the
	 * group's creator and as a display for everyone else. Other types are ignored.
	 */
	public static void ShowGroupInfoView(int groupid, int nType) {
		if (MainActivity.mInstance != null) {
			ZFakeActivity activity = MainActivity.mInstance.getTopFakeActivity();
			if (activity != null && activity instanceof GroupChatActivity) {
				GroupChatActivity chatactivity = (GroupChatActivity)activity;
				GroupData data = chatactivity.mGroupData;
				switch(nType) {
					case 3: {
						//グループ名表示
						if (data.isCurUserCreator()) {
							chatactivity.startFakeActivity(new GroupInfoChangeNameActivity(data, true));
						} else {
							chatactivity.startFakeActivity(new GroupNameDisplayFakeActivity(data));
						}
						
						break;
					}
				}
			}
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDropMenu = new GPopupDropMenu();

		ArrayList<GPopupDropMenu.DropMenuItemInfo> oMenuItems = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
		oMenuItems.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.info, R.string.group_info));
		oMenuItems.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.member, R.string.group_member));
		oMenuItems.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.document, R.string.group_document));
		mDropMenu.createMenuByTitlebar(this, oMenuItems, new GPopupDropMenu.OnDropMenuListener() {
			@Override
			public void onClickItem(View view, int index) {
				// Indices follow the order of oMenuItems above (0 info, 1 members, 2 documents),
				// so the list and this switch must change together.
				switch(index) {
				case 0:
					getRealActivity().startFakeActivity(new GroupInformationActivity(mGroupData));
					break;
				case 1:
					getRealActivity().startFakeActivity(new GroupMemberActivity(mGroupData, null));
					break;
				case 2:
					getRealActivity().startFakeActivity(new GroupFileListActivity(mGroupData.getGroupID()));
					break;
				}

			}
			
			@Override
			public void onPrePopMenu() {
				// Hides the keyboard so it does not cover the menu when it drops down.
				GroupChatActivity.this.hideSoftInput();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Observers are removed before mGroupData is cleared, because unRegisterObserver calls
		// methods on it.
		mDropMenu.dismissMenu();
		mDropMenu = null;
		unRegisterObserver();
		mGroupData = null;
		
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Closes the menu when the screen stops so it is not left over the next screen.
		mDropMenu.dismissMenu();
		super.onStop();
	}
	
	private boolean mRegister = false;
	
	@Override
	public void onGroupChanged(int type, int result, int id, int actiontype, int peerid) {
		// Any group change refreshes the title from the group name. The null check covers
		// callbacks that arrive after onDestroy has cleared the group.
		if (mGroupData != null) {
			this.setTitle(mGroupData.getName());
		}
	}

	@Override
	public void onGroupListChanged(int type, int result, int groupID, boolean firstquery) {
	}	
	
	private void unRegisterObserver() {
		if (mRegister) {
			mRegister = false;
			mGroupData.removeGroupObserver(this);
			GroupListData.removeGroupListObserver(this);
		}
	}
	
	@Override
	public void onFakePreLogout() {
		unRegisterObserver();
	}
	
	@Override
	public boolean popupMemberSelectorWithListener(TeampelChatActivity.ITeampelChatMemberSelectorListener listener) {
		getRealActivity().startFakeActivity(new GroupMemberActivity(mGroupData, listener));
		return true;
	}

	@Override
	public void onPrePopupMessageMenu(MobileMessageWrapper.MobileMessage mobilemessage, ArrayList<Integer> menuitems) {
		// The unread entry is offered only for messages in state 0 or 2 that carry non-empty state
		// extra and still have at least one unread member.
		if (mobilemessage.getMessageState() == 0 || mobilemessage.getMessageState() == 2) {
			String strextra = mobilemessage.getMessageStateExtra();
			if (strextra != null && strextra.length() > 0) {
				ArrayList<GroupMemberData> unreadmembers = mGroupData.getUnreadMembers((int) mobilemessage.getMessageID(), mobilemessage.getFromUser());
				if (unreadmembers != null && unreadmembers.size() > 0) {
					menuitems.add(R.string.group_chat_unreaditem);
				}
			}
		}		
	}
	
	@Override
	public void onExecuteMessageMenuItem(MobileMessageWrapper.MobileMessage message, int itemid) {
		// itemid is not checked; the unread members are looked up again, and the list opens only
		// when some remain.
		ArrayList<GroupMemberData> unreadmembers = mGroupData.getUnreadMembers((int) message.getMessageID(), message.getFromUser());
		if (unreadmembers.size() > 0 ) {
			getRealActivity().startFakeActivity(new GroupUnreadMemberActivity(mGroupData, (int) message.getMessageID(), message.getFromUser()));
		}
	}	
	
	@Override
	public void sendFile(Uri uri) {
		ZRealActivity oActivity = getRealActivity();
		// Runs only with a network connection. A Uri that does not resolve to a path shows the
		// invalid-file toast.
		if(TeampelNetState.isNetConnectedEx(oActivity))
		{
			String strFile = FileMimeTable.getPath(oActivity, uri);
			if (strFile == null) {
				String strErrMessage = oActivity.getString(R.string.filelist_selectfile_invalid);
				Toast.makeText(oActivity, strErrMessage, Toast.LENGTH_LONG).show();					
			} else {
				// Opens the group file list first, then queues the single file for that group
				// under key "f0" with a count of 1.
				oActivity.startFakeActivity(new GroupFileListActivity(mGroupData.getGroupID()));
				
				JniParameter params = new JniParameter();
				params.setStringValue("f0", strFile);
				GroupFileListWrapper.addSendFiles(mGroupData.getGroupID(), 1, params);
			}
		}
	}	
	
	@Override
	public void sendPoll() {
		// Every member's peer id is copied in member order, so the vote info is created for all
		// group members' accounts under the default subject.
		ArrayList<GroupMemberData> membera = mGroupData.getMembers();
		int[] accounts = new int[membera.size()];
		for(int i=0; i<membera.size(); ++i)
		{
			GroupMemberData data = membera.get(i);
			TeampelUser user = data.user();
			int pid = user.getPeerId();
			accounts[i] = pid;
		}

		String title = getRealActivity().getResources().getString(R.string.vote_newpoll_subject);
		long nativehandle = TeampelVoteWrapper.createVoteInfo(title, accounts);
		startFakeActivity(new TeampelVoteNewActivity(nativehandle, true));
	}	
}
