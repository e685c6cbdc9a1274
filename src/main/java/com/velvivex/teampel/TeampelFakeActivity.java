/*
 * Base screen for the app's fake activities, which are hosted inside a real activity. It provides
 * a title bar with optional back, search, save and custom buttons, keyboard helpers and a logout
 * hook. onCreate registers a pre-logout handler that forwards to onFakePreLogout, and onDestroy
 * unregisters it, so subclasses only override that hook. The search, save and custom show methods
 * attach their button only if enableTitleBar has already run, while a back button built earlier is
 * attached later by enableTitleBar. When this screen is on top, finish and onPause hide the
 * keyboard.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.login.LoginWrapper;

public class TeampelFakeActivity extends ZFakeActivity
{
	/**
	 * Right-side title bar buttons; each is created by its show method and attached only when a
	 * title bar already exists at that moment.
	 */
	protected View mBtnSearch;
	protected View mBtnSave;
	protected Button mBtnCustom;
	
	protected View mBtnBack;
	
	/**
	 * Created with the instance so the same object can be registered in onCreate and removed again
	 * in onDestroy.
	 */
	protected FakeLogoutHandler mLogoutHandler = new FakeLogoutHandler();
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LoginWrapper.registerPreLogoutHandler(mLogoutHandler);
	}
	
	/**
	 * Creates the title bar at most once; a back button built earlier by showBackButton is
	 * attached here, so either call order ends with it on the left.
	 */
	protected void enableTitleBar()
	{
		if(mTitleBar == null)
		{
			setTitleBar(new TeampelFakeTitleBar(getRealActivity()));
			
			if(mBtnBack != null)
				mTitleBar.addLeftBarItem(mBtnBack);
		}
	}

	public void showBackButton()
	{
		mBtnBack = getLayoutInflater().inflate(R.layout.back_button, null);
		mBtnBack.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View v) {
				onBackClicked();
			}
		});
		
		if(mTitleBar != null)
		{
			mTitleBar.addLeftBarItem(mBtnBack);
		}
	}
	
	public void setBackButton(View btnBack) {
		mBtnBack = btnBack;
	}
	
	public View getBackButton() {
		return mBtnBack;
	}

	/**
	 * Ignores clicks that arrive after destruction; preOnBackPressed returning true consumes the
	 * press and skips onBackPressed.
	 */
	protected void onBackClicked(){
		if(isDestroyed() == false)
		{
			if(preOnBackPressed() == false)
				onBackPressed();
		}
	}

	protected void showSearchButton()
	{
		mBtnSearch = getLayoutInflater().inflate(R.layout.search_button, null);
		mBtnSearch.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View v) {
				onSearchClicked();
			}
		});
		
		if(mTitleBar != null)
		{
			mTitleBar.addRightBarItem(mBtnSearch);
		}
	}

	protected void onSearchClicked(){
	}

	protected void showSaveButton()
	{
		mBtnSave = getLayoutInflater().inflate(R.layout.save_button, null);
		mBtnSave.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View v) {
				onSaveClicked();
			}
		});
		
		if(mTitleBar != null)
		{
			mTitleBar.addRightBarItem(mBtnSave);
		}
	}

	protected void onSaveClicked()
	{
	}

	protected void showCustomButton(int titleid)
	{
		mBtnCustom = (Button)getLayoutInflater().inflate(R.layout.ok_button, null);
		mBtnCustom.setText(titleid);
		mBtnCustom.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View v)
			{
				onCustomClicked();
			}
		});
		
		if(mTitleBar != null)
		{
			mTitleBar.addRightBarItem(mBtnCustom);
		}
	}
	
	protected void showCustomButton(String title)
	{
		mBtnCustom = (Button)getLayoutInflater().inflate(R.layout.ok_button, null);
		mBtnCustom.setText(title);
		mBtnCustom.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View v)
			{
				onCustomClicked();
			}
		});
		
		if(mTitleBar != null)
		{
			mTitleBar.addRightBarItem(mBtnCustom);
		}
	}
	
	protected void onCustomClicked()
	{
	}
	
	public void onLogout()
	{
	}
	
	/**
	 * Shows the keyboard only when the input method manager reports this view as the active
	 * target.
	 */
	public void showSoftInput(View view)
	{
		Utility.OutputDebug("showSoftInput: " + view.toString());

		ZRealActivity activty = getRealActivity();
		InputMethodManager mgr = (InputMethodManager)activty.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(mgr != null && mgr.isActive(view))
			mgr.showSoftInput(view, 0);
	}
	
	/**
	 * A null view asks whether any view holds the input method; with no manager the answer is
	 * false.
	 */
	public boolean isInputActive(View view)
	{
		ZRealActivity activty = getRealActivity();
		InputMethodManager mgr = (InputMethodManager)activty.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (mgr != null)
		{
			if (view == null)
				return mgr.isActive();
			else
				return mgr.isActive(view);
		}
		else
			return false;
	}

	public void hideSoftInput()
	{
		Utility.OutputDebug("hideSoftInput");

		ZRealActivity activty = getRealActivity();
		InputMethodManager mgr = (InputMethodManager)activty.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Hides only while some view holds the input method, using the window token of the real
		// activity's decor view rather than a view of this screen.
		if(mgr != null && mgr.isActive())
			mgr.hideSoftInputFromWindow(getRealActivity().getWindow().getDecorView().getWindowToken(), 0);
	}
	
	public void finish()
	{
		// Checked so that finishing a screen beneath the visible one does not close a keyboard the
		// visible one is using.
		if(isTopFakeActivity())
			hideSoftInput();

		super.finish();
	}
	
	public void onPause()
	{
		if(isTopFakeActivity())
			hideSoftInput();

		super.onPause();
	}
	
	public void onDestroy()
	{
		// Unregistered before the base teardown so no logout notice reaches a destroyed screen.
		LoginWrapper.unRegisterPreLogoutHandler(mLogoutHandler);

		super.onDestroy();
		
		Utility.showCurMemory(this.toString(), getRealActivity());
	}
	
	public void onFakePreLogout(){
	}
	
	protected void finalize() throws Throwable
	{
		Utility.OutputDebug("fakeactivity finalize = " + this);
		super.finalize();
	}
	
	private class FakeLogoutHandler implements LoginWrapper.onPreLogoutObserver {
		@Override
		public void onPreLogout() {
			onFakePreLogout();
		}
	}

}
