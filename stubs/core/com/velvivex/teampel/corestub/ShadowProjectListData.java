// Stand-in for the native client core: the projects of core-data.json, found by their id, as the
// project chat needs them.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProjectListData.class)
public class ShadowProjectListData
{
	@Implementation
	public static ProjectData getProjectFromID(int projectID)
	{
		JSONObject project = CoreData.find("projects", "projectid", projectID);
		return project == null ? null : new ProjectData(project.optLong("handle"), projectID);
	}
}
