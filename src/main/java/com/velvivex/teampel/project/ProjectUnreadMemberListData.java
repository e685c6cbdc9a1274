/*
 * Member list whose source is the project's unread members for one message and sender. reload
 * re-queries that set. obtainFilter returns this subtype so the unread search screen can hold it.
 */
package com.velvivex.teampel.project;

import java.util.ArrayList;

public class ProjectUnreadMemberListData extends ProjectMemberListData {
	protected int mMsgID;
	protected int mSender;


	public ProjectUnreadMemberListData(ProjectData prjData, int msgid, int sender) {
		// The base constructor leaves mOriginal empty, so it is filled here and then built.
		super(prjData);
		mMsgID = msgid;
		mSender = sender;
		mOriginal.addAll(prjData.getUnreadMembers(msgid, sender));
		buildItems();
	}


	/**
	 * Used by obtainFilter; mMsgID and mSender stay 0 in such a copy.
	 */
	public ProjectUnreadMemberListData(ProjectData prjData,ArrayList<ProjectMemberData> original) {
		super(prjData, original);
	}

	@Override
	public void reload() {
		mOriginal.clear();
		mOriginal.addAll(mProjectData.getUnreadMembers(mMsgID, mSender));
		buildItems();
	}

	@Override
	public ProjectUnreadMemberListData obtainFilter() {
		ProjectUnreadMemberListData obj = new ProjectUnreadMemberListData(mProjectData,mOriginal);
		obj.filterText(null);
		return obj;
	}
}
