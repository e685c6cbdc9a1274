/*
 * An immutable pair of a user id and a creator flag. User details are fetched on demand by
 * building a TeampelUser from the id, and compareOther defines the display order of member lists.
 */
package com.velvivex.teampel.group;

import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class GroupMemberData {

	final private int 		mUserId;
	final private boolean 	mCreator;
	
	public GroupMemberData(int user, boolean creator) {
		mUserId = user;
		mCreator= creator;
	}
	
	public int getUserId() {
		return mUserId;
	}
	
	public boolean isCreator() {
		return mCreator;
	}
	
	public boolean isSelf() {
		return mUserId == TUserWrapper.curUser();
	}
	
	public TeampelUser user() {
		return new TeampelUser(mUserId);
	}
	
	/**
	 * Orders by online comparison first, then by creator role, then by sort name. Example: with
	 * two members of equal online status, the creator comes first; if neither is the creator, sort
	 * name decides.
	 */
	public int compareOther(GroupMemberData other) {
		final TeampelUser member = new TeampelUser(mUserId);
		final TeampelUser otherUser = new TeampelUser(other.mUserId);
		
		int result = member.compareOtherWithOnline(otherUser);
		if (result == 0) {
			result = compareOtherWithRole(other);
			result = result != 0 ? result : member.compareOtherWIthSortName(otherUser);
		}
		return result;
	}
	
	/**
	 * A member that is the creator sorts before one that is not; two non-creators compare equal.
	 */
	public int compareOtherWithRole(GroupMemberData other) {
		if (mCreator) {
			return -1;
		} else if (other.mCreator) {
			return 1;
		}
		return 0;	
	}
}
