/*
 * Search screen over one message box. The constructor hands the box to a MobileMessageSearchItems
 * list. onCreate takes a native reference and wires the list to this activity, and onDestroy
 * undoes both in reverse order. Picking a result opens a MobileMessageBoxActivity aimed at that
 * message and carrying this screen's title.
 */
package com.velvivex.teampel.mobilemessage;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class MobileMessageSearchActivity extends TeampelFakeSearchActivity
{
	protected MobileMessageWrapper.MobileMessageBox mMessageBox;
	protected MobileMessageSearchItems mSearchItems;

	public MobileMessageSearchActivity(MobileMessageWrapper.MobileMessageBox messageBox)
	{
		mMessageBox = messageBox;
		mSearchItems = new MobileMessageSearchItems(messageBox);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMessageBox.addRef();
		mSearchItems.onSearchActivityCreate(this);
		getSearchBar().getSearchView().setHint(R.string.chat_search_placeholder);
	}
	@Override
	public void onDestroy()
	{
		mSearchItems.onSearchActivityDestroy(this);
		// The list detaches its search delegate before the box reference is given back.
		mMessageBox.release();
		super.onDestroy();
	}
	public void goToMessage(MobileMessageWrapper.MobileMessage message)
	{
		MobileMessageBoxActivity activity = createMessageBoxActivity();
		activity.setGoToMessage(message);
		startFakeActivity(activity);
	}
	protected MobileMessageBoxActivity createMessageBoxActivity()
	{
		MobileMessageBoxActivity activity = new MobileMessageBoxActivity(mMessageBox);
		// A positive title resource id takes precedence over a title string; with neither, the new
		// activity keeps its own default title.
		if (getTitleId() > 0)
		{
			activity.setTitleId(getTitleId());
		}
		else if (getTitle() != null)
		{
			activity.setTitle(getTitle());
		}
		return activity;
	}

}
