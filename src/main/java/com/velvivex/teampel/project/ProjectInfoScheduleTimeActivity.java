/*
 * Lets the user set the hour and minute of one schedule's begin or end time on a 24-hour picker
 * and saves it to ProjectScheduleData. The value is loaded in the constructor and saved on each
 * picker change, or on back if it differs and was never saved. Each save refreshes the caller's
 * label and enables the caller's OK button.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.text.format.Time;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class ProjectInfoScheduleTimeActivity extends TeampelFakeActivity {
	private long mSchedule = 0;
	private boolean mIsBegin = false;
	private Time mTimeVal;
	/**
	 * Set by the first save, so onBackPressed skips its own check afterwards.
	 */
	private boolean mTimeSaved = false;
	private TextView mDetailLabel;
	private Button mTopBtnOk;
	
	public ProjectInfoScheduleTimeActivity(long info, boolean isbegin, TextView label, Button topBtnOk) {
		mDetailLabel = label;
		mSchedule = info;
		mIsBegin = isbegin;
		mTopBtnOk = topBtnOk;
		mTimeVal = new Time();
		// Divides by 1000 because stored values are milliseconds times 1000; for example,
		// 1,700,000,000,000,000 becomes 1,700,000,000,000.
		mTimeVal.set(ProjectScheduleData.getTimeVal(info, isbegin, false)/1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_schedule_time);
		enableTitleBar();
		showBackButton();

		if (mIsBegin) {
			setTitleId(R.string.project_schedule_begintime);
		} else {
			setTitleId(R.string.project_schedule_endtime);
		}
		
		TimePicker scheTime = (TimePicker) findViewById(R.id.prjscedule_time);
		scheTime.setIs24HourView(Boolean.valueOf(true));
		scheTime.setCurrentHour(mTimeVal.hour);
		scheTime.setCurrentMinute(mTimeVal.minute);
		scheTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {			
			@Override
			public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
				mTimeVal.hour =hourOfDay;
				mTimeVal.minute =minute;
				// Only hour and minute are replaced, keeping the loaded date and seconds. The
				// milliseconds, with daylight saving ignored, are scaled by 1000 back to the
				// stored unit.
				ProjectScheduleData.setTimeVal(mSchedule, mTimeVal.toMillis(true)*1000, mIsBegin);
				mDetailLabel.setText(getTimeString(mSchedule, mIsBegin));
				mTimeSaved = true;
				mTopBtnOk.setEnabled(true);
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		if (!mTimeSaved) {
			TimePicker scheTime = (TimePicker) findViewById(R.id.prjscedule_time);
			int hour = scheTime.getCurrentHour();
			int minute = scheTime.getCurrentMinute();		
			// Saves only if the shown time differs from the loaded one. For example, a loaded
			// 09:30 with the picker at 10:30 saves 10:30, while an unchanged 09:30 saves nothing.
			if (hour != mTimeVal.hour || minute != mTimeVal.minute) {
				mTimeVal.hour =hour;
				mTimeVal.minute =minute;
				ProjectScheduleData.setTimeVal(mSchedule, mTimeVal.toMillis(true)*1000, mIsBegin);
				mDetailLabel.setText(getTimeString(mSchedule, mIsBegin));
				mTimeSaved = true;
				mTopBtnOk.setEnabled(true);
			}
		}
		return super.onBackPressed();
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}

	/**
	 * Same lookup as the date page, with a different final argument.
	 */
	static public String getTimeString(long info, boolean isbegin) {
		return ProjectScheduleData.getTimeStr(info, isbegin, false, 2);
	}
}
