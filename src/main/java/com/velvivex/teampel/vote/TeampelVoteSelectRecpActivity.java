/*
 * Picks the recipients of a new vote, using the organization user selector with the given users.
 * Save writes the selected peer ids into the vote, sets the label to the resulting actor string,
 * and asks the creating activity to update its include-self state before closing. Save is enabled
 * only while at least one user is selected.
 */
package com.velvivex.teampel.vote;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class TeampelVoteSelectRecpActivity extends SelectOrgnizationUsersActivity
{
	private long mVoteInfo = 0;
	private TextView mRecpiLabel;
	private TeampelVoteNewActivity mNewActivity;

	public TeampelVoteSelectRecpActivity(long info, ArrayList<TeampelUser> users, TextView recpiLabel, TeampelVoteNewActivity activity)
	{
		super(users, false, null);

		mVoteInfo = info;
		mRecpiLabel = recpiLabel;
		mNewActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveClicked() 
	{
		TeampelVoteWrapper.saveVoteUsers(mVoteInfo, getSelectedPeerids());
		mRecpiLabel.setText(TeampelVoteSelectRecpActivity.getActorsString(mVoteInfo, getRealActivity()));

		// The creating activity may be null, in which case only the label is updated.
		if (mNewActivity != null) {
			mNewActivity.updateIncludeSelf();
		}
		finish();
	}

	@Override
	public void UpdateSelectedUser() 
	{
		super.UpdateSelectedUser();
		
		// For example, deselecting the last user leaves a count of 0, which disables Save.
		mBtnSave.setEnabled(getSelectedUserCount() > 0);
	}

	// ------------------- static method ---------------
	public static String getActorsString(long info, Context context)
	{
		String actor_str = TeampelVoteWrapper.getVoteUsersStr(info);
	
		// An empty string from the wrapper is replaced with the broadcast_null text, so the label
		// is never blank.
		if (actor_str.isEmpty()) {
			actor_str = context.getString(R.string.broadcast_null);
		}
		return actor_str;
	}
}
