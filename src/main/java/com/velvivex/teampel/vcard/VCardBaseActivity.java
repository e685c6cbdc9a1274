/*
 * Base screen for a user's card: it sets up the card layout and title, and rebuilds its list
 * whenever user data for that user changes. It registers a change listener keyed by the user id in
 * onCreate and removes and destroys it in onDestroy. Subclasses supply the list contents through
 * refreshList.
 */
package com.velvivex.teampel.vcard;

import android.os.Bundle;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;

public abstract class VCardBaseActivity extends TeampelFakeActivity
{
	/**
	 * Every notification for the user, whatever its event code, triggers a full list refresh.
	 */
	public class VCardUserEvent extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify
	{
		@Override
		public void onUserDataNotify(long event, int userid) {
			Utility.OutputDebug("VCardUserEvent.onUserDataNotify event: " + event + ", userid: " + userid);
			refreshList();
		}
	}
	
	private TeampelUser mUser;
	private VCardUserEvent mEvent;
	public TeampelUser getUser(){
		return mUser;
	}

	public VCardBaseActivity(TeampelUser user) {
		super();
		
		mUser = user;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content view must be set before getList is used, since getList finds the list inside
		// this view.
		super.setContentView(R.layout.peoplecard);
        super.enableTitleBar();
        super.setTitle(getUser().getShowName());
        super.showBackButton();
        
        mEvent = new VCardUserEvent();
        TeampelUserList.registerUserDataChangeNotify(mUser.getUserId(), mEvent);
	}

	@Override
	public void onDestroy()
	{
		// Unregisters with the same user id used in onCreate, then destroys the callback object.
		// onCreate must have run, or mEvent is null here.
		TeampelUserList.unregisterUserDataChangeNotify(mUser.getUserId(), mEvent);
		mEvent.destroy();
		
		super.onDestroy();
	}

	public abstract void refreshList();
	
	public ListView getList(){
		return (ListView)getView().findViewById(R.id.list);
	}
}
