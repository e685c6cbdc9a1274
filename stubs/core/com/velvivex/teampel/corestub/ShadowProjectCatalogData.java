// Stand-in for the native client core: the name of a project folder of core-data.json, found by
// its handle.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.project.ProjectCatalogData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProjectCatalogData.class)
public class ShadowProjectCatalogData
{
	@Implementation
	protected static String getCatalogName(long znCatalog)
	{
		JSONObject folder = CoreData.find("projectfolders", "handle", znCatalog);
		return folder == null ? null : folder.optString("name");
	}
}
