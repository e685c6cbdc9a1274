/*
 * Shared constants: activity request codes, broadcast message types and action names, login and
 * notification intent extra keys, and push data field names.
 */
package com.velvivex.teampel;

public final class CommonDef
{
    /**
     * Request codes are offsets from this base, e.g. REQUEST_CODE_LOGIN is 1001 and
     * REQUEST_CODE_NETWORK is 1015.
     */
    public static final int    REQUEST_CODE_BASE       = 1000;
    public static final int    REQUEST_CODE_LOGIN      = REQUEST_CODE_BASE + 1;
    public static final int    REQUEST_CODE_NETWORK    = REQUEST_CODE_BASE + 15;
    public static final int    REQUEST_CODE_WAITING    = REQUEST_CODE_BASE + 16;
    /**
     * Integer broadcast message types; each must differ from the others so receivers can tell them
     * apart.
     */
    public static final int    T_BROADCAST_MSGTYPE_LOGIN_RESULT = 0x10001;
    public static final int    T_BROADCAST_MSGTYPE_MAIN_LOGIN = 0x30001;
    
    public static final int    T_BROADCAST_MSGTYPE_RESOURCE_CHANGED = 0x60001;
    public static final String T_BROADCAST_RESOURCE_CHANGED = "teampel.broadcast.resourceChanged";
    
    public static final int    T_BROADCAST_MSGTYPE_PUSHINFO_TRANS = 0x70001;
    public static final String T_BROADCAST_PUSHINFO_TRANS       = "teampel.broadcast.pushinfotrans";
    
    /**
     * String key used alongside the broadcast names above, not itself a message type value.
     */
    public static final String T_BROADCAST_MSGTYPE                 = "teampel.broadcast.msgtype";
    
    /**
     * Intent extra keys carry the package prefix, so they stay distinct from other extras in the
     * same intent.
     */
    public static final String T_LOGIN_EXTRA_NAME_RESULT           = "com.velvivex.teampel.login.result";
    public static final String T_LOGIN_EXTRA_NAME_PING_CAM_RESULT  = "com.velvivex.teampel.login.pingcamresult";
    public static final String T_LOGIN_EXTRA_NAME_KICKOUT          = "com.velvivex.teampel.login.kickout";
    public static final String T_LOGIN_EXTRA_NAME_NEWDEVICE        = "com.velvivex.teampel.login.newdevice";
    public static final String T_LOGIN_EXTRA_NAME_ACCOUNT          = "com.velvivex.teampel.login.account";
    public static final String T_LOGIN_EXTRA_NAME_PASSWORD         = "com.velvivex.teampel.login.password";
    public static final String T_LOGIN_EXTRA_NAME_IGNOREAUTO       = "com.velvivex.teampel.login.ignoreautologin";
    public static final String T_LOGIN_EXTRA_NAME_LOGINNOW         = "com.velvivex.teampel.login.loginnow";

    public static final String T_LOGINACTIVITY_ACTION_RECEIVER     = "com.velvivex.teampel.login.LoginActivity.Receiver";
    
    
    public static final String T_NOTIFICATIONACTION_RECEIVE        = "com.velvivex.teampel.action.NotificationReceive";
    public static final String T_NOTIFICATION_EXTRA_STARTMAIN      = "com.velvivex.teampel.setting.notification.startmain";
    
    /**
     * Plain field names, unlike the package-prefixed keys above.
     */
    public static final String T_PUSH_TYPE                         = "type";
    public static final String T_PUSH_TYPEID                       = "typeid";
    public static final String T_PUSH_MESSAGEID                    = "messageid";
    public static final String T_PUSH_SESSIONNUM                   = "sessionnum";
}
