/*
 * A search screen over group members. It works on a filtered copy from obtainFilter, so typing
 * never changes the parent screen's list. Each text change re-filters the copy and refreshes the
 * adapter. Clicks go through the listener passed in, matching the parent screen's behaviour.
 */
package com.velvivex.teampel.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class GroupMemberSearchActivity extends TeampelFakeSearchActivity {

	private ListView mSearchList;
	private GroupMemberListAdapter mAdapter;
	private GroupMemberListData  mData;
	private GroupMemberActivity.IGroupMemberClickListener  mListener;
	
	public GroupMemberSearchActivity(GroupMemberListData data, GroupMemberActivity.IGroupMemberClickListener listener) {
		// The copy starts empty, so no rows show until text is typed.
		mData = data.obtainFilter();
		mListener= listener;
	}
	
    private void refreshList() {
    		mAdapter.notifyDataSetChanged();
    	}

	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mAdapter = new GroupMemberListAdapter(this, mData,mListener);
        mSearchList = (ListView) getView();
        mSearchList.setAdapter(mAdapter);
        mSearchList.setOnItemClickListener(mAdapter.new GroupMemberListOnItemClick());
        
        EditText searchView = getSearchBar().getSearchView();
		searchView.setHint(getRealActivity().getString(R.string.people_search_placeholder));
		searchView.addTextChangedListener(new SearchTextWatcher());
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
	private class SearchTextWatcher implements TextWatcher {

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) {
			// Runs on every text change and rescans all original members. Deleting all the text
			// empties the list again.
			mData.filterText(s.toString());
			refreshList();
		}

		public void afterTextChanged(Editable s) {    		
		}
	}
}
