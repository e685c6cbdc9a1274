/*
 * Search screen for votes. It builds a TeampelVoteView (with flag true) on the base class's list
 * and hooks a watcher to the search bar. On each text change, the text is stored in the view, the
 * wrapper search is run and the list is reloaded. On destroy, both the view's text and the wrapper
 * search are reset to empty before the view is torn down.
 */
package com.velvivex.teampel.vote;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class TeampelVoteSearchActivity extends TeampelFakeSearchActivity
{
	private int mVoteType = 0;
	private TeampelVoteView mVoteView;

	public TeampelVoteSearchActivity(int vote_type)
	{
		mVoteType = vote_type;
		// The layout must be set in the constructor, before the base onCreate uses it.
		mSearchID = R.layout.votecard_search;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Activity activity = getRealActivity();
		ListView listview = (ListView)getView();

		mVoteView = new TeampelVoteView(activity, listview, true);
		mVoteView.setVoteType(mVoteType);

		EditText search_view = getSearchBar().getSearchView();
		search_view.setHint(activity.getString(R.string.vote_search_placeholder));
		search_view.addTextChangedListener(new SearchTextWatcher());
	}
	
	@Override
	public void onFakePreLogout()
	{
		mVoteView.onFakePreLogout();
	}

	@Override
	public void onDestroy()
	{
		// Clearing the search before super.onDestroy stops the filter from carrying over to other
		// vote lists.
		mVoteView.setSearchText("");
		mVoteView.onDestroy();
		TeampelVoteWrapper.execSearch("");

		super.onDestroy();
	}

	private class SearchTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)	{}
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// The order matters: the view text and the wrapper search are set first, so
			// UpdateFileList reads the filtered results.
			mVoteView.setSearchText(s.toString());
			TeampelVoteWrapper.execSearch(s.toString());
			mVoteView.UpdateFileList();
		}
	}
}
