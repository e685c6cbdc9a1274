/*
 * Wraps a native SIP session handle held in a long. Each constructed wrapper adds one native
 * reference and the static ReleaseSession drops one, so every new SipSession needs one matching
 * release. Each public instance method except GetRemoteUser forwards the handle to a native method
 * of the same name with an n prefix. GetRemoteUser instead turns the peer ID from GetTeampelUser
 * into a TeampelUser and caches it.
 */
package com.velvivex.teampel.sipphone;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class SipSession 
{
    /** The native sip SipSession Pointer*/
    public  long mNativeSession = 0;
    
    /**
     * Filled on the first GetRemoteUser call and reused after that; a null lookup result is tried
     * again on the next call.
     */
    private TeampelUser mRemoteUser = null;
    
    /**
     * Each wrapper takes its own native reference here, so two wrappers on one handle need two
     * releases.
     */
    public SipSession(long nativeSession)
    {
    	mNativeSession = nativeSession;
    	
    	AddRef();
    }
    
    /**
     * Static and keyed on the session's handle. It leaves mNativeSession unchanged.
     */
    public static  void ReleaseSession(SipSession session)
    {    	
    	JavaNativeWrapper.NativeInterfaceRelease(session.mNativeSession);
    }
    
    private void AddRef()
    {
    	JavaNativeWrapper.NativeInterfaceAddRef(mNativeSession);
    }
    
    private void Release()
    {
    	JavaNativeWrapper.NativeInterfaceRelease(mNativeSession);
    }
    
    public int GetSessionID()
    {
    	return nGetSessionID(mNativeSession);
    }
    
    /**
     * Calls nClose, which is a separate call from the NativeInterfaceRelease that ReleaseSession
     * makes.
     */
    public void Close()
    {
    	nClose(mNativeSession);
    }
    
    /**
     * Returns a peer ID as a long, which GetRemoteUser passes to TUserWrapper.userFromPeerID.
     */
    public long GetTeampelUser()
    {
    	return nGetTeampelUser(mNativeSession);
    }
    
    public String GetIPName()
    {
    	return nGetIPName(mNativeSession);
    }
    
    public int GetSessionType()
    {
    	return nGetSessionType(mNativeSession);
    }
    
    public int GetSessionState()
    {
    	return nGetSessionState(mNativeSession);
    }
    
    public int GetErrorValue()
    {
    	return nGetErrorValue(mNativeSession);
    }
    
    public int GetRunningTime()
    {
    	return nGetRunningTime(mNativeSession);
    }
    
    public void Accept()
    {
    	nAccept(mNativeSession);
    }
    
    public void Reject()
    {
    	nReject(mNativeSession);
    }
    
    public void Pause()
    {
    	nPause(mNativeSession);
    }
    
    public void Resume()
    {
    	nResume(mNativeSession);
    }
    
    /**
     * The reason code goes to nCancel unchanged; the invite view passes 0.
     */
    public void Cancel(int reason)
    {
    	nCancel(mNativeSession , reason);
    }
    
    public boolean IsSpeakerMute()
    {
    	return nIsSpeakerMute(mNativeSession);
    }
    
    public void SetSpeakerMute(boolean mute)
    {
    	nSetSpeakerMute(mNativeSession , mute);
    }
    
    public boolean IsMicMute()
    {
    	return nIsMicMute(mNativeSession);
    }
    
    public void SetMicMute(boolean mute)
    {
    	nSetMicMute(mNativeSession , mute);
    }
    
    public String GetSessionName()
    {
    	return nGetSessionName(mNativeSession);
    }
    
    public String GetRunningTimeStr()
    {
    	return nGetRunningTimeStr(mNativeSession);
    }
    
    public TeampelUser GetRemoteUser()
    {
    	if(mRemoteUser == null)
    	{
    		mRemoteUser = TUserWrapper.userFromPeerID(GetTeampelUser());
    	}
    	
    	return mRemoteUser;
    }
    
    /**
     * These JNI entry points are static and take the handle as their first argument, so they read
     * no Java fields, and the wrapper methods above supply nothing but the handle.
     */
    public native static int nGetSessionID(long nativeSession);
    
    public native static void nClose(long nativeSession);
    
    public native static long nGetTeampelUser(long nativeSession);
    
    public native static String nGetIPName(long nativeSession);
    
    public native static int nGetSessionType(long nativeSession);
    
    public native static int nGetSessionState(long nativeSession);
    
    public native static int nGetErrorValue(long nativeSession);
    
    public native static int nGetRunningTime(long nativeSession);
    
    public native static void nAccept(long nativeSession);
    
    public native static void nReject(long nativeSession);
    
    public native static void nPause(long nativeSession);
    
    public native static void nResume(long nativeSession);
    
    public native static void nCancel(long nativeSession,int reason);
    
    public native static boolean nIsSpeakerMute(long nativeSession);
    
    public native static void nSetSpeakerMute(long nativeSession , boolean mute);
    
    public native static boolean nIsMicMute(long nativeSession);
    
    public native static void nSetMicMute(long nativeSession , boolean mute);
    
    public native static String nGetSessionName(long nativeSession);
    
    public native static String nGetRunningTimeStr(long nativeSession);

}
