/*
 * Holds a group's members in two layers. mOriginal is the snapshot taken from GroupData; mMembers
 * is the sorted and possibly filtered list that adapters display. mUsers holds the member ids in
 * sorted order and is rebuilt only by buildItems. reload re-reads GroupData, and obtainFilter
 * makes an independent copy for searching, so filtering it leaves this list untouched.
 */
package com.velvivex.teampel.group;

import android.text.TextUtils;

import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupMemberListData {

	final protected GroupData mGroupData;
	final protected ArrayList<GroupMemberData> mOriginal = new ArrayList<GroupMemberData>();

	protected final ArrayList<GroupMemberData> mMembers = new ArrayList<GroupMemberData>();
	
	/**
	 * Null when the list is empty. filterText and sort do not update it, so it reflects the last
	 * buildItems only.
	 */
	protected int[] mUsers = null;
	protected boolean mExcludeSelf = false;
	
	public GroupMemberListData(GroupData groupdata) {
		mGroupData = groupdata;
	}
	
	/**
	 * Copies the members but does not build, so mMembers stays empty until filterText or
	 * buildItems runs.
	 */
	public GroupMemberListData(GroupData groupdata, ArrayList<GroupMemberData> original) {
		mGroupData = groupdata;
		mOriginal.addAll(original);
	}

	public GroupMemberListData(GroupData groupdata, boolean excludeself) {
		mGroupData = groupdata;
		mExcludeSelf = excludeself;
		
		if(mExcludeSelf){
			mOriginal.addAll(groupdata.getMembersExcludeSelf());
		}else{
			mOriginal.addAll(groupdata.getMembers());
		}
		
		buildItems();
	}

	public void buildItems() {

		mMembers.clear();
		// Reset first, so an empty member list yields null rather than the previous array.
		mUsers = null;
		
		mMembers.addAll(mOriginal);

		Collections.sort(mMembers, new GroupMemberListComparator());
		
		if (!mMembers.isEmpty()) {
			mUsers = new int[mMembers.size()]; 
			
			for (int i = 0; i<mMembers.size(); i++) {
				mUsers[i] = mMembers.get(i).getUserId();
			}
		}

		return;
	}

	public void reload() {
		
		mOriginal.clear();
		if(mExcludeSelf){
			mOriginal.addAll(mGroupData.getMembersExcludeSelf());
		}else{
			mOriginal.addAll(mGroupData.getMembers());
		}
		
		buildItems();
	}
	
	/**
	 * The copy shares mGroupData but has its own lists. filterText(null) leaves it empty, so a
	 * search starts with no rows.
	 */
	public GroupMemberListData obtainFilter() {
		GroupMemberListData filter = new GroupMemberListData(mGroupData, mOriginal);

		filter.filterText(null);
		return filter;
	}

	/**
	 * A null or empty filter clears the results and returns, so an empty query shows nothing.
	 * Otherwise each original member is kept if TeampelUser.isFilter matches, and the matches are
	 * sorted.
	 */
	public void filterText(String strFilterText) {
		boolean bAllItems = true;
		
		mMembers.clear();
		
		if (mOriginal.isEmpty()) {
			return;
		}
		
		if ((strFilterText != null) 
			&& (!TextUtils.isEmpty(strFilterText))) {
			bAllItems = false;
		}
			
		if (bAllItems) {
			return;
		}
	
		GroupMemberData member;
		TeampelUser user;
		
		for (int i=0; i<mOriginal.size(); i++) {
			member = mOriginal.get(i);
			
			user = new TeampelUser(member.getUserId());
			if (bAllItems || user.isFilter(strFilterText)) {
				mMembers.add(member);
			}
		}
		
		Collections.sort(mMembers, new GroupMemberListComparator());
	}

	public int[] getUsers() {
		return mUsers;
	}

	/**
	 * Re-sorts only the displayed list; mUsers keeps its earlier order.
	 */
	public void sort() {
		Collections.sort(mMembers, new GroupMemberListComparator());
	}
	
	public int count() {
		return mMembers.size();
	}
	
	public GroupMemberData get(int position) {
		return mMembers.get(position);
	}

	private class GroupMemberListComparator implements Comparator<GroupMemberData> {

		@Override
		public int compare(GroupMemberData lhs, GroupMemberData rhs) {
			return lhs.compareOther(rhs);
		}
	}
}
