/*
 * Creates a project from a typed name and then adds the selected users to it. onCustomClicked
 * checks the name, the user limit and the network, then asks ProjectListData to create the project
 * and shows progress. The result comes back through onProejctListChanged. On success it observes
 * the new project's data and either opens its chat or starts adding members, and onProjectChanged
 * reports when that adding ends and opens the chat. The list observer is registered in the
 * constructor, and onDestroy removes it along with any project observer.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class ProjectCreateFakeActivity extends CreateBaseFakeActivity
	implements ProjectData.ProjectChangeObserver, ProjectListData.ProjectListChangeObserver
{	
	protected ProjectData        mProjectData = null;
	
	private int         mCurCatalogID = 0;

	/**
	 * Holds the last failed creation code so the error dialog's OK handler knows whether to close
	 * the screen.
	 */
	private int			mResultErr = 0;
	private String		mDefaultName;

 	public ProjectCreateFakeActivity(int catalogid, String defaultname) {
		super(R.string.project_create_title, 100, true);
		mDefaultName = defaultname;
		mCurCatalogID = catalogid;

		ProjectListData.addProjectListObserver(this);		
	}
 	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Fills in the name field when a default name was given.
        if (mDefaultName != null)
        	mEditName.setText(mDefaultName);
    }    
    
    @Override
    public void onDestroy()
    {   
    	// Hides any progress left from a pending request so it does not outlive the screen.
    	hideProgress();
    	
    	if (mProjectData != null)
    		mProjectData.removeProjectObserver(this);
    	
    	mProjectData = null;
    	ProjectListData.removeProjectListObserver(this);
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onCustomClicked()
    {
        String str = mEditName.getText().toString();
        
        if(null != str && str.length() > 0) {
        	// The limit applies only when the maximum is above 0. With a maximum of 10 and 12
        	// users selected, a toast shows the limit of 10 and no request is sent.
        	if (ApplicationWrapper.GetProjectUserMaxNum() > 0
        		&& getSelectedUserCount() > ApplicationWrapper.GetProjectUserMaxNum()) {
        		String limitStr = String.format(this.getResources().getString(R.string.project_person_sellimit), 
        				ApplicationWrapper.GetProjectUserMaxNum());
        		Toast.makeText(this.getRealActivity(), limitStr, Toast.LENGTH_LONG).show();
        	} else {
        		if(TeampelNetState.isNetConnectedEx(getRealActivity()))
        		{
        			// Progress is shown only if the request was accepted; the outcome arrives
        			// later in onProejctListChanged.
        			if(ProjectListData.createProject(str, mCurCatalogID))
        			{
        				showProgress(R.string.project_create_wait);
        			}
        		}        		
        	}
        }
    }

	@Override
	public void onProejctListChanged(int type, int result, int prjID, boolean firstquery) {
		if (type == ProjectListData.ProjectListChange_CreateProject) {
			if (result == 0) {
				mProjectData = ProjectListData.getProjectFromID(prjID);
				mProjectData.addProjectObserver(this);
				// Add more users to our new project
				if (getSelectedUserCount() <= 0) {
					hideProgress();					
					Toast.makeText(this.getRealActivity(), R.string.project_create_oknoperson,
						Toast.LENGTH_LONG).show();
					ProjectListData.openChatSession(mProjectData.getProjectID());
				} else {
					// If the network dropped after creation, the toast reports a network error
					// naming the first selected user, and the chat still opens for the project
					// without the added members.
					if (!TeampelNetState.isNetConnected()) {	
						hideProgress();
						int[] users = this.getSelectedUsers();
						Toast.makeText(this.getRealActivity(), 
							formatCreateAddUserResult(ProjectErr.ERR_Prj_NetError, users[0]), Toast.LENGTH_LONG).show();							
						ProjectListData.openChatSession(mProjectData.getProjectID());
					} else {
						// If adding members cannot start, the project is kept and reported as
						// created without members. Otherwise progress stays up until
						// onProjectChanged reports the end.
						if (!ProjectData.startChangeMembers(mProjectData.getznProject(), 
							2, this.getSelectedUsers())) {
							hideProgress();
							Toast.makeText(this.getRealActivity(), R.string.project_create_oknoperson,
								Toast.LENGTH_LONG).show();
							ProjectListData.openChatSession(mProjectData.getProjectID());
						}
					}
				}
			} else {
				hideProgress();
				mResultErr = result;
				// The failure is recorded first so the dialog's OK handler can act on it.
				showErrAlert(formatCreateResult(result));
			}
		} else if (type == ProjectListData.ProjectListChange_RemoveProject || type == ProjectListData.ProjectListChange_CloseProject) {
			// Closes only when the removed or closed project is the one this screen created.
			if (mProjectData != null && mProjectData.getProjectID() == prjID) {
				hideProgress();
				this.finish();
			}
		}		
	}

	@Override
	public void onProjectChanged(int type, int result, int id,
			int actiontype, int peerid) {
		// Only member-add events matter. Cancel just hides progress; End shows the result for that
		// peer and opens the new project's chat.
		if (type == ProjectData.ProjectChange_AddMember) {
  		  	if(actiontype == ProjectData.PersonChange_Cancel) {
	  		  	hideProgress();
  		  	} else if (actiontype == ProjectData.PersonChange_End) {
  		  		hideProgress();
  		  		Toast.makeText(this.getRealActivity(), formatCreateAddUserResult(result, peerid), Toast.LENGTH_LONG).show();
				ProjectListData.openChatSession(mProjectData.getProjectID());
  		  	}

  		}		
	}
	
	/**
	 * Maps a creation error code to a message. The literal codes 2401 and 2402 select the
	 * license-expired and license-overload texts, and any unlisted code gets the generic error.
	 */
	protected String formatCreateResult(int errcode) {
		String errStr;
		
		switch (errcode) {
		case ProjectErr.ERR_Prj_Res_NoPermission:
			errStr = this.getResources().getString(R.string.project_create_noper);
			break;
		case 2401:
			errStr = (String) this.getResources().getString(R.string.project_create_licenseexpired);
			break;
		case 2402:
			errStr = (String) this.getResources().getString(R.string.project_create_licenseoverload);
			break;
		case ProjectErr.ERR_Prj_NetError:
			errStr = this.getResources().getString(R.string.project_create_net);
			break;
		case ProjectErr.ERR_Prj_NetTimeout:
			errStr = this.getResources().getString(R.string.project_create_timeout);
			break;
		default:
			errStr = this.getResources().getString(R.string.project_create_err);
		}
		
		return errStr;
	}
	
	/**
	 * The name defaults to a placeholder when peerid is 0 and is otherwise looked up. The default
	 * case passes both the name and the numeric code into its format string.
	 */
	protected String formatCreateAddUserResult(int errcode, int peerid) {
		String userName = this.getResources().getString(R.string.project_shownameerr);
		
		if (peerid != 0) {
			TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(peerid);	
			userName = user.getShowName();
		}
		
		String errStr;
		switch (errcode) {
		case 0:
			errStr = this.getResources().getString(R.string.project_create_ok);
			break;
		case ProjectErr.ERR_Prj_Res_UserInvalid:
			errStr = String.format(this.getResources().
				getString(R.string.project_createok_person_acc), userName);
			break;
		case ProjectErr.ERR_Prj_Res_UserNotExist:
			errStr = String.format(this.getResources().
				getString(R.string.project_createok_person_accnoexist), userName);
			break;
		case ProjectErr.ERR_Prj_NetError:
			errStr = String.format(this.getResources().
				getString(R.string.project_createok_person_net), userName);
			break;
		case ProjectErr.ERR_Prj_NetTimeout:
			errStr = String.format(this.getResources().
				getString(R.string.project_createok_person_timeout), userName);
			break;
		case ProjectErr.ERR_Prj_Res_ProjectUserLimit:
			errStr = String.format(this.getResources().
				getString(R.string.project_createok_person_limit), userName);
			break;
		default:
			errStr = String.format(this.getResources().
				getString(R.string.project_createok_person_err), userName, errcode);
		}
		
		return errStr;
	}
	
	
	@Override
	protected void showErrDialog(String message)
	{
		mErrAlert = new TeampelAlertDialog(getRealActivity(), message,
				GDialogIds.DIALOG_ID_CREATE_ERROR,
				new TeampelAlertDialog.OnAlertBtnClickListener()
				{

					// OK closes the screen only after a no-permission failure. mResultErr is
					// cleared in both branches so a later dialog does not reuse an old code.
					public void onClickOKBtn(int dialogID) {
						// No permission to create projects: close this screen
						if (mResultErr == ProjectErr.ERR_Prj_Res_NoPermission)
						{
							mResultErr = 0;
							finish();
						}
						else
							mResultErr = 0;
					}
					
				});
		
		mErrAlert.showDialog();
	}
}
