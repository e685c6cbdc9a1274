/*
 * Title bar that inflates its layout once in the constructor and caches the title text view and
 * the left and right button containers. The overrides return these cached views so the base class
 * can place the title and bar items in them.
 */
package com.velvivex.teampel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeTitleBar;

public class TeampelFakeTitleBar extends ZFakeTitleBar
{
	private View mView;

	private TextView mTitleView;

	private LinearLayout mLeftBtnsContainer;
	private LinearLayout mRightBtnsContainer;

	/**
	 * The lookups assume the layout defines these ids; findViewById returns null for a missing id,
	 * leaving that field null.
	 */
	public TeampelFakeTitleBar(Activity activty)
	{
		mView = activty.getLayoutInflater().inflate(R.layout.fakeactivity_titlebar, null);
		
		mTitleView = (TextView)mView.findViewById(R.id.title);
		
		mLeftBtnsContainer = (LinearLayout)mView.findViewById(R.id.leftbar);
		mRightBtnsContainer = (LinearLayout)mView.findViewById(R.id.rightbar);
	}
	
	@Override
	public View getTitleBarView()
	{
		return mView;
	}

	@Override
	protected TextView getTitleView()
	{
		return mTitleView;
	}

	@Override
	protected ViewGroup getLeftItemContainer()
	{
		return mLeftBtnsContainer;
	}

	@Override
	protected ViewGroup getRightItemContainer()
	{
		return mRightBtnsContainer;
	}
}
