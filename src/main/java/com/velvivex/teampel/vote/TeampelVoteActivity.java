/*
 * Shows one list of votes, chosen by the type passed to the constructor (1 drafts, 2 ended,
 * anything else the main list), inside a fake activity with a title bar. onCreate builds the list
 * view, records the type in the shared TeampelVoteWrapper state and starts the matching query, and
 * onDestroy resets that shared type and tears the view down. The add and search buttons each open
 * another fake activity.
 */
package com.velvivex.teampel.vote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.user.TUserWrapper;

public class TeampelVoteActivity extends TeampelFakeActivity
{
	private TeampelVoteView mVoteView;
	private int mVoteType = 0;

	public TeampelVoteActivity(int type)
	{
		mVoteType = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.votecards);

		enableTitleBar();
		showBackButton();
		View btnNew = getLayoutInflater().inflate(R.layout.addmenu_btn, null);
		btnNew.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				// 16: authority flag for creating a vote
				if (!TUserWrapper.checkUserAuthority(16))
				{
					Toast.makeText(v.getContext(),
							R.string.vote_cannot_createvote, Toast.LENGTH_LONG)
							.show();
					return;
				}
				else
				{
					// Creates a new vote handle titled with the localized default subject and
					// opens the editor on it, passing true through to TeampelVoteNewActivity.
					long info = TeampelVoteWrapper.createVoteInfo(
							v.getContext()
									.getResources()
									.getString(
											R.string.vote_newpoll_subject),
							null);

					startFakeActivity(new TeampelVoteNewActivity(info, true));
				}
			}
		});
		if (mTitleBar != null)
			mTitleBar.addRightBarItem(btnNew);
		showSearchButton();

		switch (mVoteType)
		{
		case 1:
			setTitleId(R.string.vote_title_draft);
			break;
		case 2:
			setTitleId(R.string.vote_title_ended);
			break;
		default:
			setTitleId(R.string.vote_title);
		}
		Activity activity = getRealActivity();
		mVoteView = new TeampelVoteView(activity,
				(ListView) getView().findViewById(R.id.votecards_view), false);
		mVoteView.setVoteType(mVoteType);
		TeampelVoteWrapper.setCurrVoteType(mVoteType);

		// Type 0 queries process results and type 2 fetches ended votes remotely; drafts (type 1)
		// start no query here.
		if (mVoteType == 0)
			TeampelVoteWrapper.queryProcessResult();
		else if (mVoteType == 2)
			TeampelVoteWrapper.queryRemoteEndedVotes();
	}

	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}

	@Override
	protected void onSearchClicked()
	{
		startFakeActivity(new TeampelVoteSearchActivity(mVoteType));
	}

	@Override
	public void onDestroy()
	{
		// The shared current type is reset rather than restored: a type-0 list leaves -1 behind,
		// and any other type leaves 0.
		if (mVoteType == 0)
			TeampelVoteWrapper.setCurrVoteType(-1);
		else
			TeampelVoteWrapper.setCurrVoteType(0);

		mVoteView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onFakePreLogout()
	{
		mVoteView.onFakePreLogout();
	}
}
