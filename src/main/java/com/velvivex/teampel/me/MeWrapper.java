/*
 * Native entry points for editing the current user: editUser and editUserHeadIcon return a command
 * number, and the result arrives later at registered TeampelEditUserEventHandler instances as a
 * G_Result_ code.
 */
package com.velvivex.teampel.me;

/**
 * Wrapper class for the "me" module, contains its JNI native calls and
 * event handlers
 *
 */

public class MeWrapper {
    public static final int G_Result_Ok = 0;            //Successful
    public static final int G_Result_Err = 100;
    public static final int G_Result_Timeout = 101;
    public static final int G_Result_ADCheckPassword = 111;

    public static native int editUser( long sTArrVCardFFValueExist, String sValue);
    public static native int editUserHeadIcon(byte[] pic, int width, int height);
    public static native void registerEditUserEventHandler(TeampelEditUserEventHandler handler);
    public static native void unregisterEditUserEventHandler(TeampelEditUserEventHandler handler);
    public static final int VCARDFF_SIGNATURE				= 0x00000004;
    /**
     * 0x20000000 >> 18 is 0x800 and >> 17 is 0x1000.
     */
    public static final int GEGFF_PHONE						= 0x20000000 >> 18;
    public static final int GEGFF_MOBILE					= 0x20000000 >> 17;

    public interface TeampelEditUserEventHandler {
        void onEditUser(int result, int cmdType, int cmdNo);
    }
}
