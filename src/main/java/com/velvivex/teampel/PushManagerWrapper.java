/*
 * Holds the push device and message type codes and declares the native push register, unregister
 * and receive calls.
 */
package com.velvivex.teampel;

public class PushManagerWrapper {
	
	//PUSH_DEVTYPE
	public static final int PUSH_DEVTYPE_IOS = 0;
	public static final int PUSH_DEVTYPE_ANDROID = 1;
	
	//PUSHMSG_TYPE
	public static final int PUSHMSG_TYPE_PERSON = 0;
	public static final int PUSHMSG_TYPE_PROJECT = 1;
	public static final int PUSHMSG_TYPE_GROUP = 2;
	public static final int PUSHMSG_TYPE_BROADCAST = 3;
	public static final int PUSHMSG_TYPE_VOTE = 4;
	/**
	 * NotificationWrapper gives this type its own icon, text and notification slot.
	 */
	public static final int PUSHMSG_TYPE_AUDIOINVITE = 5;

	/**
	 * These are native methods, so their library must be loaded before the first call.
	 */
	public static native void onReg(int nDeviceType, int nPushType, String pUserID, String pServerID);
	public static native void onUnReg(int nDeviceType, int nPushType, String pUserID, String pServerID);
	public static native void onRecv(String pMessage);
}
