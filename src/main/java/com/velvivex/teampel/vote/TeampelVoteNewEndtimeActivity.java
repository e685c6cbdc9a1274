/*
 * Edits the hour and minute of a vote's end time with a TimePicker, storing each change through
 * TeampelVoteWrapper and showing the result in the caller's label. The constructor loads the
 * stored end time into a Time, and the picker starts from its hour and minute. A change made in
 * the listener, or a still-unsaved difference found at back press, is written back as millis. The
 * date fields of the Time stay as loaded.
 */
package com.velvivex.teampel.vote;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TeampelVoteNewEndtimeActivity extends TeampelFakeActivity {

	private Time mEndTime		  = null;
	private TextView mDetailLabel = null;
	private long mVoteInfo		  = 0;
	private boolean mTimeSaved 	  = false;
	
	public TeampelVoteNewEndtimeActivity(long voteinfo, TextView label) {
		mDetailLabel = label;
		mVoteInfo 	 = voteinfo;
		long endtime = TeampelVoteWrapper.getVoteEndtime(mVoteInfo);
		
		mEndTime  	 = new Time();
		mEndTime.set(endtime);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.votenew_endtime);
		
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.vote_endtime2);
		
		TimePicker endTime = (TimePicker)findViewById(R.id.votenew_endtime);
		// 24-hour mode keeps picker hours in 0–23, the same range as Time.hour, so values copy
		// across without any AM/PM conversion.
		endTime.setIs24HourView(true);
		endTime.setCurrentHour(mEndTime.hour);
		endTime.setCurrentMinute(mEndTime.minute);
		endTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
				mEndTime.hour = hourOfDay;
				mEndTime.minute = minute;
				// toMillis(true) ignores the daylight-saving flag when it rebuilds the millis from
				// the edited fields.
				TeampelVoteWrapper.setVoteEndtime(mVoteInfo, mEndTime.toMillis(true));
				mDetailLabel.setText(getEndtimeString(mVoteInfo, timePicker.getContext()));
				mTimeSaved = true;
			}
		});
	}
	
	@Override
	public boolean onBackPressed() {
		// If mTimeSaved is true, the listener has already stored the picked time. Otherwise the
		// picker is written only when its hour or minute differs from the loaded value.
		if (!mTimeSaved) {
			TimePicker endTime = (TimePicker)findViewById(R.id.votenew_endtime);
			int hour 	 = endTime.getCurrentHour();
			int minute 	 = endTime.getCurrentMinute();
			if (hour != mEndTime.hour || minute != mEndTime.minute) {
				mEndTime.hour = hour;
				mEndTime.minute = minute;
				TeampelVoteWrapper.setVoteEndtime(mVoteInfo, mEndTime.toMillis(true));
				mDetailLabel.setText(getEndtimeString(mVoteInfo, endTime.getContext()));
				mTimeSaved = true;
			}
		}
	
		return super.onBackPressed();
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns the wrapper's end-time text for selector 2; the date screen asks for the same text
	 * with selector 1.
	 */
	public static String getEndtimeString(long voteinfo, Context ctx) {
		return TeampelVoteWrapper.getVoteEndtimeStr(voteinfo, 2);
	}

}
