/*
 * Search screen that uses a search bar as its title bar, adds a back button and opens the keyboard
 * on the search field as soon as it is created.
 */
package com.velvivex.teampel;

import android.os.Bundle;

public class TeampelFakeSearchActivity extends TeampelFakeActivity
{
	protected int mSearchID = R.layout.search;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(mSearchID);
		
		enableTitleBar();
		
		showBackButton();
		
		showSoftInput(getSearchBar().getSearchView());
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Returns null until enableTitleBar has run, which is why onCreate calls it only after that.
	 */
	public TeampelFakeSearchBar getSearchBar()
	{
		return (TeampelFakeSearchBar) mTitleBar;
	}
	
	@Override
	protected void enableTitleBar()
	{
		if(mTitleBar == null)
		{
			setTitleBar(new TeampelFakeSearchBar(getRealActivity()));
			
			if(mBtnBack != null)
				mTitleBar.addLeftBarItem(mBtnBack);
		}
	}

}
