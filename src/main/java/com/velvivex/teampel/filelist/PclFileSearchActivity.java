/*
 * Hosts a search-mode PChatLocalFilesView in the list view provided by the search activity base
 * class, and runs a native search on every edit of the search bar. Shutdown clears the search
 * text, destroys the view and then issues an empty search.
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

// ///////////////////////////////////////////////////////////////////////////
// PclFileSearchActivity fake
//
public class PclFileSearchActivity extends TeampelFakeSearchActivity
{
    private PChatLocalFilesView mFileListView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity owner = getRealActivity();

        ListView listView = (ListView) getView();
        listView.setBackgroundColor(owner.getResources().getColor(R.color.white));
        // No layout view is passed because the list view is supplied directly; true puts the view
        // in search mode.
        mFileListView = new PChatLocalFilesView(owner, null, listView, true);

        EditText searchEdit = getSearchBar().getSearchView();
        searchEdit.setHint(owner.getString(R.string.sessionlist_search_placeholder));
        searchEdit.addTextChangedListener(new SearchTextWatcher());
    }

    // Listener
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke runs a new native search with the full current text, not just the
            // changed characters.
            mFileListView.setSearchText(s.toString());
            PChatLocalFilesWrapper.execSearch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    // life cycle
    public void onFakePreLogout() {
        mFileListView.onFakePreLogout();
    }

    @Override
    public void onDestroy() {
        mFileListView.setSearchText("");
        mFileListView.onDestroy();
        // Runs after the view has unregistered, so the cleared search reaches native code without
        // this view listening.
        PChatLocalFilesWrapper.execSearch("");
        super.onDestroy();
    }
}
