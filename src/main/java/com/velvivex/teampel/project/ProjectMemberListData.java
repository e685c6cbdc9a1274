/*
 * Holds a project's member list in two forms. mOriginal is the unfiltered set taken from
 * ProjectData; mMembers is the sorted or filtered subset that count and get expose to adapters.
 * buildItems copies mOriginal into mMembers, sorts it and records the user ids in mUsers.
 * filterText rebuilds mMembers from a search string and leaves mUsers alone. obtainFilter makes a
 * separate copy for a search screen.
 */
package com.velvivex.teampel.project;

import android.text.TextUtils;

import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProjectMemberListData {
	
	/**
	 * Source list that filtering always starts from; only the constructors and reload replace its
	 * contents.
	 */
	protected final ArrayList<ProjectMemberData> mOriginal = new ArrayList<ProjectMemberData>();
	
	protected final ArrayList<ProjectMemberData> mMembers = new ArrayList<ProjectMemberData>();
	/**
	 * User ids in sorted order, set by buildItems; null while the list is empty or before
	 * buildItems has run.
	 */
	protected int[] mUsers = null;
	
	protected boolean mExcludeSelf = false;
	protected final ProjectData mProjectData;
	public ProjectMemberListData(ProjectData prjData) {
		mProjectData = prjData;
	}
	
	/**
	 * Does not call buildItems, so mMembers stays empty and mUsers stays null until filterText or
	 * buildItems runs.
	 */
	public ProjectMemberListData(ProjectData prjData,ArrayList<ProjectMemberData> original) {
		mProjectData = prjData;
		mOriginal.addAll(original);
	}
	
	public ProjectMemberListData(ProjectData prjData,boolean excludeself) {
		mProjectData = prjData;
		mExcludeSelf = excludeself;
		if(excludeself) {
			mOriginal.addAll(prjData.getMembersExcludeSelf());
		} else {
			mOriginal.addAll(prjData.getMembers());
		}
		buildItems();
	}
	
	public void buildItems() {
		mMembers.clear();
		// Reset first so that an empty member list leaves mUsers null rather than holding a stale
		// array.
		mUsers = null;
		mMembers.addAll(mOriginal);
		Collections.sort(mMembers, new ProjectMemberListComparator());
		if(!mMembers.isEmpty()) {
			mUsers = new int[mMembers.size()];
			for(int i = 0;i<mMembers.size();i++) {
				mUsers[i] = mMembers.get(i).getUserId();
			}
		}
	}

	public void reload() {
		mOriginal.clear();
		if(mExcludeSelf) {
			mOriginal.addAll(mProjectData.getMembersExcludeSelf());
		} else {
			mOriginal.addAll(mProjectData.getMembers());
		}
		buildItems();
	}

	/**
	 * The copy shares the member objects but owns its lists, so filtering it leaves this list
	 * unchanged. filterText(null) leaves its visible list empty until text is entered.
	 */
	public ProjectMemberListData obtainFilter() {
		ProjectMemberListData obj = new ProjectMemberListData(mProjectData,mOriginal);
		obj.filterText(null);
		return obj;
	}
	
	/**
	 * Null or empty text leaves mMembers empty instead of showing every member. Otherwise each
	 * member whose TeampelUser passes isFilter is kept, and the matches are then sorted.
	 */
	public void filterText(String strFilterText) {
		mMembers.clear();
		if(!mOriginal.isEmpty()) {
			boolean isEmpty = (strFilterText==null||TextUtils.isEmpty(strFilterText));
			if (!isEmpty) {
				for(int i = 0; i < mOriginal.size(); i++)
				{
					ProjectMemberData obj = mOriginal.get(i);
					TeampelUser user = new TeampelUser(obj.getUserId());
					if(isEmpty||user.isFilter(strFilterText))
					{
						mMembers.add(obj);
					}
				}
				Collections.sort(mMembers, new ProjectMemberListComparator());
			}
		}
	}

	public int[] getUsers() {
		return mUsers;
	}

	public void sort() {
		Collections.sort(mMembers, new ProjectMemberListComparator());
	}
	
	/**
	 * Ordering comes entirely from ProjectMemberData.compareOther.
	 */
	class ProjectMemberListComparator implements Comparator<ProjectMemberData>
	{
		@Override
		public int compare(ProjectMemberData lhs, ProjectMemberData rhs) {
			return lhs.compareOther(rhs);
		}

	}

	public int count() {
		return mMembers.size();
	}
	
	public ProjectMemberData get(int index) {
		return mMembers.get(index);
	}
}
