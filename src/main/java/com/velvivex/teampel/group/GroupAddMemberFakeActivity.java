/*
 * Lets the user pick organization members and add them to an existing group, then watches the
 * group for the outcome. The save click checks the configured member limit and the network, then
 * starts an asynchronous member change. A progress indicator stays up until onGroupChanged reports
 * that the add-member operation was cancelled or ended. The observer is registered in onCreate and
 * removed in onDestroy, so results arriving outside that span are not seen.
 */
package com.velvivex.teampel.group;

import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.R;
import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class GroupAddMemberFakeActivity extends SelectOrgnizationUsersActivity implements GroupData.GroupChangeObserver
{
	private GroupData					mGroupData;
	
	public GroupAddMemberFakeActivity(GroupData groupData)
	{
		super(null, false, null);
		mGroupData = groupData;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mGroupData.addGroupObserver(this);
	}

	@Override
	public void onDestroy()
	{
		mGroupData.removeGroupObserver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveClicked()
	{
		// A maximum of zero or less disables the limit. With a maximum of 50, 45 current members
		// and 6 selected, the total of 51 exceeds 50, so only the limit toast is shown.
		if (ApplicationWrapper.GetGroupUserMaxNum() > 0
				&& getSelectedUserCount() + mGroupData.getMembers().size() > ApplicationWrapper.GetGroupUserMaxNum()) 
		{
			String str = String.format(getResources().getString(R.string.group_person_sellimit), ApplicationWrapper.GetGroupUserMaxNum());
			Toast.makeText(getRealActivity(), str, Toast.LENGTH_LONG).show();
		} 
		else if (TeampelNetState.isNetConnectedEx(getRealActivity())) 
		{
			// A true return means the request started and its result will arrive through
			// onGroupChanged. False shows the group_person_exist message and leaves no progress
			// indicator up.
			if (GroupData.startChangeMembers(mGroupData.getznGroup(), 2, getSelectedUsers())) {
				showProgress(R.string.group_person_wait);
			} else {
				Toast.makeText(getRealActivity(), R.string.group_person_exist, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onGroupChanged(int type, int result, int id, int actiontype, int peerid) 
	{
		if (type == GroupData.GroupChange_AddMember) {
			if (actiontype == GroupData.PersonChange_Cancel) {
				hideProgress();
			} else if (actiontype == GroupData.PersonChange_End) {
				hideProgress();
				Toast.makeText(getRealActivity(), formatAddUserResult(result, peerid), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	@Override
	public void UpdateSelectedUser()
	{
		super.UpdateSelectedUser();
		
		// Save stays disabled until at least one user is selected.
		mBtnSave.setEnabled(getSelectedUserCount() > 0);
	}
	
	/**
	 * Builds the result toast text. Code 0 gives the plain success string, and the listed GroupErr
	 * codes give a message filled with the user's display name. Any other code also includes the
	 * number. A peer id of 0 keeps the group_shownameerr text as the name.
	 */
	protected String formatAddUserResult(int result, int userid)
	{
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
				string = getResources().getString(R.string.group_person_ok);
			}
			break;
		case GroupErr.ERR_Group_NetError:
			{
				string = String.format(getResources().getString(R.string.group_person_net), showname);
			}
			break;
		case GroupErr.ERR_Group_NetTimeout:
			{
				string = String.format(getResources().getString(R.string.group_person_timeout), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_NoPermission:
			{
				string = String.format(getResources().getString(R.string.group_person_noper), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_UserNotExist:
			{
				string = String.format(getResources().getString(R.string.group_person_accnoexist), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_UserAlreadyExist:
			{
				string = String.format(getResources().getString(R.string.group_person_accin), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_UserInvalid:
			{
				string = String.format(getResources().getString(R.string.group_person_acc), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_GroupNotExist:
			{
				string = String.format(getResources().getString(R.string.group_person_pronoexist), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_GroupClosed:
			{
				string = String.format(getResources().getString(R.string.group_person_proclose), showname);
			}
			break;
		case GroupErr.ERR_Group_Res_GroupUserLimit:
			{
				string = String.format(getResources().getString(R.string.group_person_limit), showname);
			}
			break;
		default:
			{
				string = String.format(getResources().getString(R.string.group_person_err), showname, result);
			}
			break;
		}

		return string;		
	}	
}
