/*
 * Shows the project's bulletin through InfoDisplayFakeActivity and keeps it current. While
 * registered as a ProjectData observer, it reloads the text on each ProjectChange_QueryProject
 * event and ignores all other change types.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;

import com.velvivex.teampel.R;

public class ProjectBulletinDisplayFakeActivity extends InfoDisplayFakeActivity
			implements ProjectData.ProjectChangeObserver{
	
	private final ProjectData mProjectData;
	public ProjectBulletinDisplayFakeActivity(ProjectData data){
		// The text is read once at construction, and later updates come only from
		// onProjectChanged.
		super(data.getBulletin());
		mProjectData = data;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitleId(R.string.prj_info_bulletin);
		// The observer is added after super.onCreate has set mText, which onProjectChanged writes
		// to.
		mProjectData.addProjectObserver(this);
	}
	
	@Override
	public void onDestroy(){
		mProjectData.removeProjectObserver(this);
		super.onDestroy();
	}

	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid){
		switch(type){
		case ProjectData.ProjectChange_QueryProject:
			mText.setText(mProjectData.getBulletin());
			break;
		}
	}

}
