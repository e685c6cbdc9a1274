/*
 * Abstract base that holds a native pointer, freed by native destroy().
 */
package com.velvivex.teampel.jnihelper;

public abstract class JniCppCallback {
	
	private long mCppPointer;

	public native void destroy();
}
