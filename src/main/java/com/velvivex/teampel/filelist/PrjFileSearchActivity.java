/*
 * Hosts the file search screen by running a PrjFileListView in search mode over the supplied
 * ListView. Each text change stores the text in the view and runs a native search with it. On
 * destroy, the search text is cleared on both sides around the view's own teardown.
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

/**
 * 搜尋檔案Activity
 * 
 */
public class PrjFileSearchActivity extends TeampelFakeSearchActivity {
	
	private PrjFileListView mFileListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getRealActivity();
		ListView listview = (ListView)getView();
		
		// Set background as white
		listview.setBackgroundColor(activity.getResources().getColor(R.color.white));

		// Null activity and parent view put the view in search mode, with no overwrite dialog and
		// no separator.
		mFileListView = new PrjFileListView(null, activity, null, listview, true);
		
		EditText searchView = getSearchBar().getSearchView();
		searchView.setHint(activity.getString(R.string.sessionlist_search_placeholder));
		
		searchView.addTextChangedListener(new SearchTextWatcher());
	}
	
	@Override
	public void onFakePreLogout() {
		// Calls only onPreLogout, so the view stays registered for events until onDestroy.
		mFileListView.onPreLogout();
	}
	
	@Override
	public void onDestroy() {
		mFileListView.setSearchText("");
		mFileListView.onDestroy();
		// Clears the native search after the view has unregistered, so the reset triggers no
		// refresh of that view.
		PrjFileListWrapper.execSearch("");
		super.onDestroy();
	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Both the view's text and the native search are updated on every keystroke, including
			// deletions down to an empty string.
			mFileListView.setSearchText(s.toString());
			PrjFileListWrapper.execSearch(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Do nothing
		}
		
	}

}
