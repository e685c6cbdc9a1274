/*
 * Static entry points for opening a personal chat with a user and for searching that user's
 * message history. chatToEx first checks whether the requested chat is already the active session.
 * If it is, the fake activities stacked above it are finished, and if not the chat is opened
 * through the native chatTo. searchHistory opens a search screen over the native message box for
 * the buddy, titled with the buddy's display name.
 */
package com.velvivex.teampel.personalchat;

import android.os.Bundle;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.mobilemessage.MobileMessageSearchActivity;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class TeampelPersonalChatBridge {
	static class SearchActivity extends MobileMessageSearchActivity {
		private TeampelUser mBuddy;
		
		public SearchActivity(int buddy) {
			// The native call returns a handle that is wrapped into the message box searched by
			// the base class.
			super(new MobileMessageWrapper.MobileMessageBox(getSearchMessageBox(buddy)));
			mBuddy = new TeampelUser(buddy);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
       
			setTitle(mBuddy.getShowName());
		}
	};
	
	public static native void chatTo(int user);

	public native static long getSearchMessageBox(int buddy);
	
	public static void chatToEx(int user) {
		long activeSession = SessionListWrapper.getActiveSession();
		
		// A handle of 0 means there is no active session, so the native open path is taken.
		if(0 != activeSession) {
			TeampelUser peer = new TeampelUser(user);
			// Personal chat sessions are looked up by the peer id as a string, under the
			// "session.personalchat" type.
			final String sessionID = String.valueOf(peer.getPeerId());
			long session = SessionListWrapper.getSessionByID("session.personalchat", sessionID);
			// The session must exist and also be the active one, otherwise the chat is opened
			// normally through chatTo.
			if(0 != session && session == activeSession) {
				ZFakeActivity fakeact = MainActivity.mInstance.getFakeActivityByClass(session);
				MainActivity.mInstance.finishFakeActivitiesAbove(fakeact, true);
				return;
			}
		}
		
		chatTo(user);
	}
	

	
	public static void searchHistory(int buddy, final ZRealActivity realact) {
		SearchActivity act = new SearchActivity(buddy);
		realact.startFakeActivity(act);
	}
}
