/*
 * Lets the user pick the calendar date of one schedule's begin or end time and writes it straight
 * back to ProjectScheduleData. The constructor loads the stored value into a Time. The picker's
 * change listener saves each new date. onBackPressed saves a differing picker date if the listener
 * never did. Each save refreshes the caller's label and enables the caller's OK button.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.text.format.Time;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class ProjectInfoScheduleDateActivity extends TeampelFakeActivity {	
	private long mSchedule = 0;
	private boolean mIsBegin = false;
	private Time mTimeVal;
	/**
	 * One-way flag, set by the first save, so that onBackPressed does not repeat it.
	 */
	private boolean mDateSaved = false;
	private TextView mDetailLabel;
	private Button mTopBtnOk;
	
	public ProjectInfoScheduleDateActivity(long info, boolean isbegin, TextView label, Button topBtnOk) {
		mDetailLabel = label;
		mSchedule = info;
		mIsBegin = isbegin;
		mTopBtnOk = topBtnOk;
		mTimeVal = new Time();
		// Stored values are milliseconds times 1000, so dividing gives what Time.set expects; for
		// example, 1,700,000,000,000,000 becomes 1,700,000,000,000.
		mTimeVal.set(ProjectScheduleData.getTimeVal(info, isbegin, false)/1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_schedule_date);
		enableTitleBar();
		showBackButton();
		
		if (mIsBegin) {
			setTitleId(R.string.project_schedule_begintime);
		} else {
			setTitleId(R.string.project_schedule_endtime);
		}
		
		DatePicker scheDate = (DatePicker) findViewById(R.id.prjscedule_date);
		scheDate.setCalendarViewShown(false);
		// Time.month and the picker's month are both zero-based (January is 0), so the fields pass
		// between them unchanged.
		scheDate.init(mTimeVal.year, mTimeVal.month, mTimeVal.monthDay, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int month, int monthDay) {
				mTimeVal.year = year;
				mTimeVal.month = month;
				mTimeVal.monthDay = monthDay;
				// Only year, month and day are replaced, so the loaded hour and minute survive.
				// toMillis(true) ignores the daylight-saving flag, and the result is scaled by
				// 1000 back to the stored unit.
				ProjectScheduleData.setTimeVal(mSchedule, mTimeVal.toMillis(true)*1000, mIsBegin);
				mDetailLabel.setText(getDateString(mSchedule, mIsBegin));
				mDateSaved = true;
				mTopBtnOk.setEnabled(true);
			}
		});
	}
	
	@Override
	public boolean onBackPressed() {
		if (!mDateSaved) {
			DatePicker scheDate = (DatePicker) findViewById(R.id.prjscedule_date);
			int year = scheDate.getYear();
			int month = scheDate.getMonth();
			int monthDay = scheDate.getDayOfMonth();		
			// Saves only when the shown date differs from mTimeVal, so backing out of an untouched
			// page leaves the schedule and the OK button alone.
			if (year != mTimeVal.year || month != mTimeVal.month || monthDay != mTimeVal.monthDay) {
				mTimeVal.year = year;
				mTimeVal.month = month;
				mTimeVal.monthDay = monthDay;
				ProjectScheduleData.setTimeVal(mSchedule, mTimeVal.toMillis(true)*1000, mIsBegin);
				mDetailLabel.setText(getDateString(mSchedule, mIsBegin));
				mDateSaved = true;
				mTopBtnOk.setEnabled(true);
			}
		}
		
		return super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	static public String getDateString(long info, boolean isbegin) {
		return ProjectScheduleData.getTimeStr(info, isbegin, false, 1);
	}
}
