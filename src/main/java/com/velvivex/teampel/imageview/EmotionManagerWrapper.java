package com.velvivex.teampel.imageview;

/**
 * The core's emoticon set. An emoticon is named by its icon; in text it is written as its
 * shortcut after the prefix character.
 */
public class EmotionManagerWrapper {
	public static native char getPrifix();
	/**
	 * The icon whose shortcut starts the text (prefix included), or null when none does.
	 */
	public static native String matchIcon(String text);
	public static native String getShortcutWithPrefix(String icon);
	public static native String getDefaultEmotionPath(String icon);
	public static native int getCount();
	public static native String getIconByIndex(int index);
	/**
	 * A new reference to the icon's image, to be released by the caller; 0 when there is none.
	 */
	public static native long getGUIImageByIndex(int index);
}
