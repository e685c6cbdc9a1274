/*
 * Presents a searchable, multi-select list of the other project members and applies one change to
 * the chosen ones: removal, granting admin or revoking admin, picked by the action passed to the
 * constructor. onCreate builds the adapter, fills it through FillMembers and registers as a
 * project observer, and the OK button stays disabled until something is selected. onCustomClicked
 * sends the request through ProjectData and sets mCompiling. onProjectChanged later routes the
 * outcome to onUserActionResult, onUserActionCancel or onUserChange, which clear the flag, show a
 * toast, refill the list or close the screen. The observer is removed again in onDestroy and
 * onFakePreLogout.
 */
package com.velvivex.teampel.project;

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

public class ProjectMemberActionActivity extends TeampelSearchListActivity implements TeampelSearchListView.ISearchListEvent, ProjectData.ProjectChangeObserver {
	private final ProjectData mProjectData;
	private ProjectMemberActionListAdapter mListAdapter;
	
	/**
	 * One of ProjectChange_RemoveMember, ProjectChange_AssignAdmin or ProjectChange_CancelAdmin;
	 * it picks the title, the member filter and the progress text, and it is the action sent to
	 * startChangeMembers.
	 */
	private int mAction = 0;
	/**
	 * True from a submit until its end or cancel notification arrives; it blocks a second submit
	 * and makes onUserActionResult ignore results this screen did not request.
	 */
	private boolean mCompiling;
	private TeampelAlertDialog mErrAlert;
	
	/**
	 * Told about a permission change when the server answers with no permission; may be null,
	 * which is checked before use.
	 */
	private ProjectInfoMgrMemberActivity mMgr;
	
	public ProjectMemberActionActivity(ProjectData prjdata, int action, ProjectInfoMgrMemberActivity mgr) {
		super();
		mListAdapter = null;
		mProjectData = prjdata;
		mAction = action;
		mCompiling = false;
		mErrAlert = null;
		mMgr = mgr;
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		showCustomButton(R.string.ok);
		// Stays disabled until the adapter's onSelectChanged reports at least one selected user.
		mBtnCustom.setEnabled(false);
		
		// An action outside these three keeps the default title.
		switch(mAction) {
		case ProjectData.ProjectChange_RemoveMember:
			super.setTitleId(R.string.project_member_del);
			break;
		case ProjectData.ProjectChange_AssignAdmin:
			super.setTitleId(R.string.project_member_addadmin);
			break;
		case ProjectData.ProjectChange_CancelAdmin:
			super.setTitleId(R.string.project_member_deladmin);
			break;	
		}
		
		mListAdapter = new ProjectMemberActionListAdapter();
		mSearchListView.setAdapter(mListAdapter);
		mSearchListView.setListEvent(this);
		mSearchListView.setOnItemClickListener(mListAdapter.createItemClickListener());
		
		FillMembers();
		
		// Registered only after the first fill, so notifications handled here always find a built
		// adapter.
		mProjectData.addProjectObserver(this);
	}
	
	/**
	 * Rebuilds the selectable list from the project's current members and always leaves out the
	 * current user. For removal, a manager may pick anyone, while others may pick only viewers and
	 * plain users. Assigning admin offers only plain users, and cancelling admin offers only
	 * leaders; both require the current user to be a manager. Example: a non-manager removing
	 * members sees a viewer and a plain user but no leader.
	 */
	protected void FillMembers() {
		mListAdapter.clearUsers();
		
		ArrayList<ProjectMemberData> alMemlist = mProjectData.getMembers();
		boolean ismgr = mProjectData.isCurUserRoleManager();
		for(int i=0; i<alMemlist.size(); i++) {
			ProjectMemberData memData = alMemlist.get(i);
			if(!memData.isSelf()) {
				int role = memData.getRole();
				
				switch(mAction) {
				case ProjectData.ProjectChange_RemoveMember:
					if(ismgr) {
						mListAdapter.addUserToSelect(memData.user());
					}
					else if(role == ProjectMemberData.UIPrjMemRole_Viewer 
							|| role == ProjectMemberData.UIPrjMemRole_User) {
						mListAdapter.addUserToSelect(memData.user());
					}
					break;
				case ProjectData.ProjectChange_AssignAdmin:
					if(ismgr && role == ProjectMemberData.UIPrjMemRole_User) {
						mListAdapter.addUserToSelect(memData.user());
					}
					break;
				case ProjectData.ProjectChange_CancelAdmin:
					if(ismgr && role == ProjectMemberData.UIPrjMemRole_Leader) {
						mListAdapter.addUserToSelect(memData.user());
					}
					break;
				}
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch(id) {
		case GDialogIds.DIALOG_ID_PROJECT_ERROR:
			dialog = mErrAlert.onCreateDialog(id, args);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Adds only one thing to the shared selection adapter: the OK button is enabled exactly while
	 * the selection count is above zero.
	 */
	private class ProjectMemberActionListAdapter extends SelectPartUserListAdapter {
		@Override
		public void onSelectChanged(int selcount) {
			mBtnCustom.setEnabled((selcount > 0));
		}
	}

	@Override
	public void onSearchChanged(boolean isSearch, String search) {
		mListAdapter.onSearch(isSearch, search);
	}

	@Override
	protected void onCustomClicked() {
		// Without a connection the click does nothing, and no progress is shown.
		if(!TeampelNetState.isNetConnectedEx(getRealActivity())) {
			return;
		}
		
		// A request is already pending, so repeated taps send nothing more.
		if(mCompiling) {
			return;
		}
		
		mCompiling = true;
		
		// All selected users go in one request; the outcome arrives later through
		// onProjectChanged.
		ProjectData.startChangeMembers(mProjectData.getznProject(), mAction, mListAdapter.getSelectedUsers());
		
		switch(mAction) {
		case ProjectData.ProjectChange_RemoveMember:
			showProgress(R.string.project_person_removewait);
			break;
		case ProjectData.ProjectChange_AssignAdmin:
			showProgress(R.string.project_person_assignadminwait);
			break;
		case ProjectData.ProjectChange_CancelAdmin:
			showProgress(R.string.project_person_canceladminwait);
			break;
		}
	}
	
	/**
	 * Maps a removal result code to a message. Code 0 is success; each known error puts the
	 * member's name into its string; any other code puts in both the name and the number, e.g.
	 * code 99 formats project_person_delerr with the name and 99.
	 */
	protected String getErrorDescRemoveMember(int err, String szShowname) {
		String szErrDesc = "";
		
		switch(err) {
		case 0:
			szErrDesc = getRealActivity().getString(R.string.project_person_delok);
			break;
		case ProjectErr.ERR_Prj_NetError:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_delnet), szShowname);
			break;
		case ProjectErr.ERR_Prj_NetTimeout:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_deltimeout), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_NoPermission:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_delnoper), szShowname);
			break;
			
		case ProjectErr.ERR_Prj_Res_UserNotExist:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_delaccnoexist), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_ProjectNotExist:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_delpronoexist), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_ProjectClosed:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_delproclose), szShowname);
			break;
		default:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_delerr), szShowname, err);
			break;
		}
		
		return szErrDesc;
	}
	
	/**
	 * Same mapping as getErrorDescRemoveMember, using the assign-admin strings.
	 */
	protected String getErrorDescAssignAdmin(int err, String szShowname) {
		String szErrDesc = "";
		
		switch(err) {
		case 0:
			szErrDesc = getRealActivity().getString(R.string.project_person_assignadminok);
			break;
		case ProjectErr.ERR_Prj_NetError:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_assignadminnet), szShowname);
			break;
		case ProjectErr.ERR_Prj_NetTimeout:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_assignadmintimeout), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_NoPermission:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_assignadminnoper), szShowname);
			break;
			
		case ProjectErr.ERR_Prj_Res_UserNotExist:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_assignadminaccnoexist), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_ProjectNotExist:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_assignadminpronoexist), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_ProjectClosed:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_assignadminproclose), szShowname);
			break;
		default:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_assignadminerr), szShowname, err);
			break;
		}
		
		return szErrDesc;
	}
	
	/**
	 * Same mapping as getErrorDescRemoveMember, using the cancel-admin strings.
	 */
	protected String getErrorDescCancelAdmin(int err, String szShowname) {
		String szErrDesc = "";
		
		switch(err) {
		case 0:
			szErrDesc = getRealActivity().getString(R.string.project_person_canceladminok);
			break;
		case ProjectErr.ERR_Prj_NetError:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_canceladminnet), szShowname);
			break;
		case ProjectErr.ERR_Prj_NetTimeout:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_canceladmintimeout), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_NoPermission:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_canceladminnoper), szShowname);
			break;
			
		case ProjectErr.ERR_Prj_Res_UserNotExist:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_canceladminaccnoexist), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_ProjectNotExist:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_canceladminpronoexist), szShowname);
			break;
		case ProjectErr.ERR_Prj_Res_ProjectClosed:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_canceladminproclose), szShowname);
			break;
		default:
			szErrDesc = String.format(getRealActivity().getString(R.string.project_person_canceladminerr), szShowname, err);
			break;
		}
		
		return szErrDesc;
	}
	
	/**
	 * If the peer id resolves to no user, the project_shownameerr string is used as the name.
	 * Codes other than 3, 4 and 5 give an empty string.
	 */
	protected String getErrorDescription(int approveAction, int err, int userId) {
		String szErrDesc = "";
		
		TeampelUser user = TUserWrapper.userFromPeerID(userId);
		String szShowname = getRealActivity().getString(R.string.project_shownameerr);
		
		if(user != null) {
			szShowname = user.getShowName();
		}
		
		// Dispatches on the action that produced the result, which is passed in rather than read
		// from mAction.
		switch(approveAction) {
		case ProjectData.ProjectChange_RemoveMember:
			szErrDesc = getErrorDescRemoveMember(err, szShowname);
			break;
		case ProjectData.ProjectChange_AssignAdmin:
			szErrDesc = getErrorDescAssignAdmin(err, szShowname);
			break;
		case ProjectData.ProjectChange_CancelAdmin:
			szErrDesc = getErrorDescCancelAdmin(err, szShowname);
			break;
		}
		
		return szErrDesc;
	}
	
	/**
	 * Rechecks whether the current user may still perform an action after the project changed.
	 * Removal needs member-management rights, and both admin actions need the manager role; any
	 * other action gives false.
	 */
	protected boolean checkActionRole(int approveType) {
		boolean canopt = false;
		
		//判断他是否还有此操作权限 : 仅作简单的项目角色判断
		switch(approveType) {
		case ProjectData.ProjectChange_RemoveMember:
			canopt = mProjectData.isCurUserCanMgrMember();
			break;
		case ProjectData.ProjectChange_AssignAdmin:
			canopt = mProjectData.isCurUserRoleManager();
			break;
		case ProjectData.ProjectChange_CancelAdmin:
			canopt = mProjectData.isCurUserRoleManager();
			break;
		}
		
		return canopt;
	}
	
	/**
	 * Handles a change in membership or management. If the user keeps the right for the action,
	 * the list is refilled and the screen closes when nothing is left to pick; otherwise the
	 * screen closes at once, hiding any progress first.
	 */
	protected void onUserChange(int approveAction) {
		if(checkActionRole(approveAction)) {
			// The observer is detached while the list is rebuilt and attached again afterwards, so
			// registration is the same after the call as before.
			mProjectData.removeProjectObserver(this);
			FillMembers();
			mListAdapter.updateUsers(true);
			mProjectData.addProjectObserver(this);
			
			if(mListAdapter.isEmpty()) {// 暂时先防止列表为空
				hideProgress();
				this.finish();
			}
		}
		else {
			hideProgress();
			this.finish();
		}
	}
	
	/**
	 * After a cancel, submitting is unlocked again and the list is rebuilt from current project
	 * data, while the screen stays open.
	 */
	protected void onUserActionCancel(int approveAction) {
		mCompiling = false;
		hideProgress();
		
		mProjectData.removeProjectObserver(this);
		FillMembers();
		mListAdapter.updateUsers(true);
		mProjectData.addProjectObserver(this);
	}
	
	/**
	 * Acts only on a result for a request this screen submitted. On success it shows resId and
	 * closes. On failure it shows the text from getErrorDescription and stays open, and for
	 * no-permission it also notifies mMgr when present.
	 */
	protected void onUserActionResult(int approveAction, int err, int userId, int resId) {
		// Compile处理
		if(mCompiling) {
			mCompiling = false;
			hideProgress();
			
			if (err == 0) {
				Toast.makeText(getRealActivity(), resId, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				final String strError = getErrorDescription(approveAction, err, userId);
				Toast.makeText(getRealActivity(), strError, Toast.LENGTH_SHORT).show();
				
				if(err == ProjectErr.ERR_Prj_Res_NoPermission && mMgr != null) {
					mMgr.onUserPermissionChange();
				}
			}
		}
	}

	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid) {
		// strid stays 0 for any change type other than the three actions, which skips the second
		// switch.
		int strid = 0;
		
		switch(type) {
		// These types carry no action outcome, so the list is only re-filtered with this screen's
		// own action.
		case ProjectData.ProjectChange_AddMember:
		case ProjectData.ProjectChange_ManagerChange:
			onUserChange(mAction);
			break;
	
		case ProjectData.ProjectChange_RemoveMember:
			strid = R.string.project_person_delok;
			break;
		case ProjectData.ProjectChange_AssignAdmin:
			strid = R.string.project_person_assignadminok;
			break;
		case ProjectData.ProjectChange_CancelAdmin:
			strid = R.string.project_person_canceladminok;
			break;
		}
		
		// Any of the three action types is handled here, whatever mAction is; actiontype says
		// whether the change finished, was cancelled or is a query. Example: RemoveMember with
		// PersonChange_End and result 0 shows project_person_delok and closes the screen.
		if(strid != 0) {
			switch(actiontype) {
			case ProjectData.PersonChange_End:
				onUserActionResult(type, result, peerid, strid);
				break;
			case ProjectData.PersonChange_Cancel:
				onUserActionCancel(type);
				break;
			case ProjectData.PersonChange_Query:
				onUserChange(type);
				break;
			}
		}
	}
	
	@Override
	public void onResume()
	{
		mListAdapter.onResume();
		
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		mListAdapter.onPause();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Unregisters before the adapter is torn down, so this screen is no longer listed as an
		// observer of the project data.
		mProjectData.removeProjectObserver(this);
		mListAdapter.onDestroy();
		if (mErrAlert != null) {
			mErrAlert.dismissDialog();
		}
		super.onDestroy();
	}
	
	/**
	 * On a pre-logout the screen stops listening for project changes and dismisses any error
	 * dialog; the adapter is kept.
	 */
	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();
		
		mProjectData.removeProjectObserver(this);
		if (mErrAlert != null) {
			mErrAlert.dismissDialog();
		}
	}
}
