/*
 * A search screen that filters a fixed set of user ids as the user types. The constructor builds a
 * TeamUserListData for the ids. onCreate binds it to the ListView through a ContactAdapter and
 * attaches a text watcher to the search field. Each text change refilters the data in place and
 * tells the adapter to redraw. A row tap offers the item to PeopleBridge's listener first and
 * falls back to the default user screen.
 */
package com.velvivex.teampel.people;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class SearchActivity extends TeampelFakeSearchActivity
{
	private PeopleBridge.TeamUserListData mData;
	private ListView	mSearchList;
	
	public SearchActivity(final int[] allusers)
	{
		// The data is built here, before onCreate, so it is ready when the adapter is attached.
		mData = PeopleBridge.sObjBridge.new TeamUserListData(allusers);
	}
	
	private void refreshList()
	{
		// Depends on onCreate having set mSearchList and its adapter.
		BaseAdapter adapter = (BaseAdapter)mSearchList.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	private class SearchTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) 
		{
			// Runs on every edit; the list is cleared and refilled in place, so
			// notifyDataSetChanged is enough for the adapter to see the new rows.
			mData.filterText(s.toString());
			refreshList();
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mSearchList	= (ListView) this.getView();
		
		final ContactAdapter adapter = new ContactAdapter(this.getRealActivity(), mData);
		
		mSearchList.setAdapter(adapter);
		
		mSearchList.setOnItemClickListener(new SearchListItemClickListener());
		
		final EditText searchView = this.getSearchBar().getSearchView();
		searchView.setHint(this.getRealActivity().getString(R.string.people_search_placeholder));
		searchView.addTextChangedListener(new SearchTextWatcher());
	}

	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	}
	
	public class SearchListItemClickListener extends OnOneItemClickListenter
	{

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// The click position is used directly as an index into mUserItems, so the list rows
			// must follow that list's order.
			final PeopleBridge.TeamListUserItem item = mData.mUserItems.get(position);
			// The shared listener gets the first chance; the default screen opens only if no
			// listener is set or it returns false.
			if (null == PeopleBridge.sObjBridge.mListener || !PeopleBridge.sObjBridge.mListener.onUserSelected(item))
			{
				PeopleCell.onClickItem(item, view, SearchActivity.this.getRealActivity());
			}
		}
		
	}
}
