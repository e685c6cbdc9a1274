/*
 * Forwards one file identified by a unique key. forward opens a session chooser over the current
 * top page. onSelectSession rejects the user's own personal chat; otherwise it passes the type,
 * numeric id and key to the IForwardFileEventHandler, closes the pages above the remembered page,
 * and opens TeampelFileListActivity after a successful project-chat forward. The chosen session is
 * stored just before the handler runs and cleared right after the pages close, so onSessionRemoved
 * and onUserSessionListChanged react only within that window.
 */
package com.velvivex.teampel.filelist;

import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.ChooseSessionFakeActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.user.TUserWrapper;

/**
 * 转发时需要调用的代码
 */
public class FileListForwarder implements ChooseSessionFakeActivity.ChooseSessionListener {
	
	private ZFakeActivity the_activity;
	private ZRealActivity mRealActivity;
	
	private String mUniKey = null;
	
	private FileListEvents.IForwardFileEventHandler mForwardHandler = null;

	private String mForwardSessionType;
	private String mForwardSessionID;
	
	public FileListForwarder(String unikey, FileListEvents.IForwardFileEventHandler handler) {
		mUniKey = unikey;
		mForwardHandler = handler;
	}

	/**
	 * 转发
	 * @param realActivity
	 * @param hidePersonal 是否隐藏个人会话
	 * @param hideGroup 是否隐藏群组会话
	 * @param hideProject 是否隐藏工程会话
	 */
	public void forward(ZRealActivity realActivity, boolean hidePersonal, boolean hideGroup, boolean hideProject) {
		// The page that was on top before the chooser opened; onSelectSession closes everything
		// above it, including the chooser.
		the_activity = realActivity.getTopFakeActivity();;
		mRealActivity = realActivity;

		ChooseSessionFakeActivity ca = new ChooseSessionFakeActivity();
		ca.setListener(this);
		// Personal sessions are also hidden whenever checkUserAuthority(8) returns false, whatever
		// hidePersonal says.
		ca.SetHidePersonalSession(hidePersonal || !TUserWrapper.checkUserAuthority(8));
		ca.SetHideGroupSession(hideGroup);
		ca.SetHideProjectSession(hideProject);
		
		realActivity.startFakeActivity(ca);
	}

	/**
	 * 清空数据
	 */	
	public void clear() {
		mForwardSessionType = null;
		mForwardSessionID = null;
	}
	
	public void onSelectSession(String type, String id, String title) {
		
		// The id is parsed as an int and widened to long, so a non-numeric id throws
		// NumberFormatException.
		long iOwnerID = Integer.parseInt(id);
		boolean forward_ok = false;
		if (type.equals("session.personalchat") && TUserWrapper.isCurUser(iOwnerID))
		{
			Toast.makeText(mRealActivity, R.string.chat_messagebox_err_forward_to_myself, Toast.LENGTH_LONG).show();
		}
		else
		{
			mForwardSessionType = type;
			mForwardSessionID   = id;
			
			if (null != mForwardHandler )
				forward_ok = mForwardHandler.onForwardFile(type, iOwnerID, mUniKey);
			
			mRealActivity.finishFakeActivitiesAbove(the_activity, true); // 结束文件selector
			
			clear();
			
			// forward_ok is true only when a handler was set and returned true.
			if( forward_ok == true && type.equals("session.projectchat") )
				mRealActivity.startFakeActivity(new TeampelFileListActivity());
		}
	}

	public void onSessionRemoved(String type, String id) {
		// Both type and id must match the stored session; after the clear in onSelectSession,
		// nothing matches.
		if( null != mForwardSessionType && mForwardSessionType.equals(type)
				&& null != mForwardSessionID && mForwardSessionID.equals(id)){
			if( mForwardSessionType.equals("session.personalchat") ) {
				Toast.makeText(mRealActivity, R.string.chat_messagebox_forward_people_removed, Toast.LENGTH_LONG).show();
			}
			
			// 清空现场
			mForwardSessionType = null;
			mForwardSessionID = null;
		}
	}

	public void onUserSessionListChanged() {

		if( null != mForwardSessionType && mForwardSessionType.equals("session.personalchat") ) {
			// The stored peer id is mapped to a user id; if that user is not in the team, the
			// session is treated as removed, which shows a toast and clears the stored session.
			int peerID = Integer.parseInt(mForwardSessionID);
			int userID = TUserWrapper.createFromPeerIDNoCreate(peerID);
			if( !PeopleWrapper.isUserInTeam(userID) ) {
				onSessionRemoved(mForwardSessionType, mForwardSessionID);
			}
		}

	}

}
