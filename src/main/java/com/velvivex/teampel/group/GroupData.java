/*
 * Wraps a native group handle (mznGroup) and its ID, passing each query or command to a static
 * native method along with that handle. Group-change events arrive through onGroupChanged as a
 * JniParameter and are passed on to the registered GroupChangeObserver instances. The native
 * observer is registered when the first Java observer is added and released when the last one is
 * removed, and mHandler holds its handle in between. Member lists come back as native arrays and
 * are copied into fresh ArrayLists. searchHistory opens a message search screen over the group's
 * native search box.
 */
package com.velvivex.teampel.group;

import android.os.Bundle;
import android.util.Log;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.mobilemessage.MobileMessageSearchActivity;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class GroupData {
	private static native boolean isRemoveGroupByLeave(long znGroup);

	private static native boolean isRemoveGroupBySelfLeave(long znGroup);

	private static native boolean isRemoveGroupByClose(long znGroup);

	private static native boolean isThirdparty(long znGroup);

	private static native GroupMemberData[] getGroupMembers(long znGroup);

	private static native GroupMemberData[] getGroupUnreadMembers(long znGroup,
			int msgid, int reserve);

	private static native String getCreateTimeString(long znGroup,
			String timeformat);

	private static native boolean isCurUserCreator(long znGroup);

	private static native int getCreator(long znGroup);

	private static native String getName(long znGroup);

	private static native void closeGroup(long znGroup);

	private static native void leaveGroup(long znGroup);

	private native long registerGroupObserver(long znGroup);

	private native void unregisterGroupObserver(long znGroup, long pGroupHandler);

	private static native void putInName(long znGroup, String value);

	private static native void putInBulletin(long znGroup, String value);

	private static native long getSearchMessageBox(long znGroup);

	public static native boolean startChangeMembers(long znGroup, int type,
			int[] intArray);

	public static native void cancelChangeMembers(long znGroup);

	/**
	 * Native group handle passed as the first argument to every native call; it is set only in the
	 * constructor.
	 */
	private long mznGroup = 0;

	private int mGroupID = 0;

	/**
	 * Handle returned by registerGroupObserver, kept while the observer list is non-empty and
	 * passed back to unregisterGroupObserver, after which it is reset to 0.
	 */
	private long mHandler = 0;

	private ArrayList<GroupChangeObserver> mGroupChangeObserver;

	/**
	 * Callback for group events; its five arguments are the Type, Result, ID, actiontype and
	 * memberid values read from the JniParameter in onGroupChanged.
	 */
	public static interface GroupChangeObserver {
	public	void onGroupChanged(int type, int result, int id, int actiontype,
				int memberid);
	}

	/**
	 * Values of the type argument that observers switch on, for example SetName in the rename
	 * screen and QueryGroup, SetName and NameChange in the information screen.
	 */
	public static final int GroupChange_None = 0;
	public static final int GroupChange_QueryGroup = 1;
	public static final int GroupChange_AddMember = 2;
	public static final int GroupChange_RemoveMember = 3;
	public static final int GroupChange_SetName = 4;
	public static final int GroupChange_NameChange = 5;
	
	public static final int PersonChange_Query = 0;
	public static final int PersonChange_Start = 1;
	public static final int PersonChange_End = 2;
	public static final int PersonChange_Cancel = 3;

	public GroupData(long znGroup, int groupID) {
		mGroupChangeObserver = new ArrayList<GroupData.GroupChangeObserver>();

		mznGroup = znGroup;
		mGroupID = groupID;
	}

	public int getGroupID() {
		return mGroupID;
	}

	public long getznGroup() {
		return mznGroup;
	}

	/**
	 * A GroupID that differs from mGroupID is only logged; the event is still dispatched to every
	 * observer.
	 */
	public void onGroupChanged(JniParameter para) {
		int groupID = para.getIntValue("GroupID");
		if (groupID != mGroupID) {
			Log.e("GroupData", "onGroupChanged: groupID != mGroupID");
		}

		int type = para.getIntValue("Type");
		int result = para.getIntValue("Result");
		int id = para.getIntValue("ID");
		int actiontype = para.getIntValue("actiontype");
		int memberid = para.getIntValue("memberid");

		// Iterates over a copy so that an observer may add or remove observers, itself included,
		// while it is being notified without disturbing this loop.
		if (!mGroupChangeObserver.isEmpty()) {
			ArrayList<GroupChangeObserver> tmp = new ArrayList<GroupData.GroupChangeObserver>(
					mGroupChangeObserver);
			for (int i = 0; i < tmp.size(); i++) {
				GroupChangeObserver observer = tmp.get(i);
				observer.onGroupChanged(type, result, id, actiontype, memberid);
			}
		}

	}

	/**
	 * The first observer triggers native registration, and later ones only join the list. Adding
	 * the same observer twice puts it in the list twice, so it is notified twice per event and
	 * needs two removals.
	 */
	public void addGroupObserver(GroupChangeObserver observer) {
		if (mGroupChangeObserver.isEmpty()) {
			mHandler = registerGroupObserver(mznGroup);
		}
		mGroupChangeObserver.add(observer);
	}

	/**
	 * Removes one occurrence; once the list is empty the native observer is released and mHandler
	 * cleared, so a later add registers afresh.
	 */
	public void removeGroupObserver(GroupChangeObserver observer) {
		mGroupChangeObserver.remove(observer);

		if (mGroupChangeObserver.isEmpty()) {
			unregisterGroupObserver(mznGroup, mHandler);
			mHandler = 0;
		}
	}

	/**
	 * Returns false when the native member array is null and true when it holds two or more
	 * entries. Otherwise it returns true only if some entry is not the current user, so a
	 * one-entry array holding just the user gives false.
	 */
	public boolean isCanRunUserAction(int type) {
		GroupMemberData[] data = getGroupMembers(mznGroup);

		if (data != null) {
			if (data.length < 2) {
				// a small group still allows the action if someone besides the current user is in it
				boolean hasmember = false;

				for (int i = 0; i < data.length; i++) {
					GroupMemberData member = data[i];
					if (!member.isSelf()) {
						hasmember = true;
						break;
					}
				}
				return hasmember;
			}
			return true;
		}
		return false;
	}

	/**
	 * get group members
	 * 
	 * @return not null
	 */
	public ArrayList<GroupMemberData> getMembers() {
		// A null native array leaves the list empty rather than producing null.
		ArrayList<GroupMemberData> members = new ArrayList<GroupMemberData>();

		GroupMemberData[] data = getGroupMembers(mznGroup);
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				members.add(data[i]);
			}
		}

		return members;
	}

	/**
	 * Same copy as getMembers, but entries whose isSelf is true are skipped.
	 */
	public ArrayList<GroupMemberData> getMembersExcludeSelf() {
		ArrayList<GroupMemberData> members = new ArrayList<GroupMemberData>();

		GroupMemberData[] data = getGroupMembers(mznGroup);
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				if (!data[i].isSelf()) {
					members.add(data[i]);
				}
			}
		}

		return members;
	}

	/**
	 * Fills the list from the native unread-member query for message msgid, passing sender as its
	 * third argument; a null result gives an empty list.
	 */
	public ArrayList<GroupMemberData> getUnreadMembers(int msgid, int sender) {
		ArrayList<GroupMemberData> members = new ArrayList<GroupMemberData>();

		GroupMemberData[] data = getGroupUnreadMembers(mznGroup, msgid, sender);

		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				members.add(data[i]);
			}
		}

		return members;
	}

	public String getCreateTimeString(String timeformat) {
		return getCreateTimeString(mznGroup, timeformat);
	}

	public boolean isCurUserCreator() {
		return isCurUserCreator(mznGroup);
	}

	public void putInName(String name) {
		putInName(mznGroup, name);
	}

	public void putInBulletin(String text) {
		putInBulletin(mznGroup, text);
	}

	public void closeGroup() {
		closeGroup(mznGroup);
	}

	public void leaveGroup() {
		leaveGroup(mznGroup);
	}

	/**
	 * A creator ID of 0 is treated as no creator and yields null, so callers must check before
	 * using the user.
	 */
	public TeampelUser getCreator() {
		int userid = getCreator(mznGroup);
		return (userid == 0) ? null : new TeampelUser(userid);
	}

	public String getName() {
		return getName(mznGroup);
	}

	public boolean isRemoveGroupByLeave() {
		return isRemoveGroupByLeave(mznGroup);
	}

	public boolean isRemoveGroupBySelfLeave() {
		return isRemoveGroupBySelfLeave(mznGroup);
	}

	public boolean isRemoveGroupByClose() {
		return isRemoveGroupByClose(mznGroup);
	}

	public boolean isThirdparty() {
		return isThirdparty(mznGroup);
	}

	public long getSearchMessageBox() {
		return getSearchMessageBox(mznGroup);
	}
	
	/**
	 * Message search screen for one group. The constructor wraps the group's native search box in
	 * a MobileMessageBox for the superclass, and onCreate titles the screen with the group's
	 * current name.
	 */
	static class SearchGroupActivity extends MobileMessageSearchActivity{
		
		private long mGroup;
		
		public SearchGroupActivity(long group) {
			super(new MobileMessageWrapper.MobileMessageBox(getSearchMessageBox(group)));
			
			mGroup = group;
		}
		   @Override
		   public void onCreate(Bundle savedInstanceState) {
		    	super.onCreate(savedInstanceState);
		    	
		    	super.setTitle(GroupData.getName(mGroup));
		    }
	}

	/**
	 * Works from a raw handle, so no GroupData instance is needed; the search screen is started as
	 * a fake activity inside realActivity.
	 */
	public static void searchHistory(long group, ZRealActivity realActivity) {
		SearchGroupActivity searchActivity = new SearchGroupActivity(group);
		realActivity.startFakeActivity(searchActivity);

	}

}
