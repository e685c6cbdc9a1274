/*
 * Search screen for unread members. It filters a private copy of the unread list as text is typed
 * and shows the matches with ProjectMemberListAdapter, with no click listener supplied. The copy
 * starts with nothing visible, so results appear only after text is entered.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class ProjectUnreadMemberSearchActivity extends TeampelFakeSearchActivity {
	
	private ProjectUnreadMemberListData mData;

	private ProjectMemberListAdapter mAdapter;

	private ListView mSearchList;

	public ProjectUnreadMemberSearchActivity(ProjectUnreadMemberListData data) {
		// obtainFilter returns a separate list object, so typing here leaves the list on the
		// unread screen untouched.
		mData = data.obtainFilter();
	}
	
	private void refreshList(){
		mAdapter.notifyDataSetChanged();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new ProjectMemberListAdapter(this, mData,null);		
		
		mSearchList = (ListView)getView();
		mSearchList.setAdapter(mAdapter);
		mSearchList.setOnItemClickListener(mAdapter.new ProjectMemberListOnItemClick());
		
		EditText searchView = getSearchBar().getSearchView();
		searchView.setHint(getRealActivity().getString(R.string.people_search_placeholder));
		searchView.addTextChangedListener(new SearchTextWatcher());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * Rebuilds the matches from the full unread set on every change, then redraws.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mData.filterText(s.toString());
			refreshList();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
