/*
 * Edits the date part of a vote's end time with a date picker, writing each change back through
 * TeampelVoteWrapper and refreshing a label owned by the caller. The constructor loads the stored
 * end time into a Time, and onCreate seeds the picker from it. Both the change listener and
 * onBackPressed copy year, month and day into that Time and store its millis, so the loaded hour
 * and minute are kept.
 */
package com.velvivex.teampel.vote;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TeampelVoteNewEnddateActivity extends TeampelFakeActivity {
	
	/**
	 * Handle passed to every TeampelVoteWrapper call; this class reads and writes through it but
	 * never releases it.
	 */
	private long mVoteInfo		  = 0;
	private TextView mDetailLabel = null;
	private Time mEndTime 		  = null;
	private boolean mDateSaved 	  = false;
	
	public TeampelVoteNewEnddateActivity(long voteinfo, TextView label) {
		mDetailLabel = label;
		mVoteInfo 	 = voteinfo;
		long endtime = TeampelVoteWrapper.getVoteEndtime(mVoteInfo);		
		mEndTime  	 = new Time();
		mEndTime.set(endtime);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.votenew_enddate);
		
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.vote_endtime2);
		
		DatePicker endDate = (DatePicker)findViewById(R.id.votenew_enddate);
		endDate.setCalendarViewShown(false);
		// DatePicker and Time both count months from 0, so month 2 means March in both and the
		// fields copy across unchanged.
		endDate.init(mEndTime.year, mEndTime.month, mEndTime.monthDay, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
				mEndTime.year 		= year;
				mEndTime.month 		= month;
				mEndTime.monthDay 	= dayOfMonth;
				
				// toMillis(true) builds the millis from the edited fields and ignores the
				// daylight-saving flag.
				TeampelVoteWrapper.setVoteEndtime(mVoteInfo, mEndTime.toMillis(true));
				mDetailLabel.setText(getEnddateString(mVoteInfo, datePicker.getContext()));
				mDateSaved = true;
			}
		});
	}
	
	@Override
	public boolean onBackPressed() {
		// Once the listener has stored a date there is nothing left to do. Otherwise the picker is
		// compared with the loaded date and written only if they differ, so an untouched picker
		// leaves the end time as it was.
		if (!mDateSaved) {
			DatePicker endDate = (DatePicker)findViewById(R.id.votenew_enddate);
			int year  	 = endDate.getYear();
			int month 	 = endDate.getMonth();
			int day   	 = endDate.getDayOfMonth();
			if (year  != mEndTime.year || month != mEndTime.month || day != mEndTime.monthDay) {
				mEndTime.year 		= year;
				mEndTime.month 		= month;
				mEndTime.monthDay 	= day;
				
				TeampelVoteWrapper.setVoteEndtime(mVoteInfo, mEndTime.toMillis(true));
				mDetailLabel.setText(getEnddateString(mVoteInfo, endDate.getContext()));
				mDateSaved = true;
			}
		}
		return super.onBackPressed();
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static String getEnddateString(long voteinfo, Context ctx) {
		return TeampelVoteWrapper.getVoteEndtimeStr(voteinfo, 1);
	}

}
