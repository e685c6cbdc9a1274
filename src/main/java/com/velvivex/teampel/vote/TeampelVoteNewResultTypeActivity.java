/*
 * Lets the user choose how a vote's result is shown from three radio buttons, storing the choice
 * at once through TeampelVoteWrapper and updating the caller's label. Result type 0 goes with the
 * none button, 1 with stat and 2 with detail. onCreate wires the clicks, then checks the button
 * that matches the stored type. getResultTypeString maps the same codes to display text.
 */
package com.velvivex.teampel.vote;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TeampelVoteNewResultTypeActivity extends TeampelFakeActivity {
	
	private long mVoteInfo 		  = 0;
	private TextView mDetailLabel = null;
	
	public TeampelVoteNewResultTypeActivity(long voteinfo, TextView label) {
		mDetailLabel = label;
		mVoteInfo 	 = voteinfo;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.votenew_result_type);
		
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.vote_result_type);
		
		RadioButton btnDetail =  (RadioButton)findViewById(R.id.votenew_result_detail);
		// Each handler writes its code, then reads it back through getResultTypeString, so the
		// label shows the value the wrapper now holds rather than the button that was tapped.
		btnDetail.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				TeampelVoteWrapper.setVoteResultType(mVoteInfo, 2);
				mDetailLabel.setText(getResultTypeString(mVoteInfo, v.getContext()));
			}
		});
		
		RadioButton btnStat  =  (RadioButton)findViewById(R.id.votenew_result_stat);
		btnStat.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				TeampelVoteWrapper.setVoteResultType(mVoteInfo, 1);
				mDetailLabel.setText(getResultTypeString(mVoteInfo, v.getContext()));
			}
		});

		RadioButton btnNone  =  (RadioButton)findViewById(R.id.votenew_result_none);
		btnNone.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				TeampelVoteWrapper.setVoteResultType(mVoteInfo, 0);
				mDetailLabel.setText(getResultTypeString(mVoteInfo, v.getContext()));
			}
		});
		
		// setChecked does not fire click listeners, so checking the initial button stores nothing.
		// Any value other than 0 or 1 checks detail, for example 2 or an unexpected 5.
		int resultType = TeampelVoteWrapper.getVoteResultType(mVoteInfo, true);
		if (0 == resultType)
			btnNone.setChecked(true);
		else if (1 == resultType) 
			btnStat.setChecked(true);
		else
			btnDetail.setChecked(true);
	}
	
	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static String getResultTypeString(long voteinfo, Context ctx) {
		int resulttype = TeampelVoteWrapper.getVoteResultType(voteinfo, true);
		// Uses the same fallthrough as onCreate: any value other than 0 or 1 reads as detail, so
		// the label and the checked button always agree.
		return resulttype == 0 ? ctx.getString(R.string.vote_result_none) :
			1 == resulttype ? ctx.getString(R.string.vote_result_stat) : ctx.getString(R.string.vote_result_detail);
	}
}
