/*
 * Turns peer ids into TeampelUser objects and answers current-user questions through native id
 * lookups. A native id of 0 means no user, except in userFromPeerID, which wraps the returned id
 * without checking it.
 */
package com.velvivex.teampel.user;

public class TUserWrapper {
	
	public static TeampelUser userFromPeerID(long peerid) {
		return new TeampelUser(createFromPeerID(peerid));
	}
	
	public static TeampelUser userFromPeerIDNoCreate(long peerid) {
		int userid = createFromPeerIDNoCreate(peerid);
		return (userid == 0) ? null : new TeampelUser(userid);
	}
	
	public static TeampelUser getCurrentUser() {
		int userid = curUser();
		return (userid == 0) ? null : new TeampelUser(userid);
	}

	public static boolean isCurUser(long peerid) {
		int userid = createFromPeerIDNoCreate(peerid);
		return userid != 0 && userid == curUser();
	}

	/**
	 * Requires every bit of authority to be set. A user holding 0x1 who asks for 0x3 gets false,
	 * and with no current user the answer is false.
	 */
	public static boolean checkUserAuthority(int authority) {
		TeampelUser curUser = getCurrentUser();
		return curUser != null && (curUser.getUserAuthority() & authority) == authority;
	}
	
	public static native int createFromPeerID(long id);
	public static native int createFromPeerIDNoCreate(long id);
	public static native int curUser();
	public static native void queryUserInformation(int peerid);
}
