/*
 * Lets the user choose single or multi select for a vote with two radio buttons. Each click writes
 * the choice through TeampelVoteWrapper and sets the caller's label from getTypeString. Type 1 is
 * single select and 0 is multi select, and onCreate checks the button for the stored type.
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

public class TeampelVoteNewTypeActivity extends TeampelFakeActivity {
	
	private long mVoteInfo 		 = 0;
	private TextView mDetailLabel = null;
	
	public TeampelVoteNewTypeActivity(long voteinfo, TextView label) {
		mDetailLabel = label;
		mVoteInfo 	 = voteinfo;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.votenew_type);
		
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.vote_type);
		
		RadioButton btnSingle =  (RadioButton)findViewById(R.id.votenew_single);
		btnSingle.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				// The label is read back through getTypeString, so it follows the type that is
				// stored rather than the button that was tapped.
				TeampelVoteWrapper.setVoteType(mVoteInfo, 1);
				mDetailLabel.setText(getTypeString(mVoteInfo, v.getContext()));
			}
		});
		
		RadioButton btnMulti  =  (RadioButton)findViewById(R.id.votenew_multi);
		btnMulti.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				TeampelVoteWrapper.setVoteType(mVoteInfo, 0);
				mDetailLabel.setText(getTypeString(mVoteInfo, v.getContext()));
			}
		});
		
		// Only 1 counts as single select; 0 or any other stored value checks multi, and
		// getTypeString maps them the same way.
		if (1 == TeampelVoteWrapper.getVoteType(mVoteInfo))
			btnSingle.setChecked(true);
		else 
			btnMulti.setChecked(true);
	}
		
	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static String getTypeString(long voteinfo, Context ctx) {
		return 1 == TeampelVoteWrapper.getVoteType(voteinfo)?			// 1 is single select 
			ctx.getString(R.string.vote_singleselect) : ctx.getString(R.string.vote_multiselect);
	}

}
