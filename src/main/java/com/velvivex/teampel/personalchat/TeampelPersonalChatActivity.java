/*
 * A one-to-one chat screen built on the shared chat activity, bound to a native session handle. On
 * creation it hides the input box when the current user is an admin in the session. It then
 * attaches a file handler to the chat frame for the session's peer, and adds a title-bar button
 * that opens that peer's VCard. File sending is gated by a user-authority check, and the actual
 * sending is delegated to the file handler, which is released in onDestroy.
 */
package com.velvivex.teampel.personalchat;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.filelist.PChatFileHandler;
import com.velvivex.teampel.mobilemessage.TeampelChatActivity;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.vcard.VCardMainActivity;

public class TeampelPersonalChatActivity extends TeampelChatActivity {

	/**
	 * Created with the activity but only usable after Initilize in onCreate, and released in
	 * onDestroy.
	 */
	private PChatFileHandler mChatFile = new PChatFileHandler();
	
	public TeampelPersonalChatActivity(long sessionNativeInterface) {
		super(sessionNativeInterface);
	}

	private View mBtnInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(SessionListWrapper.isAdminInSession(mSessionNativeInterface)) {
			getChatInputBoxParent().setVisibility(View.GONE);
		}
		// Needs the chat frame from super.onCreate, so it must follow that call.
		mChatFile.Initilize(this, getChatFrame(), SessionListWrapper.getSessionPeerID(mSessionNativeInterface));
		
		
		mBtnInfo = getLayoutInflater().inflate(R.layout.personal_info_button, null);
		mBtnInfo.setOnClickListener(new OnOneClickListener() {
	        @Override
	        public void onOneClick(View v) {
	            onPersonalInfoClicked();
	        }
	    });
		
		getTitleBar().addRightBarItem(mBtnInfo);
	}
	
	@Override
	public void onDestroy() {
		// Released before super.onDestroy, so that the base teardown runs after the handler has
		// let go of the chat frame.
		mChatFile.Uninitilize();
		super.onDestroy();
	}
	
	@Override
	public boolean preSendFile() {
		// 8: authority to send files in a personal chat
		boolean auth = TUserWrapper.checkUserAuthority(8);
		if(!auth) {
			// Returning false after the toast tells the caller not to continue with sending the
			// file.
			Toast.makeText(this.getRealActivity(), R.string.pchat_sendfile_noperm, Toast.LENGTH_LONG).show();
		}
		return auth;
	}
	
	@Override
	public void sendFile(Uri uri) {
		mChatFile.sendFile(uri);
	}
	
	@Override
	public void sendPoll() {
		mChatFile.sendPoll();
	}
	
	/**
	 * Looks up the peer again on each click rather than caching it.
	 */
	protected void onPersonalInfoClicked() {
		long peerID = SessionListWrapper.getSessionPeerID(mSessionNativeInterface);
		TeampelUser user = TUserWrapper.userFromPeerID(peerID);
		startFakeActivity(new VCardMainActivity(user));
	}
}
