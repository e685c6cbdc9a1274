// Stand-in for the native client core: the check of a document name and the creation of a folder
// of project documents, added to "projectfiles" in core-data.json.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.project.ProjectFileData;
import com.velvivex.teampel.project.ProjectListData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProjectListData.class)
public class ShadowProjectListData
{
	private static int sNextOperation = 1;

	static void reset()
	{
		sNextOperation = 1;
	}

	/**
	 * A name is a file name: not empty, none of the characters that no file name may hold.
	 */
	@Implementation
	public static boolean isFileNameValid(String filename)
	{
		return filename != null && !filename.isEmpty() && !filename.matches(".*[\\\\/:*?\"<>|].*");
	}

	/**
	 * Creates the folder in the folder zFile and returns the operation, whose result follows.
	 */
	@Implementation
	public static int createFileFolder(long zFile, String zFolderName)
	{
		final int projectID = (int)(zFile / ShadowProjectFileData.HANDLES);
		final int parentID = (int)(zFile % ShadowProjectFileData.HANDLES);
		JSONObject folder = new JSONObject();
		CoreFiles.put(folder, "project", projectID);
		CoreFiles.put(folder, "fileid", ShadowProjectFileData.nextFileID());
		CoreFiles.put(folder, "parent", parentID);
		CoreFiles.put(folder, "type", ProjectFileData.ProjectFileType_Folder);
		CoreFiles.put(folder, "name", zFolderName);
		CoreFiles.put(folder, "size", 0);
		CoreFiles.put(folder, "time", System.currentTimeMillis() / 1000);
		CoreFiles.put(folder, "sender", CoreFiles.selfPeerID());
		ShadowProjectFileData.documents().put(folder);
		int operation = sNextOperation++;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				ShadowProjectFileData.notifyFolder(projectID, parentID, ProjectFileData.ProjectFileChange_AddChild);
			}
		});
		ShadowProjectData.operationDone(projectID, operation, ProjectFileData.ProjectFileChange_CreateChild, 0);
		return operation;
	}
}
