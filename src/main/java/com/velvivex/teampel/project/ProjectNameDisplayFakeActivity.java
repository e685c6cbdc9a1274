/*
 * Shows a project's name and keeps it current. It registers as a ProjectData observer in onCreate,
 * unregisters in onDestroy, and rewrites the displayed text when the project is queried or
 * renamed.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;

import com.velvivex.teampel.R;

public class ProjectNameDisplayFakeActivity extends InfoDisplayFakeActivity implements ProjectData.ProjectChangeObserver {
	
	private final ProjectData mProjectData;
	
	public ProjectNameDisplayFakeActivity(ProjectData data) {
		super(data.getName());
		mProjectData = data;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTitleId(R.string.prj_info_projectname);
		mProjectData.addProjectObserver(this);
	}
	
	@Override
	public void onDestroy() {
		mProjectData.removeProjectObserver(this);
		super.onDestroy();
	}	
	
	/**
	 * All other change types are ignored.
	 */
	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid) {
		switch (type) {
		case ProjectData.ProjectChange_QueryProject:
		case ProjectData.ProjectChange_NameChange:
			mText.setText(mProjectData.getName());
			break;
		default:
			break;
		}
	}
}
