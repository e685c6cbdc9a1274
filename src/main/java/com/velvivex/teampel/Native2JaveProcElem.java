/*
 * Pairs a method name with the handler called when native code asks for that name. The constructor
 * rejects null for either, so later lookups can compare names without a null check.
 */
package com.velvivex.teampel;

public class Native2JaveProcElem {
	
	/**
	 * Receives the method name and raw bytes from native code and returns raw bytes, or null when
	 * it has no result.
	 */
	public static interface INative2JaveProc {
		public byte[] onNative2JavaProc(String method, byte[] param);
	}
	
	private String mMethod;
	private INative2JaveProc mProc;
	
	/**
	 * Throws NullPointerException on a null argument; addNative2JavaProc catches this and reports
	 * failure.
	 */
	Native2JaveProcElem(String method, INative2JaveProc proc){
		if (method == null)
			throw new NullPointerException("The method is null");
		else
			mMethod = method;
		
		if (proc == null)
			throw new NullPointerException("The proc is null");
		else
			mProc = proc;
	}
	
	final String GetMethod() {
		return mMethod;
	}
	
	INative2JaveProc GetProc() {
		return mProc;
	}
}
