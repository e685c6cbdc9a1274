/*
 * Declares native entry points for the current user id and for user account data; each is
 * implemented in loaded native code.
 */
package com.velvivex.teampel;

public class GaaihoUserWrapper
{
	public static native int getCurrentUser();
	
	public static native int getGaaihoUserWithFull(int uid,String userfile, int filesize);
	
	public static native boolean setGaaihoUserAccount(int gid,String gaaihoaccount); 
}
