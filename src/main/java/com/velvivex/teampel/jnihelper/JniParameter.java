/*
 * A string-keyed map of boxed values with typed setters and getters. A missing key reads as 0 for
 * numbers, an empty string for strings and null for arrays. Reading a key that holds another type
 * throws ClassCastException. Keys are shared across all types, so a later set of any type replaces
 * the earlier value.
 */
package com.velvivex.teampel.jnihelper;

import java.lang.reflect.Array;
import java.util.HashMap;

public class JniParameter {
	private HashMap<String, Object> data = new HashMap<String, Object>();
	
	public static Object create(){
		return new JniParameter();
	}
	
	public void setIntValue( String key, int value ){
		data.put(key, Integer.valueOf(value));
	}
	
	public int getIntValue( String key ){
		Object obj= data.get(key);
		// Unboxing cast: a value stored with setLongValue and read here throws ClassCastException
		// instead of being narrowed.
		return obj==null? 0: (Integer)obj;
	}
	
	public void setLongValue( String key, long value ){
		data.put(key, Long.valueOf(value));
	}
	
	public long getLongValue( String key ){
		Object obj= data.get(key);
		return obj==null? 0: (Long)obj;
	}
	
	public void setStringValue( String key, String value ){
		data.put(key, value);
	}
	
	public String getStringValue( String key ){
		Object obj= data.get(key);
		// A missing string reads as an empty string, so callers cannot tell it from a stored empty
		// value.
		return obj==null? "": (String)obj;
	}
	
	public void setArrayValue( String key, Array value ){
		data.put(key, value);
	}
	
	public Object[] getArrayValue( String key ){
		Object obj= data.get(key);
		// The cast to Object[] fails for primitive arrays, so int[], long[] and byte[] values must
		// be read with their own getters.
		return obj==null? null: (Object[])obj;
	}
	
	public void setIntArrayValue( String key, int[] value ){
		data.put(key, value);
	}
	
	public int[] getIntArrayValue( String key ){
		Object obj= data.get(key);
		return obj==null? null: (int[])obj;
	}
	
	public void setLongArrayValue( String key, long[] value ){
		data.put(key, value);
	}
	
	public long[] getLongArrayValue( String key ){
		Object obj= data.get(key);
		return obj==null? null: (long[])obj;
	}
	
	public void setBytesValue( String key, byte[] value ){
		data.put(key, value);
	}
	
	public byte[] getBytesValue( String key ){
		Object obj= data.get(key);
		return obj==null? null: (byte[])obj;
	}
	
	public static void fun(){}
}
