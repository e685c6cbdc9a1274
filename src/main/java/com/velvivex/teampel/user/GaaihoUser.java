/*
 * Wraps an integer user id and reads that user's presence, contact and ordering data through
 * native methods. The Java comparisons build on those reads: compareOther puts online users first
 * and breaks ties with the native name comparison, while compareOtherWithSortOrder orders by
 * getOrderId and then by account.
 */
package com.velvivex.teampel.user;

public class GaaihoUser {
	private int mUserID;
	
	public GaaihoUser(int userid) {
		mUserID = userid;
	}
	
	public int getUserId() {
		return mUserID;
	}
	
	public int compareOther(GaaihoUser other) {
		int result = compareOtherWithOnline(other);
		if(result == 0) {
			result = compareOtherWIthSortName(other);
		}
		return result;
	}
	
	/**
	 * Returns -1 when only this user is online, 1 when only the other is, and 0 when both or
	 * neither are.
	 */
	public int compareOtherWithOnline(GaaihoUser other) {
		boolean isOnline1 = isOnline();
		boolean isOnline2 = other.isOnline();
		return isOnline1 && !isOnline2 ? -1 : (!isOnline1 && isOnline2 ? 1 : 0);
	}
	
	/**
	 * Sorts by ascending getOrderId, then by account ignoring case, and returns only -1, 0 or 1.
	 * For example, order 2 against 5 gives -1, and equal orders with accounts "Bob" and "alice"
	 * give 1.
	 */
	public int compareOtherWithSortOrder(GaaihoUser other) {
		int result = -1;
    	int order1 = getOrderId();
    	int order2 = other.getOrderId();
		if(order1 >= order2) {
			if(order1 > order2) {
				result = 1;
			}else {
				String account1 = getAccount();
				String account2 = other.getAccount();
				int ret = account1.compareToIgnoreCase(account2);
				if(ret >= 0) {
					result = ret > 0 ? 1 : 0;
				}
			}
		}
		return result;
	}
	
	public boolean isSelf() {
		return mUserID == UserWrapper.curUser();
	}
	
	public native int getPeerId();
	public native String getIP();
	public native boolean isOnline();
	public native boolean isBusy();
	public native boolean isAway();
	
	public native String getAccount();
	public native String getName();
	public native String getShowName();
	public native String getSignature();
	
	public native String getDepartment();
	public native String getDuty();

	public native String getPhone();
	public native String getMobile();
	public native String getMail();
	
	public native int compareOtherWIthSortName(GaaihoUser other);
	public native int getOrderId();
	public native boolean isFilter(String filterStr);
}
