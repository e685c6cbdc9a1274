/*
 * Search screen for broadcasts of one type. It wraps the search layout's list in a
 * TeampelBroadcastListView. On every text change it hands the query to both the list view and the
 * native search, then asks the list to refresh. Closing the screen clears the search text in both
 * places, so the query does not outlast the screen.
 */
package com.velvivex.teampel.broadcast;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class TeampelBroadcastSearchActivity extends TeampelFakeSearchActivity
{
    private int mBroadcastType = 0;
    public TeampelBroadcastSearchActivity(int type)
    {
        super();
        mBroadcastType = type;
        // Reuses the votecard_search layout for this screen.
        mSearchID = R.layout.votecard_search;
    }
    
    private TeampelBroadcastListView mBroadcastView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Activity activity = getRealActivity();
        
        ListView listview = (ListView)getView();
        mBroadcastView = new TeampelBroadcastListView(activity, null, listview, 0, true, mBroadcastType);
        
        EditText searchView = getSearchBar().getSearchView();
        searchView.setHint(activity.getString(R.string.broadcast_search_placeholder));
        searchView.addTextChangedListener(new SearchTextWatcher());
    }

    @Override
    public void onFakePreLogout()
    {
        mBroadcastView.onFakePreLogout();
    }
    
    @Override
    public void onDestroy()
    {
        mBroadcastView.setSearchText("");
        mBroadcastView.onDestroy();
        
        TeampelBroadcastWrapper.execSearch("");
        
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
            // The query reaches the list view and the native search before UpdateFileList, so the
            // refresh works on the new query.
            mBroadcastView.setSearchText(s.toString());
            TeampelBroadcastWrapper.execSearch(s.toString());
            
            mBroadcastView.UpdateFileList();
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    }
}
