/*
 * Search screen for group local files. It builds a GroupLocalFilesView in search mode on the fake
 * activity's own ListView, and every edit of the search box stores the text in the view and runs a
 * native search with it. On destroy it clears the text, tears down the view, then sends an empty
 * search.
 */
package com.velvivex.teampel.filelist;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class GrpFileSearchActivity extends TeampelFakeSearchActivity
{
	private GroupLocalFilesView mFileListView;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Activity realActivity = getRealActivity();

		ListView listView = (ListView)getView();
		listView.setBackgroundColor(realActivity.getResources().getColor(R.color.white));
		
		// rootView is null because the list view is supplied directly.
		mFileListView = new GroupLocalFilesView(realActivity, null, listView, true);
		
		EditText searchView = getSearchBar().getSearchView();
		searchView.setHint(realActivity.getString(R.string.sessionlist_search_placeholder));
		searchView.addTextChangedListener(new SearchTextWatcher());
	}
	
    @Override
	public void onFakePreLogout()
	{
    	mFileListView.onFakePreLogout();
	}
	
    @Override
	public void onDestroy()
	{
		mFileListView.setSearchText("");
		mFileListView.onDestroy();
		// Runs after the view has unregistered, so this final empty search produces no repaint
		// here.
		GroupLocalFilesWrapper.execSearch("");
		super.onDestroy();
	}
	    
    private class SearchTextWatcher implements TextWatcher
    {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Every keystroke sends the whole current text as a new native search; results come
			// back as change events flagged as search.
			mFileListView.setSearchText(s.toString());
			GroupLocalFilesWrapper.execSearch(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
    }
}
