/*
 * Lets the user pick other members of a group and submit a membership change, then follows the
 * asynchronous result through GroupData observer callbacks; only the remove-member action gets a
 * title, progress text and error messages here. onCreate fills a selection adapter with every
 * member except the current user and registers as a group observer. The OK button is enabled only
 * while something is selected; pressing it starts GroupData.startChangeMembers and sets
 * mCompiling. onGroupChanged then routes Query events to a list refresh, End events to a toast or
 * error dialog, and Cancel events to a reset. The observer registration is dropped once, in
 * onDestroy or onFakePreLogout, guarded by mRegister.
 */
package com.velvivex.teampel.group;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.TeampelSearchListActivity;
import com.velvivex.teampel.TeampelSearchListView;
import com.velvivex.teampel.people.SelectPartUserListAdapter;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class GroupMemberActionActivity extends TeampelSearchListActivity
		implements TeampelSearchListView.ISearchListEvent,
		GroupData.GroupChangeObserver {
	
	final private GroupData			mGroupData;
	private boolean 				mRegister	= false;
	/**
	 * True from a submit until the matching End or Cancel event. It blocks repeated submits, and
	 * it makes onUserActionResult ignore End events that arrive when this screen has no request
	 * pending.
	 */
	private boolean					mCompiling;
	
	/**
	 * Change type constant from GroupData. Only GroupChange_RemoveMember sets a title and progress
	 * text; any other value keeps the base title and shows no progress.
	 */
	private int						mAction  	= 0;
	private GroupMemberActionListAdapter 	mListAdapter	= null;
	/**
	 * Built in onUserActionResult on failure. onCreateDialog dereferences it, so
	 * DIALOG_ID_GROUP_ERROR must only be requested after it has been assigned.
	 */
	private TeampelAlertDialog		mErrAlert;
	
	
	public GroupMemberActionActivity(GroupData groupdata, int action) {
		mGroupData 	= groupdata;
		mAction		= action;
		mCompiling	= false;
		mErrAlert	= null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showCustomButton(R.string.ok);
		// Stays disabled until the adapter reports a non-zero selection through onSelectChanged.
		mBtnCustom.setEnabled(false);
		
		switch (mAction) {
		case GroupData.GroupChange_RemoveMember:
			super.setTitleId(R.string.group_member_del);
			break;
		}
		
		mListAdapter = new GroupMemberActionListAdapter();
		mSearchListView.setAdapter(mListAdapter);
		mSearchListView.setListEvent(this);
		mSearchListView.setOnItemClickListener(mListAdapter.createItemClickListener());
		FillMembers();
		
		mGroupData.addGroupObserver(this);
		mRegister = true;
	}
	
	/**
	 * Adds every group member except the current user to the selectable list. It is also re-run
	 * from onUserChange and onUserActionCancel before updateUsers(true) refreshes the adapter.
	 */
	protected void FillMembers() {
		final ArrayList<GroupMemberData> members = mGroupData.getMembers();
		GroupMemberData member;
		for (int i=0; i<members.size(); i++) {
			member = members.get(i);
			if (!member.isSelf()) {
				mListAdapter.addUserToSelect(member.user());
			}
		}
	}
	
	/**
	 * The mRegister flag makes a second call a no-op, for example onFakePreLogout followed later
	 * by onDestroy.
	 */
	private void unRegisterObserver() {
		if (mRegister) {
			mRegister = false;
			mGroupData.removeGroupObserver(this);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle b) {
		Dialog d = null;
		switch (id) {
			case GDialogIds.DIALOG_ID_GROUP_ERROR:
				d = mErrAlert.onCreateDialog(id, b);
				break;
		}
		
		return d;
	}
	
	public void onSearchChanged(boolean isfullsearch, String filterstr) {
		mListAdapter.onSearch(isfullsearch, filterstr);
	}
	
	/**@category UI callback Functions****************************************************************/
	
    protected void onCustomClicked() {
    	// Both conditions must hold. A tap while offline, or while a change is still running, does
    	// nothing and shows no message.
    	if (TeampelNetState.isNetConnectedEx(getRealActivity()) && !mCompiling) {
    		mCompiling = true;
    		// The group handle, the action and the currently selected users are passed on. The
    		// outcome comes back later through onGroupChanged, not as a return value.
    		GroupData.startChangeMembers(mGroupData.getznGroup(), mAction, 
    				mListAdapter.getSelectedUsers());
    		
    		switch (mAction) {
    		case GroupData.GroupChange_RemoveMember:
    			showProgress(R.string.group_person_removewait);
    			break;
    		}
    	}
    	return;
    }

    /**
     * Returns true only for GroupChange_RemoveMember. For any other type, onUserChange closes the
     * screen instead of refreshing it.
     */
    protected boolean checkActionRole(int changetype) {
    	boolean bRole = false;
    	switch (changetype) {
    	case GroupData.GroupChange_RemoveMember:
    		bRole = true;
    	}
    	
    	return bRole;
    }

    /**
     * For a supported type, rebuilds the list with the observer detached and then reattached. If
     * no selectable member remains (for example, the last other member was removed), it hides
     * progress and closes. An unsupported type closes at once.
     */
    protected void onUserChange(int changetype) {
    	boolean check	= checkActionRole(changetype);
    	if (check) {
    		mGroupData.removeGroupObserver(this);
    		FillMembers();
        	mListAdapter.updateUsers(true);
    		mGroupData.addGroupObserver(this);
    		
    		if (mListAdapter.isEmpty()) {
    			hideProgress();
    			finish();
    		}
    	} else {
    		hideProgress();
    		finish();
    	}
    }
    
    protected void onUserActionCancel(int changetype) {
    	// Clearing the flag lets the user press OK again after a cancelled change. The list is
    	// rebuilt because group membership may already differ.
    	mCompiling = false;
    	hideProgress();
    	mGroupData.removeGroupObserver(this);
    	FillMembers();
    	mListAdapter.updateUsers(true);
    	mGroupData.addGroupObserver(this);
    }
    
    /**
     * Error 0 maps to the success text, and each known GroupErr code maps to its own message
     * formatted with the user name. Any other code uses a generic message that receives both the
     * name and the numeric code.
     */
    protected String getErrorDescRemoveMember(int error, String username) {
    	String strDesc	= "";
    	switch (error) {
    	case 0:
    		strDesc	= getRealActivity().getString(R.string.group_person_delok);
    		break;
    	case GroupErr.ERR_Group_NetError:
    		strDesc	= String.format(getRealActivity().getString(R.string.group_person_delnet), 
    					username);
    		break;
    	case GroupErr.ERR_Group_NetTimeout:
    		strDesc	= String.format(getRealActivity().getString(R.string.group_person_deltimeout), 
    					username);
    		break;
    	case GroupErr.ERR_Group_Res_NoPermission:
    		strDesc	= String.format(getRealActivity().getString(R.string.group_person_delnoper), 
    					username);
    		break;
    	case GroupErr.ERR_Group_Res_UserNotExist:	
    		strDesc	= String.format(getRealActivity().getString(R.string.group_person_delaccnoexist), 
    					username);
    		break;
    	case GroupErr.ERR_Group_Res_GroupNotExist:
    		strDesc	= String.format(getRealActivity().getString(R.string.group_person_delpronoexist), 
    					username);
    		break;
    	case GroupErr.ERR_Group_Res_GroupClosed:
    		strDesc	= String.format(getRealActivity().getString(R.string.group_person_delproclose), 
    					username);
    		break;
    	default:
    		strDesc	= String.format(getRealActivity().getString(R.string.group_person_delerr), 
    					username, error);
    		break;
    	}
    	
    	return strDesc;
    }
    
    protected String getErrorDescription(int changetype, int error, int userid) {
    	String strDesc	= "";
    	// Fallback text used when the peer id does not resolve to a user.
    	String username = getRealActivity().getString(R.string.project_shownameerr);
    	TeampelUser user = TUserWrapper.userFromPeerID(userid);
		if (user != null) {
			username = user.getShowName();
		}
		
    	// Change types other than remove-member return the empty string, so the error dialog would
    	// show no text.
    	switch (changetype) {
    	case GroupData.GroupChange_RemoveMember:
    		strDesc = getErrorDescRemoveMember(error, username);
    		break;
    	}
    	return strDesc;
    }
    
    /**
     * Acts only while mCompiling is set. On success it shows okprompt, a string resource id, as a
     * short toast and closes. On failure it shows an error dialog and stays open; mCompiling is
     * already cleared, so the user can retry.
     */
    protected void onUserActionResult(int changetype, int error, int userid, int okprompt) {
    	if (mCompiling) {
    		mCompiling = false;
    		hideProgress();
    	
    		if (error == 0) {
    			Toast.makeText(getRealActivity(), okprompt, 
    				Toast.LENGTH_SHORT).show();
    			finish();
    		} else {
    			mErrAlert = new TeampelAlertDialog(getRealActivity(), 
    					getErrorDescription(changetype, error, userid), 
    					GDialogIds.DIALOG_ID_GROUP_ERROR);
    			mErrAlert.showDialog();
    		}
       	}
    }
	
	/**@category lifecycle Functions****************************************************************/
	
	public void onResume() {
		mListAdapter.onResume();
		super.onResume();
	}
	
	public void onPause() {
		mListAdapter.onPause();
		super.onPause();
	}
	
	public void onDestroy() {
		unRegisterObserver();
		mListAdapter.onDestroy();
		
		super.onDestroy();
	}
	
	public void onFakePreLogout() {
		unRegisterObserver();
		
		super.onFakePreLogout();
	}

	/**@category GroupChangeObserver Functions****************************************************************/
	
	public void onGroupChanged(int changetype, int error, int groupid, int actionid, int userid) {
		// An AddMember event refreshes the list through onUserChange(mAction) and then stops,
		// because okprompt stays 0. Only RemoveMember sets okprompt, and actionid then selects
		// refresh (Query), result (End) or reset (Cancel).
		int okprompt	= 0;
		switch (changetype) {
		case GroupData.GroupChange_AddMember:
			onUserChange(mAction);
			break;
		case GroupData.GroupChange_RemoveMember:
			okprompt = R.string.group_person_delok;
			break;
		}
		if (okprompt == 0) {
			return;
		}
		
		switch (actionid) {
		case GroupData.PersonChange_Query:
			onUserChange(changetype);
			break;
		case GroupData.PersonChange_End:
			onUserActionResult(changetype, error, userid, okprompt);
			break;
		case GroupData.PersonChange_Cancel:
			onUserActionCancel(changetype);
			break;
		}
	}

	/**@category Other Functions****************************************************************/
	
	private class GroupMemberActionListAdapter extends SelectPartUserListAdapter {
		
		public void onSelectChanged(int selectcount) {
			// The adapter reports the selection count; OK is enabled only when at least one user
			// is selected.
			mBtnCustom.setEnabled(selectcount > 0);
		}
	}
}
