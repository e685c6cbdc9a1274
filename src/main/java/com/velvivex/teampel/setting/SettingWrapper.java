/*
 * Exposes the app's user settings as static JNI methods, so reads and writes go to native code.
 * The Java class holds no copy of any setting except sMessageNewNotify. The default reminder is
 * read as two ints and written together through SetDefaultTaskReminder.
 */
package com.velvivex.teampel.setting;

public class SettingWrapper
{
	/**
	 * Font-size codes that SettingFakeActivity matches against the value from GetMessageFontSize.
	 */
	public static final int ChatFontSize_Small = 0;
	public static final int ChatFontSize_Normal = 1;
	public static final int ChatFontSize_Big = 2;
	public static final int ChatFontSize_Super = 3;
	/**
	 * Java-side cache, written by NewMessageFakeActivity after the notification toggle reads the
	 * stored value back.
	 */
	public static boolean sMessageNewNotify = false;
	
	public static native boolean GetMessageNewNotify();
	public static native void SetMessageNewNotify(boolean enable);
	public static native boolean GetMessagePlaySound();
	public static native void SetMessagePlaySound(boolean enable);
	public static native boolean GetMessageShake();
	public static native void SetMessageShake(boolean enable);
	public static native boolean GetMessageFontSizeBySystem();
	public static native void SetMessageFontSizeBySystem(boolean bUseSystem);
	public static native int  GetMessageFontSize();
	public static native void SetMessageFontSize(int size);
	public static native boolean GetHidePrjEvent();
	public static native void SetHidePrjEvent(boolean enable);
	public static native String GetLocalDocumentsEntry();
	public static native int GetDefaultReminder();
	public static native int GetDefaultReminderEx();
	public static native void SetDefaultTaskReminder(int reminder, int reminderEx);
	public static native int GetDefaultReminderByMail();
	public static native void SetDefaultReminderByMail(int value);
}
