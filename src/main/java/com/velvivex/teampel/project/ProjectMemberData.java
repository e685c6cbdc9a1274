/*
 * Immutable pair of a user id and a project role, with the ordering used to sort members: online
 * state first, then role rank, then sort name.
 */
package com.velvivex.teampel.project;

import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class ProjectMemberData {

	/**
	 * Stored role codes; their order in lists comes from getRoleSortValueByRole, not from these
	 * numbers.
	 */
	public static final int UIPrjMemRole_User = 0;
	public static final int UIPrjMemRole_Leader = 2;
	public static final int UIPrjMemRole_Viewer = 3;
	public static final int UIPrjMemRole_Manager = 1;
	
	private final int mUserId;
	private final int mRole;
	
	public ProjectMemberData(int userid, int role) {
		super();
		mUserId = userid;
		mRole = role;
	}
	
	public int getUserId() {
		return mUserId;
	}
	
	public int getRole() {
		return mRole;
	}
	
	public boolean isSelf() {
		return mUserId == TUserWrapper.curUser();
	}
	
	public TeampelUser user() {
		return new TeampelUser(mUserId);
	}

	/**
	 * A negative result puts this member first. A tie on online state falls to role, and a tie on
	 * role falls to name.
	 */
	public int compareOther(ProjectMemberData other) {
		TeampelUser personA = new TeampelUser(mUserId);
		TeampelUser personB = new TeampelUser(other.mUserId);
		int ret = personA.compareOtherWithOnline(personB);
		if (ret == 0) {
			ret = compareOtherWithRole(other);
			if (ret == 0) {
				ret = personA.compareOtherWIthSortName(personB);
			}
		}
		
		return ret;
	}
	
	public int compareOtherWithRole(ProjectMemberData other) {
		int valueA = getRoleSortValueByRole(mRole);
		int valueB = getRoleSortValueByRole(other.mRole);
		return (valueA < valueB) ? -1 : ((valueA > valueB) ? 1 : 0);
	}

	/**
	 * Manager 0, leader 1, viewer 2, plain user 3 and any other code 4. So a manager (code 1)
	 * sorts before a leader (code 2), and an unknown role sorts last.
	 */
	public static int getRoleSortValueByRole(int role) {
		switch (role) {
		case UIPrjMemRole_User:
			return 3;
		case UIPrjMemRole_Manager:
			return 0;
		case UIPrjMemRole_Leader:
			return 1;
		case UIPrjMemRole_Viewer:
			return 2;
		}
		return 4;
	}
	
	
	
}
