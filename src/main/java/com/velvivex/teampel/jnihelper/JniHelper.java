/*
 * Hands the first Context passed to init to native code; sInited makes later calls do nothing, and
 * the AssetManager argument is always null.
 */
package com.velvivex.teampel.jnihelper;

import android.content.Context;
import android.content.res.AssetManager;

public class JniHelper {
	private static boolean sInited = false;
	
	public static void init( Context context ) {
		if( !sInited ){
			nativeSetContext(context, null);
			sInited = true;
		}
	}
	
	private static native void nativeSetContext(Context context, AssetManager assetManager);
}
