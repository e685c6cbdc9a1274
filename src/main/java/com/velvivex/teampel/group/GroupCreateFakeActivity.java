/*
 * Creates a new group from a name and an optional set of selected users, in two asynchronous
 * stages. onCustomClicked checks the name and member limit and asks GroupListData to create the
 * group. onGroupListChanged receives the creation result; on success it starts observing the new
 * GroupData and either opens its chat at once or starts adding the selected members.
 * onGroupChanged then reports the member add and opens the chat. The group-list observer lives
 * from the constructor to onDestroy, while the group observer is added only after creation
 * succeeds.
 */
package com.velvivex.teampel.group;

import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.CreateBaseFakeActivity;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class GroupCreateFakeActivity extends CreateBaseFakeActivity implements GroupData.GroupChangeObserver, GroupListData.GroupListChangeObserver {
	protected GroupData mGroupData = null;
	
	public GroupCreateFakeActivity() {
		super(R.string.group_create_title, 100, false);
		
		// Registered in the constructor rather than in onCreate, and removed in onDestroy.
		GroupListData.addGroupListObserver(this);
	}
	
	@Override
	public void onDestroy() {
		hideProgress();
		// mGroupData is set only after a successful create, so it may still be null here.
		if (mGroupData != null) {
			mGroupData.removeGroupObserver(this);
		}
		mGroupData = null;
		GroupListData.removeGroupListObserver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onCustomClicked() {
		String strGroupName = mEditName.getText().toString();
		// An empty name does nothing. The limit compares the selection alone, since the new group
		// has no members yet; a maximum of zero or less means no limit.
		if (strGroupName != null && strGroupName.length() > 0) {
			if (ApplicationWrapper.GetGroupUserMaxNum() > 0
					&& getSelectedUserCount() > ApplicationWrapper.GetGroupUserMaxNum()) {
				String str = String.format(getResources().getString(R.string.group_person_sellimit), ApplicationWrapper.GetGroupUserMaxNum());
				Toast.makeText(getRealActivity(), str, Toast.LENGTH_LONG).show();
			} else if (TeampelNetState.isNetConnectedEx(getRealActivity())) {
				GroupListData.createGroup(strGroupName);
				showProgress(R.string.group_create_wait);
			}
		}
	}
	
	@Override
	public void onGroupListChanged(int type, int result, int groupID, boolean firstquery) {
		if (type == GroupListData.GroupListChange_CreateGroup) {
			Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup result=" + result);
			// Result 0 is success; any other code ends in an error alert built by
			// formatCreateResult.
			if (result == 0) {
				mGroupData = GroupListData.getGroupFromID(groupID);
				mGroupData.addGroupObserver(this);
				
				// With nobody selected, the group is ready, so the progress ends and its chat
				// session opens straight away.
				if (getSelectedUserCount() <= 0) {
					Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup noperson start");
					hideProgress();
					Toast.makeText(getRealActivity(), R.string.group_create_oknoperson, Toast.LENGTH_LONG).show();
					
					Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup noperson beforeopensession");
					GroupListData.openChatSession(mGroupData.getGroupID());				
					Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup noperson end");
				} else {
					Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup person start");
					// Offline after creation, no members are added. The message is built with
					// result 1 and the first selected user, who exists because the count is
					// positive here, and the chat opens anyway.
					if (!TeampelNetState.isNetConnected()) {
						Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup person nonet");
						hideProgress();
						int[] users = getSelectedUsers();
						Toast.makeText(getRealActivity(), formatCreateAddUserResult(1, users[0]), Toast.LENGTH_LONG).show();
						GroupListData.openChatSession(mGroupData.getGroupID());
						Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup person nonetend");
					} else {
						// A false return means the add could not start, so the
						// group_create_oknoperson message is shown and the chat opens. On true,
						// the progress stays until onGroupChanged.
						if (!GroupData.startChangeMembers(mGroupData.getznGroup(), 2, getSelectedUsers())) {
							Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup person adderr start");
							hideProgress();
							Toast.makeText(getRealActivity(), R.string.group_create_oknoperson, Toast.LENGTH_LONG).show();
							GroupListData.openChatSession(mGroupData.getGroupID());
							Utility.OutputDebug("GroupCreateFakeActivity onCreateGroup person adderr end");
						}
					}
				}
			} else {
				hideProgress();
				showErrAlert(formatCreateResult(result));
			}
		} else if (type == GroupListData.GroupListChange_RemoveGroup || type == GroupListData.GroupListChange_CloseGroup) {
			// Closes the screen only when the removed or closed group is the one this screen
			// created.
			if (mGroupData != null && mGroupData.getGroupID() == groupID) {
				hideProgress();
				finish();
			}
		}
	}
	
	@Override
	public void onGroupChanged(int type, int result, int id, int actiontype, int peerid) {
		if (type == GroupData.GroupChange_AddMember) {
			if (actiontype == GroupData.PersonChange_Cancel) {
				hideProgress();
			} else if (actiontype == GroupData.PersonChange_End) {
				hideProgress();
				Toast.makeText(getRealActivity(), formatCreateAddUserResult(result, peerid), Toast.LENGTH_LONG).show();
				// Opens the chat after the add result, whatever the result code was.
				GroupListData.openChatSession(mGroupData.getGroupID());
			}
		}
	}
	
	
	/**
	 * Maps a creation error code to its message. 2401 and 2402 have their own license strings, and
	 * unlisted codes get the generic error text without the number.
	 */
	protected String formatCreateResult(int result) {
		String string;
		switch (result) {
		case GroupErr.ERR_Group_NetError: {
			string = getResources().getString(R.string.group_create_net);
		}
		break;
		case GroupErr.ERR_Group_Res_NoPermission: {
			string = getResources().getString(R.string.group_create_noper);
		}
		break;
		case GroupErr.ERR_Group_NetTimeout: {
			string = getResources().getString(R.string.group_create_timeout);
		}
		break;
		case 2401: {
			string = getResources().getString(R.string.group_create_licenseexpired);
		}
		break;
		case 2402: {
			string = getResources().getString(R.string.group_create_licenseoverload);
		}
		break;
		default: {
			string = getResources().getString(R.string.group_create_err);
		}
		break;
		}
		
		return string;
	}
	
	/**
	 * Follows the same scheme as the add-member texts. 0 gives plain group_create_ok, and the
	 * listed codes insert the user's display name. Other codes also include the number, and peer
	 * id 0 keeps the group_shownameerr text.
	 */
	protected String formatCreateAddUserResult(int result, int userid) {
		String string;
		String showname = getResources().getString(R.string.group_shownameerr);
		if (userid != 0) {
			TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(userid);
			showname = user.getShowName();
		}
		
		switch (result)
		{
		case 0:
			{
				string = getResources().getString(R.string.group_create_ok);
			}
			break;
		case GroupErr.ERR_Group_NetError:
			{
				string = String.format(getResources().getString(R.string.group_createok_person_net), showname);
			}
			break;
		case GroupErr.ERR_Group_NetTimeout:
			{
				string = String.format(getResources().getString(R.string.group_createok_person_timeout), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_UserNotExist:
			{
				string = String.format(getResources().getString(R.string.group_createok_person_accnoexist), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_UserInvalid:
			{
				string = String.format(getResources().getString(R.string.group_createok_person_acc), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_GroupUserLimit:
			{
				string = String.format(getResources().getString(R.string.group_createok_person_limit), showname);
			}
			break;
		default:
			{
				string = String.format(getResources().getString(R.string.group_createok_person_err), showname, result);
			}
			break;
		}

		return string;		
	}		
}
