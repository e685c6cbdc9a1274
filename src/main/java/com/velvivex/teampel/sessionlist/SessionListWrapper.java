package com.velvivex.teampel.sessionlist;

import com.velvivex.teampel.Utility;

import java.util.ArrayList;

/**
 * Static bridge to the native session list. A session (personal, group or project chat, poll,
 * broadcast) is a native pointer; its type is a name such as "session.personalchat" and its id is
 * text, the peer id of a personal chat or the number of a group or project. 0 stands for no
 * session.
 */
public class SessionListWrapper
{
	public static interface ISessionListObserver
	{
		public void onSessionListChanged();
	}
	
	private static final ArrayList<ISessionListObserver> sObservers = new ArrayList<ISessionListObserver>();
	
	/**
	 * The native side is told when the first observer comes and when the last one leaves, so each
	 * add must be paired with one remove.
	 */
	public static void addSessionListObserver(ISessionListObserver observer)
	{
		if (sObservers.isEmpty())
		{
			registerSessionListObserver();
			Utility.OutputDebug("SessionListWrapper.registerSessionListObserver");
		}
		
		sObservers.add(observer);
	}
	
	public static void removeSessionListObserver(ISessionListObserver observer)
	{
		sObservers.remove(observer);
		
		if (sObservers.isEmpty())
		{
			unregisterSessionListObserver();
			Utility.OutputDebug("SessionListWrapper.unregisterSessionListObserver");
		}
	}
	
	/**
	 * Called by the core when sessions were added, removed, reordered or changed.
	 */
	public static void onSessionListChanged()
	{
		Utility.OutputDebug("SessionListWrapper.onSessionListChanged");
		
		// Over a copy, so an observer may remove itself during the callback.
		ArrayList<ISessionListObserver> tmp = new ArrayList<ISessionListObserver>(sObservers);
		for (ISessionListObserver observer : tmp)
		{
			observer.onSessionListChanged();
		}
	}
	
	private static native void registerSessionListObserver();
	private static native void unregisterSessionListObserver();
	
	/**
	 * The flag picks one of the core's lists; getSessionByIndex must be given the same flag for
	 * its indices to match.
	 */
	public static native int getSessionCount(boolean flag);
	public static native long getSessionByIndex(boolean flag, int index);
	
	public static native String getSessionType(long session);
	public static native String getSessionID(long session);
	public static native String getSessionTitle(long session);
	/**
	 * An image file, a built-in icon name ("message_project", "message_group", ...) or null or
	 * empty for the default.
	 */
	public static native String getSessionIcon(long session);
	/**
	 * The peer of a personal chat.
	 */
	public static native int getSessionPeerID(long session);
	public static native boolean isAdminInSession(long session);
	public static native long getMessageBox(long session);
	
	/**
	 * The last message: its text and its time, in the unit of the message times.
	 */
	public static native String getSessionLastMessage(long session);
	public static native long getSessionTime(long session);
	public static native int getSessionUnreadCount(long session);
	/**
	 * Whether an unread message of the session mentions the current user.
	 */
	public static native boolean isSessionAtMe(long session);
	
	public static native String getLastDraft(long session);
	public static native void setLastDraft(long session, String draft, boolean needSave2DB);
	
	public static native long getActiveSession();
	public static native long getSessionByID(String sessionType, String sessionID);
	/**
	 * Opens the session, creating it when needed; the core then activates it and the platform
	 * bridge shows its screen.
	 */
	public static native long openSessionByID(String sessionType, String sessionID);
	public static native void deactivateSessionByPtr(long session);
	/**
	 * Takes the session off the list.
	 */
	public static native void removeSession(long session);
	
	/**
	 * The sessions that match the key; the array goes back through releaseListLoadedByKey.
	 */
	public static native long[] loadListByKey(String key);
	public static native void releaseListLoadedByKey(long[] sessions);
	
	public static native boolean isNetConnectFailed();
}
