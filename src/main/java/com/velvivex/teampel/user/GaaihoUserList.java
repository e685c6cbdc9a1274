/*
 * Declares data-field flag constants, a listener interface and native methods. The native methods
 * add or remove a listener either for one peer id or for an array of user ids.
 */
package com.velvivex.teampel.user;

public class GaaihoUserList {
	
	/**
	 * The UDFF_, GEGFF_ and VCARDFF_ groups each use distinct single bits, and no bit is shared
	 * across groups. They can therefore be joined with | and tested with &; for example, UDFF_NAME
	 * | VCARDFF_NICKNAME is 0x00000003, and either bit can be checked on its own.
	 */
	public static final int UDFF_NAME							= 0x00000001;
	public static final int UDFF_COMPANY						= 0x00200000;
	public static final int UDFF_TYPE							= 0x00000010;
	public static final int UDFF_AUTHORITY						= 0x00100000;
	public static final int UDFF_STATUS							= 0x00000080;
	public static final int UDFF_SIGNSTATUS						= 0x00008000;
	public static final int UDFF_SIGNTIME						= 0x00010000;
	public static final int UDFF_SIGNCANREPLY					= 0x00020000;
	public static final int UDFF_ACTIVATED						= 0x00040000;
	public static final int UDFF_ACCOUNT						= 0x00080000;
	public static final int UDFF_IP								= 0x00800000;
	public static final int UDFF_SYSTYPE						= 0x00400000;
	
	public static final int GEGFF_NAME							= 0x00000100;
	public static final int GEGFF_DEPARTMENT					= 0x00000200;
	public static final int GEGFF_DUTY							= 0x00000400;
	public static final int GEGFF_PHONE							= 0x00000800;
	public static final int GEGFF_MOBILE						= 0x00001000;
	public static final int GEGFF_MAIL							= 0x00002000;
	
	public static final int VCARDFF_NICKNAME					= 0x00000002;
	public static final int VCARDFF_SIGNATURE					= 0x00000004;
	public static final int VCARDFF_BLOG						= 0x00000020;
	public static final int VCARDFF_ICON						= 0x00000040;
	
	/**
	 * Listener passed to the register methods. The matching unregister methods take the same peer
	 * id, or the same id array, together with the listener.
	 */
	public interface TeampelUserDataChangeNotify {
		public void onUserDataNotify(long peerid, int datatype);
	}
	
	public static native void registerUserDataChangeNotify(int peerid, TeampelUserDataChangeNotify listener);
	public static native void unregisterUserDataChangeNotify(int peerid, TeampelUserDataChangeNotify listener);
	public static native void registerTeampelUserEvent(int[] useridlist, TeampelUserDataChangeNotify listener);
	public static native void unregisterTeampelUserEvent(int[] useridlist, TeampelUserDataChangeNotify listener);
}
