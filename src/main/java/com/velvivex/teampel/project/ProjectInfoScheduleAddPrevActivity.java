/*
 * Lets the user pick another project and a relation type, and adds it as a predecessor of the
 * schedule behind the handle. The select row opens ProjectListActivity with this screen as
 * listener. onProjectSelected validates the choice: codes 1 to 4 show an error dialog, and any
 * other code records the project and closes the list. Four radio buttons set mSelItem from 0 to 3,
 * with the first checked by default. OK writes the pair through addPrevProject, tells the calling
 * ProjectInfoSchedulePrevActivity through onAddPrevProject and finishes. Throughout, the screen
 * observes the global project list and resets the selection on certain list changes.
 */
package com.velvivex.teampel.project;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;

public class ProjectInfoScheduleAddPrevActivity extends TeampelFakeActivity
    implements ProjectListActivity.ProjectListListener, ProjectListData.ProjectListChangeObserver
{
	/**
	 * Schedule handle shared with the calling screen, so addPrevProject changes the same schedule
	 * that screen displays.
	 */
	private long mSchedule = 0;
	private final ProjectData mProjectData;
	private ProjectInfoSchedulePrevActivity mPrevActivity;
	
	/**
	 * 0 means no project chosen; OK stays disabled whenever this is 0.
	 */
	private int mProjectID = 0;
	/**
	 * Starts at 0 to match the first radio button, which is checked below.
	 */
	private int mSelItem = 0;
	private TextView mPrevValue = null;
	private TeampelAlertDialog mErrAlert = null;
	
	public ProjectInfoScheduleAddPrevActivity(ProjectData project, long schedulePtr,
			                                  ProjectInfoSchedulePrevActivity prevActivity) {
		mProjectData = project;
		mPrevActivity = prevActivity;
		mSchedule = schedulePtr;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_schedule_addprev);
		
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.project_scheprev_addprj);
        showCustomButton(R.string.ok);
        // Enabled only after onProjectSelected accepts a project.
        mBtnCustom.setEnabled(false);
        
        View selectRow=findViewById(R.id.prjaddprev_row);
        mPrevValue=(TextView)findViewById(R.id.prjaddprev_value);
        mPrevValue.setText(R.string.project_scheprev_null);
	
        selectRow.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View view) {
				ProjectListActivity projectListAct = new ProjectListActivity(null, 0);
				projectListAct.setListener(ProjectInfoScheduleAddPrevActivity.this);
				startFakeActivity(projectListAct);
			}
		});
        
        RadioButton btnFS = (RadioButton) findViewById(R.id.prjprev_fs);
        btnFS.setChecked(true);
        btnFS.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View view) {
				mSelItem=0;
			}
		});
        RadioButton btnSS = (RadioButton) findViewById(R.id.prjprev_ss);
        btnSS.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View view) {
				mSelItem=1;				
			}        	
        });
        RadioButton btnFF = (RadioButton) findViewById(R.id.prjprev_ff);
        btnFF.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View view) {
				mSelItem=2;				
			}        	
        });
        RadioButton btnSF = (RadioButton) findViewById(R.id.prjprev_sf);
        btnSF.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View view) {
				mSelItem=3;				
			}        	
        });
        
		ProjectListData.addProjectListObserver(this);
	}
	
	@Override
	protected void onCustomClicked() {
		// Writes the selected project ID and relation index, then notifies the predecessor screen
		// before closing so it can refresh.
		ProjectScheduleData.addPrevProject(mSchedule, mProjectID, mSelItem);
		mPrevActivity.onAddPrevProject();
		finish();
	}
	
	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		if(mErrAlert!=null)
			mErrAlert.dismissDialog();
		ProjectListData.removeProjectListObserver(this);
		super.onDestroy();
	}

	/**
	 * Returns the constant "0" whatever the arguments.
	 */
	public static String getPrevString(long info, Context context){
		return "0";
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case GDialogIds.DIALOG_ID_PROJECT_ERROR:
			dialog=mErrAlert.onCreateDialog(id,args);
			break;
		default:
			dialog=null;
			break;
		}
		
		return dialog;
	}

	
	@Override
	public boolean onProjectSelected(ProjectData project) {
		// Each code from 1 to 4 gets its own message, and code 2 formats the chosen project's name
		// into it; on any error the project list stays open and the previous selection is kept.
		int error=ProjectScheduleData.prevProjectValidate(mSchedule, project.getProjectID());
		if(1==error){
			mErrAlert = new TeampelAlertDialog(getRealActivity(),
                    						   R.string.project_scheprev_self,
                    						   GDialogIds.DIALOG_ID_PROJECT_ERROR);
			mErrAlert.showDialog();
		} else if(2==error){
			mErrAlert = new TeampelAlertDialog(getRealActivity(),
											   getResources().getString(R.string.project_scheprev_exist,
																		project.getName()),
											   GDialogIds.DIALOG_ID_PROJECT_ERROR);
			mErrAlert.showDialog();
		} else if(3==error){
			mErrAlert = new TeampelAlertDialog(getRealActivity(),
                    						   R.string.project_scheprev_limit,
                    						   GDialogIds.DIALOG_ID_PROJECT_ERROR);
			mErrAlert.showDialog();
		} else if(4==error){
			mErrAlert = new TeampelAlertDialog(getRealActivity(),
                    						   R.string.project_scheprev_loop,
                    						   GDialogIds.DIALOG_ID_PROJECT_ERROR);
			mErrAlert.showDialog();
		} else{
	        // Closes the screens stacked above this one, which is the project list opened from the
	        // select row.
	        MainActivity.mInstance.finishFakeActivitiesAbove(this, true);
		
			mBtnCustom.setEnabled(true);
			
			mProjectID=project.getProjectID();
			mPrevValue.setText(project.getName());
		}
		
		// Returns true in every case, whether or not the project was accepted.
		return true;
	}
	
	@Override
	public void onProejctListChanged(int msgType, int error, int prjID, boolean theCreated) {
		// The check is against the project whose schedule is being edited, not the chosen
		// predecessor; closing, removing or leaving that project clears the choice and disables
		// OK.
		if(prjID==mProjectData.getProjectID()){
			switch (msgType) {
	        case ProjectListData.ProjectListChange_CloseProject:
	        case ProjectListData.ProjectListChange_RemoveProject:
	        case ProjectListData.ProjectListChange_LeaveProject:
	        	mProjectID = 0;
	        	mBtnCustom.setEnabled(false);
	        	mPrevValue.setText(R.string.project_scheprev_null);
	        	break;
			}
		}
	}
}
