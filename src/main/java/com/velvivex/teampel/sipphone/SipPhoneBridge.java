/*
 * Java side of the SIP engine, whose work is done by native methods. It defines the constants for
 * start types, session states, error codes and user states. Each callback interface has a
 * register/unregister pair: register returns a long handle that the caller must keep and later
 * pass to unregister. Several static helpers turn native queries into yes/no answers. Others route
 * an outgoing call to the root online screen and take or release audio focus.
 */
package com.velvivex.teampel.sipphone;

import android.content.Context;
import android.media.AudioManager;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.online.OnlineFakeActivity;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class SipPhoneBridge
{

    // 开启电话
    // 初始化资源
    public static final int SST_Unknown = 0;
    // 主动拨打
    public static final int SST_Selfstart=1;
    // 被动呼入
    public static final int SST_Callin = 2;


    /**
     * Session states, numbered 0 to 7 in the order the comments describe a call's life.
     */
    public static final int SSS_None =0;
    // 等待登录结果
    public static final int SSS_WaitLogin=1;
    // 或者是等待对方接听或者拨打出电话
    public static final int SSS_WaitInvite=2;
    // 或者是等待自己接听 或者是 挂电话
    public static final int SSS_WaitAnswer=3;
    // 接听之后，打算还原之前通话中的操作界面
    public static final int SSS_AfterAnswer=4;
    // 通话过程中
    public static final int SSS_Running=5;
    // 暂停，需要等待用户点击还原
    public static final int SSS_Pause=6;
    // 当前session已经关闭，
    public static final int SSS_Close=7;

    /// 登陆成功
    public static final int ERR_SIP_OK = 0; 
    /// 失败
    public static final int ERR_SIP_FAIL = 1; 
    /// 用户名不存在
    public static final int ERR_SIP_USERNOTEXIST = 2; 
    /// 密码非法
    public static final int ERR_SIP_INVALID_PASSWORD = 3; 
    /// 没有扩展插件
    public static final int ERR_SIP_NOPLUGIN = 4; 
    /// SIP栈已经存在
    public static final int ERR_SIP_EXISTED = 5; 
    /// 找不到输出设备
    public static final int ERR_SIP_NOAUDIODEVICE = 6; 
    /// 找不到服务器
    public static final int ERR_SIP_NoResponse = 7; 
    /// 被禁止，需要重新输入密码
    public static final int ERR_SIP_Forbidden = 8; 
    /// 重复返回401,403 或者407			
    public static final int ERR_SIP_Declined = 9; 
    /// 无发现 or 用户不存在
    public static final int ERR_SIP_NotFound = 10; 
    /// 等待应答时间超时(180)
    public static final int ERR_SIP_NotAnswered = 11; 
    /// 线路忙(486)
    public static final int ERR_SIP_Busy = 12; 
    /// 不支持的类错误
    public static final int ERR_SIP_UnsupportedContent = 13; 
    /// IO Error
    public static final int ERR_SIP_IOError = 14; 
    /// 需要转发(600)
    public static final int ERR_SIP_DoNotDisturb = 15; 
    /// 未授权 
    public static final int ERR_SIP_Unauthorized = 16; 
    /// 不为空(306)			
    public static final int ERR_SIP_NotAcceptable = 17; 
    /// 不匹配(481)
    public static final int ERR_SIP_NoMatch = 18; 
    /// 永远挂出
    public static final int ERR_SIP_MovedPermanently = 19; 
    /// 已经不存在，不知道指向哪里
    public static final int ERR_SIP_Gone = 20; 
    /// 暂时关机
    public static final int ERR_SIP_TemporarilyUnavailable = 21; 
    /// 地址不完整
    public static final int ERR_SIP_AddressIncomplete = 22; 
    /// 未实现
    public static final int ERR_SIP_NotImplemented = 23;
    /// 网关错误
    public static final int ERR_SIP_BadGateway = 24; 
    /// 服务器超时(408)
    public static final int ERR_SIP_ServerTimeout = 25; 
    /// 未知错误
    public static final int ERR_SIP_Unknown = 27;

    // 用户状态
    public static final int SUS_NoInfo=0;
    // 未登陆
    public static final int SUS_Offline=1;
    // 登陆中
    public static final int SUS_Logining=2;
    // 在线
    public static final int SUS_Online=3;
    // 暂离
    public static final int SUS_Away=4;


    /**
     * Receivers must be registered with RegisterLoginEvent; the returned handle is what
     * UnRegisterLoginEvent takes.
     */
    public interface SipLoginEvent {

	    public void OnLoginResult(int errorcode, boolean keepAlive);
        public void OnSipTryLogin();
        public void OnSipLoginInvite(long userID);
    }

    /** 
     * 原生函数
     * @param callback 登陆事件回调类
     * @return long 句柄（需要保存）
     */
    public static native long RegisterLoginEvent(SipLoginEvent callback);
    /**
     * 原生函数
     * @param handler RegisterLoginEvent輸出的句柄
     */
    public static native void UnRegisterLoginEvent(long handler);

    /**
     * Returns one of the SUS_ values, which the three helpers below test.
     */
    public static native int GetSipState();



    /**
     * @return true 已经登陆
     */
    public static boolean HasLogin() {
        int state = GetSipState();
        // Online (3) and Away (4) count as logged in; Logining (2) does not.
        return state== SUS_Online || state== SUS_Away;
    }

    /**
     * @return 登陆中
     */
    public static boolean IsLogining() {
        return GetSipState()== SUS_Logining ;
    }

    /**
     * @return 离线状态
     */
    public static boolean IsOffline() {
        // Only SUS_Offline matches. For SUS_NoInfo (0), HasLogin, IsLogining and IsOffline all
        // return false.
        int state = GetSipState();
        return state==SUS_Offline;
    }


    public static native boolean HasSipConfiguration ();

    // 当前用户（本人）配置了Sip账号信息
    // 且服务器配置了Sip服务信息时返回true
    public static boolean SelfSupportSipPhone () {
        return UserSupportSipPhone (TUserWrapper.getCurrentUser());
    }

    public static boolean UserSupportSipPhone (TeampelUser user) {
        String sipInfo = user.getSipAccount();
        // An empty account short-circuits the check, so the native configuration query runs only
        // for users who have an account.
        return !sipInfo.isEmpty() && HasSipConfiguration();
    }

    /** 
     * 原生函数，用户中断（或者退出登陆）
     */
    public static native void Logout ();
    /**
     * 原生函数，登陆
     * @param password 密码
     * @return true有效，达到触发Login的条件
     */
    public static native boolean Login (String password);

    /**
     * 原生函数，获取密码
     * @return 密码
     */
    public static native String GetPassword ();

    public static native void ForceClosePhones();
    
    /**
     * Fired on login and logout state changes; register and unregister work as a handle pair, like
     * the login event.
     */
    public interface SipStateChangeEvent {
    	/** sip的状态变化，登陆，登出回调
    	 * 
    	 */
    	public void OnSipStateChange ();
    }
    public static native long RegisterStateChangeEvent(SipStateChangeEvent event);
    public static native void UnRegisterStateChangeEvent(long xlong);

    /**
     * SipLoginActivity uses this to refresh or close itself when the SIP information changes.
     */
    public interface SipInfoChangeEvent {
        /** sip信息变化回调
         *
         */
        public void OnSipInfoChange ();
    }
    public static native long RegisterSipInfoChangeEvent(SipInfoChangeEvent event);
    public static native void UnRegisterSipInfoChangeEvent(long xlong);


    /**
     * Callbacks for one session at each stage of a call, identified by the native session handle.
     */
    public interface SipSessionEvent {
        /** sip的session被邀请
         *
         */
        public boolean OnInvite (long session);
        public boolean OnRunning (long session);
        public boolean OnRunningTimer (long session);
        public boolean OnPause (long session);
        public boolean OnResume (long session);
        public boolean OnAccept (long session);
        public boolean OnReject (long session);
        public boolean OnClose (long session);
        public boolean OnInviteComplete (long session);
    }
    public static native long RegisterSipSessionEvent(SipSessionEvent event);

    public static native void UnRegisterSipSessionEvent(long xlong);


    /**
     * Native queries used to check whether a user already has a session and how many sessions
     * exist.
     */
    public static native boolean IsUserInSession (int userid);
    public static native int GetSessionCount ();



    public static void CallTo(ZFakeActivity act, TeampelUser target) {
        // Looks past the given screen to its real activity's root screen; the call is placed only
        // when that root is an OnlineFakeActivity, and otherwise nothing happens.
        ZFakeActivity rootactivity = act.getRealActivity().getRootFakeActivity();
        if (rootactivity!=null && rootactivity instanceof OnlineFakeActivity) {
            OnlineFakeActivity online = (OnlineFakeActivity) rootactivity;
            online.CallTo(target);
        }
    }

    public static native long StartPhone(int startType);


    /**
     * With bMute true it requests transient focus on the music stream, which asks other players to
     * pause briefly; with bMute false it abandons focus. It returns true only when the system
     * answers AUDIOFOCUS_REQUEST_GRANTED, and false for a null context.
     */
    public static boolean muteAudioFocus(Context context, boolean bMute)
    {
        if (context == null) {
            Utility.OutputError("ANDROID_LAB", "context is null.");
            return false;
        }
        boolean bool = false;

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (bMute) {
            int result =
                    am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                bool = true;
            } else
            {
                bool = false;
            }
        } else {
            // Both calls pass the same null listener, so this abandon matches the earlier request.
            int result = am.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                bool = true;
            } else
            {
                bool = false;
            }
        }
        Utility.OutputError("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result=" + bool);
        return bool;
    }


}
