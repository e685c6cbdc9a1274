/*
 * Loads the native libraries and links Java with native code in both directions. mainEntray
 * initializes once: it picks a data folder, holds a Wi-Fi multicast lock, creates the main-thread
 * handler and then calls InitializeNative. Native code reaches Java through Native2JavaProc, which
 * looks up handlers by method name in a list guarded by one lock, and through PostMessage and the
 * timer calls, which all go through the shared handler. Those calls log an error and do nothing
 * until mainEntray has created the handler.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import android.os.Looper;
import android.os.Message;

import com.velvivex.teampel.jnihelper.JniHelper;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class JavaNativeWrapper {

    // Prevent multiple access to sNative2JavaProcList list.
    private static final Object sNative2JavaProcListLock = new Object();

    // list of java proc for native
    private static LinkedList<Native2JaveProcElem> sNative2JavaProcList = new LinkedList<Native2JaveProcElem>();
    
	private static TeampelHandler sHandler;
	
	private static long mToastTime = 0;

	private static WifiManager.MulticastLock sMulticastLock;

	public static native boolean InitializeNative(String pkgName, String dataPath, String securityKey);
	public static native boolean UnInitializeNative();
	public static native byte[] Java2NativeProc(String proc, byte[] param);
	public static native void NativeMessageProc(int message, int para1, int para2);
	public static native void NativeInterfaceAddRef(long pInterface);
	public static native void NativeInterfaceRelease(long pInterface);
	public static native String NativeFormatFileSize(long size);
	public static native String NativeFormatTime(long utcTime, String format);

	static {
        try
        {
            System.loadLibrary("stlport");
        }
        catch (UnsatisfiedLinkError e)
        {
            System.loadLibrary("stlport_shared");
        }

        // Loaded in this order within one try, so a failure logs the trace and skips every library
        // listed after the failing one.
        try
        {
        	System.loadLibrary("nspr");
        	System.loadLibrary("zcom");
        	System.loadLibrary("expats");
        	System.loadLibrary("protobuf");
	    	System.loadLibrary("ZPeerEx2");
        	System.loadLibrary("gimage");
        	System.loadLibrary("iconv");
	    	System.loadLibrary("zbi");
	    	System.loadLibrary("zrtf");
	    	System.loadLibrary("gaaihocommonlib");
	    	System.loadLibrary("gaaiholog");
	    	System.loadLibrary("teampelmain");
        }
        catch (UnsatisfiedLinkError ule)
        {
            ule.printStackTrace();
        }
    }
	
 	public static boolean mInitialized = false;
 	
 	public static boolean isInitialized()
 	{
 		return mInitialized;
 	}
	
	public static void mainEntray(Context context)
	{
        // Guards against repeated calls, so the folder choice, the lock and native initialization
        // happen only once per process.
        if (!mInitialized)
        {
        	
        	JniHelper.init(context);
        	
			String pkgName = context.getApplicationContext().getPackageName(); 
			String dataPath = context.getApplicationContext().getApplicationInfo().dataDir;
	        // prefer the package folder on external storage when it is usable
	        File dataFolder = context.getApplicationContext().getExternalFilesDir(null);
	        // The external folder is used only when it is writable and exists or can be made;
	        // otherwise the internal data directory stays.
	        if (dataFolder != null && dataFolder.canWrite())
	        {
	            if(dataFolder.exists() || dataFolder.mkdirs())
	            {
	            	dataPath = dataFolder.getAbsolutePath();
	            }
	        }
	        
            WifiManager wifi =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Holding this lock lets the Wi-Fi interface receive multicast packets.
            sMulticastLock = wifi.createMulticastLock("Teampel");
            sMulticastLock.acquire();
            
        	String securityKey = getSecurityKey();

   			// Set before the handler is created and before native initialization, so a reentrant
   			// call during InitializeNative returns at once.
   			mInitialized = true;
            Initialize();

            Utility.OutputDebug("mainEntray=" + pkgName + " datapath=" + dataPath);
   			InitializeNative(pkgName, dataPath, securityKey);
        }
	}
	
	private static void Initialize()
	{
		if (sHandler == null)
			sHandler = new TeampelHandler(Looper.getMainLooper());
	}
	
	public static TeampelHandler getHandler()
	{
		return sHandler;
	}
	
	@SuppressWarnings("deprecation")
	private static String getSecurityKey()
	{
		String securityKey;

		// security key is the device serial number
		securityKey = Build.SERIAL;
		
		return securityKey;
	}
	
	// add proc to list
    public static boolean addNative2JavaProc(String method, Native2JaveProcElem.INative2JaveProc proc)
    {
    	Native2JaveProcElem elem;
		// The element constructor throws on a null method or proc; that case returns false and
		// nothing is added.
		try {
			elem = new Native2JaveProcElem(method, proc);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	
    	synchronized (sNative2JavaProcListLock) {
    		// Duplicates are allowed, so one method name can have several handlers.
    		return sNative2JavaProcList.add(elem);
    	}
    }
    
    // remove proc from list
    public static boolean removeNative2JavaProc(String method)
    {
    	if (method != null) {
    		synchronized (sNative2JavaProcListLock) {
    			for (Iterator<Native2JaveProcElem> it = sNative2JavaProcList.iterator(); it.hasNext();) {
    				// Only the first element with this name is removed, so a name added twice
    				// needs two calls.
    				if (it.next().GetMethod().equals(method)) {
    					it.remove();
    					return true;
    				}
    			}
    		}
    	}
    	
    	return false;
    }
    
    // remove all procs
    public static void removeAllNative2JavaProc()
    {
    	synchronized (sNative2JavaProcListLock) {
    		sNative2JavaProcList.clear();
    	}
    }
    
    public static LinkedList<Native2JaveProcElem> GetNative2JavaProcListCopy()
    {
    	synchronized (sNative2JavaProcListLock) {
    		// A snapshot taken under the lock, so callers can walk it while others add or remove
    		// handlers.
    		return new LinkedList<Native2JaveProcElem>(sNative2JavaProcList);
    	}
    }
    
    public static byte[] Native2JavaProc(String method, byte[] param)
    {
    	byte[] result = null;
    	if (method == null) {
    		Utility.OutputDebug("JavaNativeWrapper.Native2JavaProc, method is null");
    	}
    	else {
        	boolean bFound = false;
    		// Handlers run on the snapshot without holding the lock, so a handler may add or
    		// remove procs without deadlock.
    		LinkedList<Native2JaveProcElem> procListCopy = GetNative2JavaProcListCopy();
    		for (Iterator<Native2JaveProcElem> it = procListCopy.iterator(); it.hasNext();) {
        		Native2JaveProcElem elem = it.next();
				// Every handler with the name is called; the last non-null result wins, so if the
				// first returns A and the second returns null the result is A.
				if (elem.GetMethod().equals(method)) {
					bFound = true;
					byte[] res = elem.GetProc().onNative2JavaProc(method, param);
					if (res != null)
						result = res;
				}
    		}
    		
    		if (!bFound)
    			Utility.OutputDebug("JavaNativeWrapper.Native2JavaProc, " + method + " method is NOT found");
    	}
    	
    	return result;
    }

	public static void PostMessage(int message, int para1, int para2)
	{
		if (sHandler == null) {
			Utility.OutputError("PostMessage, handler is null");
		}
		else {
			// what, arg1 and arg2 carry the native message and its two values to the handler on
			// the main looper.
			Message msg = sHandler.obtainMessage(message, para1, para2);

			msg.sendToTarget();
		}
	}
	
	public static void QuitApp()
	{
	}
	
	public static int GetSDKVersion()
	{
		String sdk = Build.VERSION.SDK;
		Utility.OutputDebug("SDK Version: " + sdk);
		// The SDK string is parsed as an int, for example "19" gives 19.
		int nSDK = Integer.parseInt(sdk);
		return nSDK;
	}
	// Timer with id & elapse
	public static void StartTimer(long id, long elapse,int earlybegin,int earlyinterval)
	{
		if (sHandler == null) {
			Utility.OutputError("StartTimer, handler is null");
		}
		else {
			Utility.OutputDebug("Timer Run Start");
			sHandler.startTimer(id,elapse,earlybegin,earlyinterval);
		}
	}
	
	public static void KillTimer(long id)
	{
		if (sHandler == null) {
			Utility.OutputError("KillTimer, handler is null");
		}
		else {
			Utility.OutputDebug("Timer Run Close");
			sHandler.KillTimer(id);
		}
	}
	
	public static void UpgradeNotify(final long app)
	{
		Utility.OutputDebug("Receive upgrade notification from application:"+app);
		if (MainActivity.mInstance  != null) {
			long now = System.currentTimeMillis();
			// The time is refreshed at most every 10000 ms: with a last time of 0, a call at 4000
			// changes nothing and a call at 12000 stores 12000.
			if (now - mToastTime >= 10000) {
				mToastTime = now;
			}
		}
	}
}
