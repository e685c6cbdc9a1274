/*
 * Reuses the organization user picker to add users to an existing project. Save checks the member
 * limit and the network, then starts the change through ProjectData. The outcome arrives in
 * onProjectChanged while the observer is registered between onCreate and onDestroy. Success or
 * most errors close the screen, a permission error is passed to the member manager, and a role
 * change that removes the right to manage members also closes it.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.R;
import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class ProjectAddMemberFakeActivity extends SelectOrgnizationUsersActivity
				implements ProjectData.ProjectChangeObserver{
	private ProjectData mProjectData;
	private ProjectInfoMgrMemberActivity mMgr;
	
	public ProjectAddMemberFakeActivity(ProjectData data, ProjectInfoMgrMemberActivity mgr){
		// No preselected users, viewers included, and no selection listener are passed, because
		// results arrive through ProjectData rather than the callback.
		super(null,true,null);
		mProjectData = data;
		mMgr = mgr;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mProjectData.addProjectObserver(this);
	}

	@Override
	public void onDestroy(){
		mProjectData.removeProjectObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveClicked(){
		// A maximum of 0 or less means no limit. With a maximum of 50, 45 members and 6 selected,
		// 51 > 50 shows the limit toast. Selected users are counted even if they are already
		// members.
		if(ApplicationWrapper.GetProjectUserMaxNum() > 0 && getSelectedUserCount() + mProjectData.getMembers().size() > ApplicationWrapper.GetProjectUserMaxNum()){
			String limitMessage = String.format(getResources().getString(R.string.project_person_sellimit), ApplicationWrapper.GetProjectUserMaxNum());
			Toast.makeText(getRealActivity(), limitMessage, Toast.LENGTH_LONG).show();
		} else if (TeampelNetState.isNetConnectedEx(getRealActivity())) {
			boolean ret = ProjectData.startChangeMembers(mProjectData.getznProject(),
					2, getSelectedUsers());
			// A false return shows the already-exists toast. Otherwise a progress dialog stays up
			// until onProjectChanged hides it.
			if (!ret) {
				Toast.makeText(getRealActivity(), R.string.project_person_exist,
						Toast.LENGTH_LONG).show();
			} else {
				showProgress(R.string.project_person_wait);
			}
		}
	}
	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid){
		if(type == ProjectData.ProjectChange_AddMember){
			if(ProjectData.PersonChange_Cancel == actiontype){
				hideProgress();
			}else if(ProjectData.PersonChange_End == actiontype){
				hideProgress();
				Toast.makeText(getRealActivity(), formatAddUserResult(result,peerid),Toast.LENGTH_LONG).show();
				// On a permission error the screen stays open and the manager is told. Every other
				// end result, including 0 for success, closes this screen.
				if(result == ProjectErr.ERR_Prj_Res_NoPermission){
					if(mMgr != null){
						mMgr.onUserPermissionChange();
					}
				}else{
					finish();
				}
			}else if(ProjectData.PersonChange_Query == actiontype){
				onUserRoleChanged();
			}
		}else if(type == ProjectData.ProjectChange_AssignAdmin
				|| type == ProjectData.ProjectChange_CancelAdmin
				|| type == ProjectData.ProjectChange_ManagerChange){
			onUserRoleChanged();
		}
	}
	
	@Override 
	public void UpdateSelectedUser() {
		super.UpdateSelectedUser();
		// Save is enabled only while at least one user is selected.
		mBtnSave.setEnabled(getSelectedUserCount() > 0);
	}
	
	private void onUserRoleChanged(){
		// Closes the screen, and any progress dialog, once the current user may no longer manage
		// members.
		if(!mProjectData.isCurUserCanMgrMember()){
			hideProgress();
			finish();
		}
	}
	
	protected String formatAddUserResult(int result, int userid) {
        final String mShowNameNULL = getResources().getString(R.string.project_shownameerr);
        String showname = mShowNameNULL;
        // A peer id of 0 keeps the placeholder name, and any other id is looked up for its show
        // name.
        if (0 != userid){
             TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(userid);
             showname = user.getShowName();
        }
        
        String message = "";
        switch (result) {
            case 0:
                message = getResources().getString(R.string.project_person_ok);
                break;
            case ProjectErr.ERR_Prj_NetError:
                message = String.format(getResources().getString(R.string.project_person_net), showname);
                break;
            case ProjectErr.ERR_Prj_NetTimeout:
                message = String.format(getResources().getString(R.string.project_person_timeout), showname);
                break;
            case ProjectErr.ERR_Prj_Res_NoPermission:
                message = String.format(getResources().getString(R.string.project_person_noper), showname);
                break;
            case ProjectErr.ERR_Prj_Res_UserNotExist:
                message = String.format(getResources().getString(R.string.project_person_accnoexist), showname);
                break;
            case ProjectErr.ERR_Prj_Res_UserAlreadyExist:
                message = String.format(getResources().getString(R.string.project_person_accin), showname);
                break;
            case ProjectErr.ERR_Prj_Res_UserInvalid:
                message = String.format(getResources().getString(R.string.project_person_acc), showname);
                break;
            case ProjectErr.ERR_Prj_Res_ProjectUserLimit:
                message = String.format(getResources().getString(R.string.project_person_limit), showname);
                break;
            case ProjectErr.ERR_Prj_Res_ProjectNotExist:
            	 message = String.format(getResources().getString(R.string.project_person_pronoexist), showname);
            	 break;
            case ProjectErr.ERR_Prj_Res_ProjectClosed:
            	 message = String.format(getResources().getString(R.string.project_person_proclose), showname);
            	 break;
            default:
                 // Unknown codes put both the user name and the numeric result code into the
                 // message.
                 message = String.format(getResources().getString(R.string.project_person_err), showname, result);
                 break;
        }
        return message;
	}
}
