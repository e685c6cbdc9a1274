/*
 * Shows one project's details as a list of cells and lets the current user close the project if
 * they are its manager, or otherwise leave it. onCreate builds the list and button, then registers
 * this screen as an observer on the given ProjectData and on ProjectListData; onDestroy and
 * onFakePreLogout undo that registration. A button tap records whether to close or leave and shows
 * a confirmation dialog. Confirming sends the request and shows a blocking progress dialog until
 * onProejctListChanged reports the result, which either finishes the screen or shows an error.
 * Project changes redraw the list and refresh the button label.
 */
package com.velvivex.teampel.project;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.vcard.DetailInfoCell;

public class ProjectInformationActivity extends TeampelFakeActivity implements ProjectData.ProjectChangeObserver,ProjectListData.ProjectListChangeObserver {

	/**
	 * Logical cell indices in display order. When the user cannot manage members, the manager cell
	 * is left out and every list position from 2 onward maps to the index one higher.
	 */
	private static final int prj_info_cell_name = 0;
	private static final int prj_info_cell_bulletin = 1;
	private static final int prj_info_cell_manager = 2;
	private static final int prj_info_cell_schedule = 3;
	private static final int prj_info_cell_leader = 4;
	private static final int prj_info_cell_createtime = 5;
	private static final int prj_info_cell_chathistory = 6;
	
	private Button          mBtnClose;
	private PrjInfoAdapter  mAdapter;
	/**
	 * Given in the constructor and passed on to every child screen opened from a cell, so they all
	 * work on the same project object.
	 */
	private final ProjectData mProjectData;
	/**
	 * Null whenever no progress dialog is showing; hideProgress depends on this to dismiss it at
	 * most once.
	 */
	private ProgressDialog mProgress;
	/**
	 * Replaced on each failed close or leave; onCreateDialog reads it for DIALOG_ID_PROJECT_ERROR,
	 * and it is always assigned before showDialog is called.
	 */
	private TeampelAlertDialog mErrAlert;
	private TeampelAlertDialog mDoCloseProjectDlg = null;
	/**
	 * Set at tap time from the user's role and read in the OK callback, so the action confirmed is
	 * the one chosen at the tap even if the role changes while the dialog is open.
	 */
	private boolean            mTryClose;
	
	public ProjectInformationActivity(final ProjectData data) {
		mProjectData = data;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.project_information);
        super.enableTitleBar();
        super.setTitleId(R.string.prj_info);
        super.showBackButton();
        mAdapter = new PrjInfoAdapter();
        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new PrjInfoOnItemClick());
        mBtnClose = (Button) findViewById(R.id.close);
        mBtnClose.setOnClickListener(new PrjInfoButtonClick());
        // Sets the initial label; after this, role changes reach the button through the observer
        // callbacks registered below.
        setBtnState();
        mProjectData.addProjectObserver(this);
        ProjectListData.addProjectListObserver(this);
        // The message given here is overwritten by setMsg on every button tap. The dialog exists
        // before any tap can happen because it is created inside onCreate.
        mDoCloseProjectDlg   = new TeampelAlertDialog(getRealActivity(),R.string.prj_close_question,GDialogIds.DIALOG_ID_PROJECT_DOCLOSE,TeampelAlertDialog.TADIALOG_BTN_OKCancel,new TeampelAlertDialog.OnAlertBtnClickListener() {			
            @Override
            public void onClickOKBtn(int dialogid) {
                if(mTryClose){
                    closeProject();
                }else{
                    leaveProject();
                }
            }
        });        
    }

	@Override
	public void onDestroy() {
        if(mDoCloseProjectDlg!=null){
            mDoCloseProjectDlg.dismissDialog();
        }
		hideProgress();
		// ProjectListData is registered through the class rather than an instance, so without this
		// removal the screen would keep receiving list callbacks after it is gone.
		mProjectData.removeProjectObserver(this);
		ProjectListData.removeProjectListObserver(this);
		super.onDestroy();
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		// Any other id leaves dlg null, so no dialog is created for it.
		switch(id) {
		case GDialogIds.DIALOG_ID_PROJECT_ERROR:
			dlg = mErrAlert.onCreateDialog(id, args);
			break;
        case GDialogIds.DIALOG_ID_PROJECT_DOCLOSE:
            dlg = mDoCloseProjectDlg.onCreateDialog(id, args);
            break;
		}
		return dlg;
	}
	
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		return false;
	}
	
	private void closeProject(){
        // With no network, no request is sent and no progress dialog is shown; the confirmation
        // simply closes.
        if(TeampelNetState.isNetConnectedEx(getRealActivity())){
            mProjectData.closeProject();
            showProgress(R.string.prj_close_progressing);
        }
	}
	
	private void leaveProject(){
        if(TeampelNetState.isNetConnectedEx(getRealActivity())){
            mProjectData.leaveProject();
            showProgress(R.string.prj_leave_progressing);
        }
	}
	
	protected void showProgress(int resId){
        // The two false flags make the dialog indeterminate-off and not cancelable, so the user
        // cannot dismiss it. It stays up until a result callback, logout or onDestroy calls
        // hideProgress.
        mProgress   = ProgressDialog.show(getView().getContext(), null, getView().getContext().getString(resId),false,false,null);
	}
	
	protected void hideProgress(){
		if(mProgress != null){
			mProgress.dismiss();
			mProgress = null;
		}
	}
	
	@Override
	public void onFakePreLogout(){
		super.onFakePreLogout();
        if(mDoCloseProjectDlg!=null){
            mDoCloseProjectDlg.dismissDialog();
        }
		hideProgress();
		mProjectData.removeProjectObserver(this);
		ProjectListData.removeProjectListObserver(this);
	}
	
	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid) {
		// Only these change types affect the cells or the user's role; all other types are
		// ignored. The button label is recomputed because a manager change can switch it between
		// close and leave.
		switch(type){
		case ProjectData.ProjectChange_QueryProject:
		case ProjectData.ProjectChange_SetBulletin:
		case ProjectData.ProjectChange_SetName:
		case ProjectData.ProjectChange_NameChange:
		case ProjectData.ProjectChange_ManagerChange:
		case ProjectData.ProjectChange_SetSchedule:
		case ProjectData.ProjectChange_ScheduleChange:
		case ProjectData.ProjectChange_SchedulePrevChange:
			mAdapter.notifyDataSetChanged();
			setBtnState();
			break;
		}
		
	}

	@Override
	public void onProejctListChanged(int type, int result, int prjID,boolean firstquery) {
		// List notifications cover every project, so results for other project ids are dropped
		// here.
		if(prjID != mProjectData.getProjectID()){
			return;
		}
		
		switch(type){
		case ProjectListData.ProjectListChange_CloseProject:
            // A result of 0 means success and the screen finishes. Any other value keeps the
            // screen open, refreshes the label and shows the ProjectErr text for that code.
            if(result==0){
                hideProgress();
                finish();
            }else{
                hideProgress();
                setBtnState();
                mErrAlert = new TeampelAlertDialog(getRealActivity(),ProjectErr.getErrorDescription(result),GDialogIds.DIALOG_ID_PROJECT_ERROR);
                mErrAlert.showDialog();
            }
            break;
		case ProjectListData.ProjectListChange_LeaveProject:
            if(result==0){
                hideProgress();
                finish();
            }else{
                hideProgress();
                setBtnState();
                mErrAlert = new TeampelAlertDialog(getRealActivity(),ProjectErr.getErrorDescription(result),GDialogIds.DIALOG_ID_PROJECT_ERROR);
                mErrAlert.showDialog();
            }
            break;
		}
	}
	
	private void setBtnState(){
        if(mProjectData.isCurUserRoleManager()){
            mBtnClose.setText(R.string.prj_info_closeproject);
        }else{
            mBtnClose.setText(R.string.prj_info_leaveproject);
        }
	}
	
	
	/**
	 * Chooses between close and leave from the role at tap time and sets the matching question
	 * before showing the shared confirmation dialog.
	 */
	private class PrjInfoButtonClick extends OnOneClickListener{
        @Override
        public void onOneClick(View v) {
            if(mProjectData.isCurUserRoleManager()){
                mTryClose = true;
                mDoCloseProjectDlg.setMsg(R.string.prj_close_question);
            }else{
                mTryClose = false;
                mDoCloseProjectDlg.setMsg(R.string.prj_leave_question);
            }
            mDoCloseProjectDlg.showDialog();
        }
    }
	
	private class PrjInfoOnItemClick extends OnOneItemClickListenter{
   		@Override
        public void onOneItemClick(AdapterView<?> parent, View view,
                int position, long id) {
   		    // Maps a list position to a cell index. For example, when the user cannot manage
   		    // members, position 2 becomes index 3 (schedule) and position 5 becomes index 6 (chat
   		    // history), while positions 0 and 1 stay as they are.
   		    int index = position;
   		    // the manager cell is hidden when the user can't manage members
   		    if( index >= prj_info_cell_manager && !mProjectData.isCurUserCanMgrMember() ){
   		        index = index + 1;
   		    }
			// The leader and create-time cells have no case, so tapping them does nothing.
			switch(index){
            case prj_info_cell_name:
                // Managers get the editable name screen; other users get a display-only screen.
                if(mProjectData.isCurUserRoleManager()){
                    getRealActivity().startFakeActivity(new ProjectInfoChangeNameActivity(mProjectData,true));    
                }else{
                    getRealActivity().startFakeActivity(new ProjectNameDisplayFakeActivity(mProjectData));
                }
                break;
            case prj_info_cell_bulletin:
                if(mProjectData.isCurUserRoleManager()){
                    getRealActivity().startFakeActivity(new ProjectInfoBulletinActivity(mProjectData,true));    
                }else{
                    String bulletin = mProjectData.getBulletin();
                    // A non-manager tapping an empty or null bulletin opens nothing.
                    if(bulletin!=null && bulletin.length()>0){
                        getRealActivity().startFakeActivity(new ProjectBulletinDisplayFakeActivity(mProjectData));    
                    }
                }
                break;
            case prj_info_cell_manager:
                getRealActivity().startFakeActivity(new ProjectInfoMgrMemberActivity(mProjectData));
                break;
	        case prj_info_cell_schedule:
                getRealActivity().startFakeActivity(new ProjectInfoScheduleActivity(mProjectData));
                break;
	        case prj_info_cell_chathistory:
	            ProjectData.searchHistory(mProjectData.getznProject(),getRealActivity());
	            break;
			}
		}   		
   	}
	
	private class PrjInfoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Gives 7 rows when the manager cell is shown and 6 when it is hidden; getView and the
			// click handler both apply the same position shift to match this count.
			return mProjectData.isCurUserCanMgrMember() ? prj_info_cell_chathistory + 1 : prj_info_cell_chathistory;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when one is supplied; each cell below only fills in a
			// title and a value on its view holder.
			convertView = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent); 
			int index = position;
			// the manager cell is hidden when the user can't manage members
            if( index >= prj_info_cell_manager && !mProjectData.isCurUserCanMgrMember() ){
                index = index + 1;
            }
			switch(index){
			case prj_info_cell_name:{
                DetailInfoCell.setListItemInfo(
                        getResources().getString(R.string.prj_info_projectname), 
                        mProjectData.getName(), false, false,DetailInfoCell.getViewHolder(convertView));
                break;
            }
            case prj_info_cell_bulletin:{
                DetailInfoCell.setListItemInfo(
                        getResources().getString(R.string.prj_info_bulletin), 
                        mProjectData.getBulletin(), 3, false, false, DetailInfoCell.getViewHolder(convertView));
                break;
            }
            case prj_info_cell_manager: {
                DetailInfoCell.setListItemInfo(
                        getResources().getString(R.string.prj_info_manageruser),
                        "", false, false,DetailInfoCell.getViewHolder(convertView));
                break;
            }
			case prj_info_cell_schedule: {
			    DetailInfoCell.setListItemInfo(
                        getResources().getString(R.string.project_schedule_title),
                        ProjectInfoScheduleActivity.getScheduleString(mProjectData.getOrgSchedulePtr(),getRealActivity()),
                        false, false,DetailInfoCell.getViewHolder(convertView));
			    break;
			}
			case prj_info_cell_leader: {
			    // Shows an empty value when the project has no manager object.
			    String strShowName = "";
			    TeampelUser manager = mProjectData.getManager();
			    if(manager != null){
			        strShowName = manager.getShowName();
			    }
				DetailInfoCell.setListItemInfo(
				        getResources().getString(R.string.prj_info_leader), 
				        strShowName, false, false,DetailInfoCell.getViewHolder(convertView));
				break;
			}
			case prj_info_cell_createtime: {
				DetailInfoCell.setListItemInfo(
				        getResources().getString(R.string.prj_info_createtime),
				        mProjectData.getCreateTimeString(getResources()
                        .getString(R.string.prj_createtime_format)),false, false,
                        DetailInfoCell.getViewHolder(convertView));
				break;
			}
			case prj_info_cell_chathistory:{
                DetailInfoCell.setListItemInfo(
                        getResources().getString(R.string.prj_info_chathistory),
                        "", false, false,
                        DetailInfoCell.getViewHolder(convertView));
                break;
            }
			}
			return  convertView;
		}
		
	} 
}
