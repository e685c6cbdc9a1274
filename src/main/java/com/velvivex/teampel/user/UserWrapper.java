/*
 * Turns peer ids into GaaihoUser objects and checks for the current user through native lookups,
 * where an id of 0 means no user. The GUserAuth_ constants are distinct single-bit flags.
 */
package com.velvivex.teampel.user;

public class UserWrapper {
	public static final int GUserAuth_CreateProject		= 0x00000001;
	public static final int GUserAuth_CreateGroup		= 0x00000002;
	public static final int GUserAuth_SendBroadcast		= 0x00000004;
	public static final int GUserAuth_SendFile			= 0x00000008;
	public static final int GUserAuth_CreateVote		= 0x00000010;
	public static final int GUserAuth_ShareScreen		= 0x00000020;
	public static final int GUserAuth_ViewData			= 0x00001000;
	
	public static GaaihoUser userFromPeerID(long peerid) {
		return new GaaihoUser(createFromPeerID(peerid));
	}
	
	public static GaaihoUser userFromPeerIDNoCreate(long peerid) {
		int userid = createFromPeerIDNoCreate(peerid);
		return (userid == 0) ? null : new GaaihoUser(userid);
	}
	
	public static GaaihoUser getCurrentUser() {
		int userid = curUser();
		return (userid == 0) ? null : new GaaihoUser(userid);
	}

	/**
	 * True only for a nonzero id that equals curUser, so an unknown peer never matches even when
	 * curUser also returns 0.
	 */
	public static boolean isCurUser(long peerid) {
		int userid = createFromPeerIDNoCreate(peerid);
		return userid != 0 && userid == curUser();
	}
	
	public static native int createFromPeerID(long id);
	public static native int createFromPeerIDNoCreate(long id);
	public static native int curUser();
	public static native void queryUserInformation(int peerid);
}
