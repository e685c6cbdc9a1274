/*
 * Shows and edits one project's schedule (progress, workdays, marker, begin and end date and time,
 * and predecessor projects) through a long handle that every ProjectScheduleData call receives.
 * The handle and the manager flag are fixed in the constructor. Managers get editable controls
 * whose listeners write each change straight into the handle and enable the OK button; other users
 * see a read-only, trimmed layout. Pressing OK saves, validates and sends the schedule, then keeps
 * a progress dialog up until a ProjectChange_SetSchedule callback reports the outcome, which
 * finishes the screen on success or shows an error dialog. ProjectChange_ScheduleChange callbacks
 * redraw the fields once onCreate has completed.
 */
package com.velvivex.teampel.project;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;

public class ProjectInfoScheduleActivity extends TeampelFakeActivity implements ProjectData.ProjectChangeObserver
{
	private final ProjectData mProjectData;
	/**
	 * Handle from ProjectData.getSchedulePtr, chosen by the manager flag; it is passed unchanged
	 * to every ProjectScheduleData call and to each sub-screen.
	 */
	private long mProjectSchedulePtr = 0;
	
	/**
	 * Set only at the end of onCreate, so a ScheduleChange callback cannot call showInfo while the
	 * view fields are still null.
	 */
	private boolean mTheCreated = false;
	private boolean mIsManager  = false;
	/**
	 * True from sendSchedule until the SetSchedule callback; it blocks a second send and makes the
	 * callback ignore SetSchedule messages this screen did not request.
	 */
	private boolean mCompiling;
	
	private TeampelAlertDialog mErrAlert;
	
	private static final int PRJ_NAME_MAX_LENGTH = 100;
	private TextView mPercentValue = null;
	private TextView mBegindateValue = null;
	private TextView mBegintimeValue = null;
	private TextView mEnddateValue   = null;
	private TextView mEndtimeValue   = null;
	private TextView mPrevValue = null;
	private EditText mWorkdays = null;
	private Switch    mMarker = null;
	
    protected ProgressDialog mProgress = null;
    
	public ProjectInfoScheduleActivity(ProjectData project) {
		// The role is read once and must be known before getSchedulePtr, which takes it as an
		// argument; later role changes do not alter this screen's mode.
		mIsManager = project.isCurUserCanMgrMember();
		mProjectData = project;
		mProjectSchedulePtr = project.getSchedulePtr(mIsManager);
		mCompiling = false;
		mErrAlert = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_schedule);
		
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.project_schedule_title);
        
		mPercentValue = (TextView)findViewById(R.id.prjschedule_progress_value);
		mWorkdays = (EditText)findViewById(R.id.prjschedule_workdays_days);
		mMarker = (Switch)findViewById(R.id.prjschedule_marker_switch);
		View begindateRow=findViewById(R.id.prjschedule_begindate_row);
		mBegindateValue = (TextView)findViewById(R.id.prjschedule_begindate_value);
		View begintimeRow=findViewById(R.id.prjschedule_begintime_row);
		mBegintimeValue = (TextView)findViewById(R.id.prjschedule_begintime_value);
		View enddateRow=findViewById(R.id.prjschedule_enddate_row);
		mEnddateValue = (TextView)findViewById(R.id.prjschedule_enddate_value);
		View endtimeRow=findViewById(R.id.prjschedule_endtime_row);
		mEndtimeValue = (TextView)findViewById(R.id.prjschedule_endtime_value);
		View prevRow=findViewById(R.id.prjschedule_prev_row);
		mPrevValue = (TextView)findViewById(R.id.prjschedule_prev_value);
		// The predecessor row is clickable for every user; the sub-screen receives the same
		// handle, the text view to update, the manager flag and the OK button.
		prevRow.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View view) {
				ProjectInfoScheduleActivity.this.startFakeActivity(new ProjectInfoSchedulePrevActivity(mProjectData
														  											  , mProjectSchedulePtr
														  											  , mPrevValue
														  											  , mIsManager
														  											  , mBtnCustom));
			}
		});
		// Fields are filled before any listener is attached, so the initial setText, setChecked
		// and setProgress calls neither write back into the handle nor enable OK.
		showInfo();
		if(mIsManager){
	        showCustomButton(R.string.ok);
	        // OK stays disabled until one of the manager's controls reports an edit.
	        mBtnCustom.setEnabled(false);
	        
	        SeekBar seekPercent=(SeekBar)findViewById(R.id.prjschedule_percent_bar);
	        seekPercent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Each seek step is stored immediately, and the label is read back from the
					// handle so it shows the stored value's formatting.
					ProjectScheduleData.setProgressVal(mProjectSchedulePtr, progress);
					mPercentValue.setText(ProjectScheduleData.getProgressStr(mProjectSchedulePtr, false));
					mBtnCustom.setEnabled(true);
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}				
			});
	        // Numeric keyboard only; the text is still handed to setWorkdays as a string on every
	        // change, including an empty field.
	        mWorkdays.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);	        
	        mWorkdays.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					ProjectScheduleData.setWorkdays(mProjectSchedulePtr,s.toString());
					mBtnCustom.setEnabled(true);
				}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        });
	        begindateRow.setOnClickListener(new OnOneClickListener(){
				@Override
				public void onOneClick(View view) {
					// The boolean selects begin (true) or end (false); the sub-screen gets the
					// value view to refresh and the OK button.
					ProjectInfoScheduleActivity.this.startFakeActivity(new ProjectInfoScheduleDateActivity(mProjectSchedulePtr
																			             								, true
																			             								, mBegindateValue
																			             								, mBtnCustom));
				}
			});
	        begintimeRow.setOnClickListener(new OnOneClickListener(){
				@Override
				public void onOneClick(View view) {
					ProjectInfoScheduleActivity.this.startFakeActivity(new ProjectInfoScheduleTimeActivity(mProjectSchedulePtr
																			             								, true
																			             								, mBegintimeValue
																			             								, mBtnCustom));
				}
			});
	        enddateRow.setOnClickListener(new OnOneClickListener(){
				@Override
				public void onOneClick(View view) {
					ProjectInfoScheduleActivity.this.startFakeActivity(new ProjectInfoScheduleDateActivity(mProjectSchedulePtr
																			             								, false
																			             								, mEnddateValue
																			             								, mBtnCustom));
				}
			});
	        endtimeRow.setOnClickListener(new OnOneClickListener(){
				@Override
				public void onOneClick(View view) {
					ProjectInfoScheduleActivity.this.startFakeActivity(new ProjectInfoScheduleTimeActivity(mProjectSchedulePtr
																			             								, false
																			             								, mEndtimeValue
																			             								, mBtnCustom));
				}
			});
	        mMarker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        	@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ProjectScheduleData.setMarker(mProjectSchedulePtr, isChecked);
					mBtnCustom.setEnabled(true);
				}
	        });
		}else{
	        // Non-managers keep the begin and end date values as plain text, but lose their arrows
	        // and the time, percent and separator rows, and cannot edit workdays or the marker.
	        mWorkdays.setEnabled(false);
	        mWorkdays.setTextColor(getResources().getColor(R.color.listitem_detail));
	        mMarker.setEnabled(false);
	        begintimeRow.setVisibility(View.GONE);
	        endtimeRow.setVisibility(View.GONE);
	        findViewById(R.id.prjschedule_percent_sep).setVisibility(View.GONE);
	        findViewById(R.id.prjschedule_percent_row).setVisibility(View.GONE);
	        findViewById(R.id.prjschedule_begindate_arrow).setVisibility(View.GONE);
	        findViewById(R.id.prjschedule_begintime_sep).setVisibility(View.GONE);
	        findViewById(R.id.prjschedule_enddate_arrow).setVisibility(View.GONE);
	        findViewById(R.id.prjschedule_endtime_sep).setVisibility(View.GONE);
		}
	
		mProjectData.addProjectObserver(this);
		mTheCreated=true;
	}
	
	/**
	 * Managers see separate date and time strings plus the seek bar position; other users see only
	 * begin and end built by getTimeStr, since their time rows are hidden.
	 */
	protected void showInfo(){
		mPercentValue.setText(ProjectScheduleData.getProgressStr(mProjectSchedulePtr, false));
		mPrevValue.setText(ProjectInfoSchedulePrevActivity.getPrevString(mProjectSchedulePtr));
		mWorkdays.setText(ProjectScheduleData.getWorkdaysStr(mProjectSchedulePtr));
		mMarker.setChecked(ProjectScheduleData.isMarker(mProjectSchedulePtr));
		if(mIsManager){
			mBegindateValue.setText(ProjectInfoScheduleDateActivity.getDateString(mProjectSchedulePtr, true));
			mBegintimeValue.setText(ProjectInfoScheduleTimeActivity.getTimeString(mProjectSchedulePtr, true));
			mEnddateValue.setText(ProjectInfoScheduleDateActivity.getDateString(mProjectSchedulePtr, false));
			mEndtimeValue.setText(ProjectInfoScheduleTimeActivity.getTimeString(mProjectSchedulePtr, false));
			SeekBar seekPercent = (SeekBar)findViewById(R.id.prjschedule_percent_bar);
			seekPercent.setProgress(ProjectScheduleData.getProgressVal(mProjectSchedulePtr));
		}else{
			mBegindateValue.setText(ProjectScheduleData.getTimeStr(mProjectSchedulePtr, true, false, 0));
			mEnddateValue.setText(ProjectScheduleData.getTimeStr(mProjectSchedulePtr, false, false, 0));
		}
	}
	
	/**
	 * A result of 0 from datetimeValidate means invalid and opens the error dialog returning
	 * false; any nonzero result passes.
	 */
	public boolean checkInfo() {
		int error=ProjectScheduleData.datetimeValidate(mProjectSchedulePtr);
		if (0 == error) {
			mErrAlert = new TeampelAlertDialog(getRealActivity(),
                                               R.string.project_schedule_timeinvalid,
                                               GDialogIds.DIALOG_ID_PROJECT_ERROR);
            mErrAlert.showDialog();
        } else {
        	return true;
        }
		
		return false;
	}

    public void saveInfo() {
    	ProjectScheduleData.saveSchedule(mProjectSchedulePtr);
    }
	
    protected void showProgress(int msgId) {
        // The dialog is not cancelable, so it stays until hideProgress runs from the SetSchedule
        // callback or onDestroy.
        mProgress = ProgressDialog.show(getView().getContext(), null,
                getView().getContext().getString(msgId), false, false, null);
    }

    protected void hideProgress() {
        // Clearing the field makes repeat calls do nothing.
        if (null != mProgress) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
    
	@Override
	protected void onCustomClicked() {
		// The edits are saved into the handle before validation and before the network check, so
		// they are stored even when the send is then skipped.
		saveInfo();
		if(checkInfo()==false) return;
		
		// Offline, or with a send already pending, the click returns silently and shows no
		// message.
		if (!TeampelNetState.isNetConnectedEx(getRealActivity()) || mCompiling) {
			return;
		}
		
		mCompiling = true;
    	// The result arrives asynchronously as a ProjectChange_SetSchedule callback, which clears
    	// mCompiling.
    	ProjectScheduleData.sendSchedule(mProjectSchedulePtr, mProjectData.getznProject());
        showProgress(R.string.prj_name_progressing);
	}
	
	@Override
	public boolean onBackPressed() {
		// For managers, back passes the original schedule handle to clearClone before the screen
		// closes; non-managers skip this.
		if(mIsManager)
			ProjectScheduleData.clearClone(mProjectData.getOrgSchedulePtr());
		return super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		// Both dialogs are closed and the observer removed here, so no later callback touches a
		// destroyed screen.
		hideProgress();
		
		if(mErrAlert!=null)
			mErrAlert.dismissDialog();
		
		mProjectData.removeProjectObserver(this);		
		super.onDestroy();
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case GDialogIds.DIALOG_ID_PROJECT_ERROR:
			// This id is only requested after mErrAlert has been assigned, so the alert object
			// builds its own dialog.
			dialog=mErrAlert.onCreateDialog(id,args);
			break;
		default:
			dialog=null;
			break;
		}
		
		return dialog;
	}

	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();
		if(mErrAlert!=null)
			mErrAlert.dismissDialog();
		mProjectData.removeProjectObserver(this);
	}
    
	@Override
	public void onProjectChanged(int msgType, int cbError, int prjID, int bActionByMe, int msglength) {
		switch (msgType) {
        case ProjectData.ProjectChange_SetSchedule:
			if(mCompiling){
				mCompiling = false;
	            hideProgress();

	            // Zero is success and closes the screen; any other code is turned into text by
	            // ProjectErr.getErrorDescription and shown in the error dialog.
	            if (cbError == 0) {
	                Toast.makeText(getRealActivity(), R.string.project_schedule_success, Toast.LENGTH_SHORT).show();
	                finish();
	            } else {
	            	mErrAlert = new TeampelAlertDialog(getRealActivity(),
                                                   ProjectErr.getErrorDescription(cbError),
                                                   GDialogIds.DIALOG_ID_PROJECT_ERROR);
	            	mErrAlert.showDialog();
	            }
			}
			break;
        case ProjectData.ProjectChange_ScheduleChange:
			if(mTheCreated)
				showInfo();
        	break;
        }
    }

	/**
	 * The context argument plays no part; the result is the progress string with the flag set to
	 * true.
	 */
	public static String getScheduleString(long schedulePtr, Context context) {
		return ProjectScheduleData.getProgressStr(schedulePtr, true);
	}
}
