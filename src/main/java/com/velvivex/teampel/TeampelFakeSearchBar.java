/*
 * Title bar variant that inflates a search bar layout, keeps its search EditText for callers, and
 * hands the layout to setCustomView.
 */
package com.velvivex.teampel;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

public class TeampelFakeSearchBar extends TeampelFakeTitleBar
{
	private EditText mSearchView;
	
	public TeampelFakeSearchBar(Activity activty)
	{
		super(activty);
		
		View searchbar = activty.getLayoutInflater().inflate(R.layout.fakeactivity_searchbar, null);
		mSearchView = (EditText)searchbar.findViewById(R.id.search);
		setCustomView(searchbar);
	}
	
	public EditText getSearchView()
	{
		return mSearchView;
	}
}
