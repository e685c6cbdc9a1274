/*
 * Native test bridge that passes values between Java and native code. Two calls return strings
 * from native code; testParaToCpp fills a JniParameter with one int and one string key and hands
 * it to native code, and staticStringFromJava returns the parameter object produced by
 * getCppReturnValues.
 */
package com.velvivex.teampel;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.HashMap;
import java.util.Map;

public class Hello {
	public native String getStringFromCpp();

    public static native String  getStaticStringFromCpp();
    
    static JniParameter staticStringFromJava()
    {
    	HashMap<String, Object> jmap = new HashMap<String, Object>();
    	jmap.put("KeyInt", 1);
    	jmap.put("KeyString", "A String");
    	
    	// The returned object comes entirely from native code; the map built above is not passed
    	// in.
    	JniParameter para = getCppReturnValues();
    	
    	return para;
    }
    
    public static native int getCppValues(Map jmap);
    public static native JniParameter getCppReturnValues();
    public static native void testParaJaveToCpp(JniParameter para);
    
    public static void testParaToCpp()
    {
    	JniParameter para = new JniParameter();
    	para.setIntValue("KeyInt", 1234);
    	para.setStringValue("KeyString", "A String");
    	
    	testParaJaveToCpp(para);
    }
}
