// Stand-in for the native client core: the documents of a project, from "projectfiles" in
// core-data.json (a folder's children are the entries whose "parent" is its "fileid"; the root
// folder is 0), the observers of a folder, the search of a folder's documents, and the download of
// a document, which the stand-in runs to its end in the project file list; the thumbnails of
// documents ("thumbnail": the server has one, which it sends as the pictures it holds;
// "thumblocal": downloaded), which loading makes an image of. A document's native handle is
// project * 1000000 + file id.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.project.ProjectFileData;
import com.velvivex.teampel.task.TeampelTaskReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(ProjectFileData.class)
public class ShadowProjectFileData
{
	static final long HANDLES = 1000000L;
	/** the image of each loaded thumbnail, by its document's handle */
	private static Map<Long, Long> sThumbnails = new HashMap<Long, Long>();
	private static Map<Long, ProjectFileData> sObservers = new HashMap<Long, ProjectFileData>();
	private static long sNextObserver = 1;

	@RealObject
	private ProjectFileData mFile;

	static void reset()
	{
		sObservers.clear();
		sThumbnails.clear();
		sNextObserver = 1;
	}

	static long handle(int projectID, int fileID)
	{
		return projectID * HANDLES + fileID;
	}

	static JSONArray documents()
	{
		JSONArray documents = CoreData.data().optJSONArray("projectfiles");
		if (documents == null)
		{
			documents = new JSONArray();
			CoreFiles.put(CoreData.data(), "projectfiles", documents);
		}
		return documents;
	}

	static JSONObject document(int projectID, int fileID)
	{
		JSONArray documents = documents();
		for (int i = 0; i < documents.length(); i++)
		{
			JSONObject document = documents.optJSONObject(i);
			if (document.optInt("project") == projectID && document.optInt("fileid") == fileID)
				return document;
		}
		return new JSONObject();
	}

	static List<JSONObject> children(int projectID, int folderID)
	{
		List<JSONObject> children = new ArrayList<JSONObject>();
		JSONArray documents = documents();
		for (int i = 0; i < documents.length(); i++)
		{
			JSONObject document = documents.optJSONObject(i);
			if (document.optInt("project") == projectID && document.optInt("parent") == folderID)
				children.add(document);
		}
		return children;
	}

	static int nextFileID()
	{
		int next = 1;
		JSONArray documents = documents();
		for (int i = 0; i < documents.length(); i++)
			next = Math.max(next, documents.optJSONObject(i).optInt("fileid") + 1);
		return next;
	}

	/**
	 * Tells the observers of the folder of a change (ProjectFileData.ProjectFileChange_…).
	 */
	static void notifyFolder(int projectID, int folderID, int changeType)
	{
		for (ProjectFileData folder : new ArrayList<ProjectFileData>(sObservers.values()))
			if (folder.getProjectID() == projectID && folder.getFileID() == folderID)
				folder.onFileChanged(changeType, 0, folderID, 0, false);
	}

	private JSONObject document()
	{
		return document(mFile.getProjectID(), mFile.getFileID());
	}

	@Implementation
	protected String getName(long znFile)
	{
		return document().optString("name");
	}

	@Implementation
	protected int getFileState(long znFile)
	{
		return ProjectFileData.ProjectFileState_Finish;
	}

	@Implementation
	protected long getCreateTime(long znFile)
	{
		return document().optLong("time");
	}

	@Implementation
	protected long getSender(long znFile)
	{
		return document().optLong("sender");
	}

	@Implementation
	protected long getFileSize(long znFile)
	{
		return document().optLong("size");
	}

	@Implementation
	protected int getNumChild(long znFile)
	{
		return children(mFile.getProjectID(), mFile.getFileID()).size();
	}

	@Implementation
	protected long registerFileObserver(long znFile)
	{
		long observer = sNextObserver++;
		sObservers.put(observer, mFile);
		return observer;
	}

	@Implementation
	protected void unregisterFileObserver(long znFile, long observer)
	{
		sObservers.remove(observer);
	}

	@Implementation
	protected void enumChildren2(long znFile, int fileId, int projectId)
	{
		for (JSONObject child : children(projectId, fileId))
			mFile.addChild(handle(projectId, child.optInt("fileid")), child.optInt("fileid"), child.optInt("type"));
	}

	/**
	 * Downloads the document: a transfer in the project file list.
	 */
	@Implementation
	protected boolean download(long znFile)
	{
		JSONObject document = document();
		CoreFiles.transfer(document.optString("name"), JavaNativeWrapper.NativeFormatFileSize(document.optLong("size")), false, null);
		return true;
	}

	/**
	 * The thumbnail image of a document that is loaded in memory; a plain handle of the core's
	 * image, 0 while none is loaded.
	 */
	@Implementation
	protected long GetThumbnailNativeImage2(long znFile)
	{
		return sThumbnails.containsKey(znFile) ? sThumbnails.get(znFile) : 0;
	}

	/** whether the server holds a thumbnail of the document ("thumbnail") */
	@Implementation
	protected boolean GetHasThumbnail2(long znFile)
	{
		return document().optBoolean("thumbnail");
	}

	/** whether the thumbnail has been downloaded ("thumblocal") */
	@Implementation
	protected boolean GetIsThumbnailInLocal2(long znFile)
	{
		return document().optBoolean("thumbnail") && document().optBoolean("thumblocal");
	}

	@Implementation
	protected void LoadThumbnail2(long znFile)
	{
		if (GetIsThumbnailInLocal2(znFile) && !sThumbnails.containsKey(znFile))
			sThumbnails.put(znFile, ShadowGUIImageWrapper.createGUIImage(thumbnailFile(znFile).getPath()));
	}

	/** the file of a downloaded thumbnail: the core keeps it by its document's handle */
	private static File thumbnailFile(long znFile)
	{
		return new File(CoreData.folder("thumbnails"), znFile + ".png");
	}

	/** unloads the thumbnail of the document, or of the folder's documents */
	@Implementation
	protected void ClearThumbnail2(long znFile, boolean recursive)
	{
		unload(znFile);
		if (recursive)
			clearThumbnails(mFile.getProjectID(), mFile.getFileID());
	}

	private static void clearThumbnails(int projectID, int folderID)
	{
		for (JSONObject child : children(projectID, folderID))
		{
			unload(handle(projectID, child.optInt("fileid")));
			clearThumbnails(projectID, child.optInt("fileid"));
		}
	}

	/** the core lets go of the thumbnail's image */
	private static void unload(long znFile)
	{
		Long image = sThumbnails.remove(znFile);
		if (image != null)
			ShadowGUIImageWrapper.releaseGUIImage(image);
	}

	/**
	 * Downloads the thumbnail; then its folder hears that a child's thumbnail changed
	 * (ProjectFileChange_UpdateChildThumbnail).
	 */
	@Implementation
	protected void TryDownloadThumbnail2(final long znFile)
	{
		final JSONObject document = document();
		if (!document.optBoolean("thumbnail") || document.optBoolean("thumblocal"))
			return;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				// no picture uploaded here has the thumbnail's key: the placeholder
				CoreData.downloadPicture("", thumbnailFile(znFile));
				CoreFiles.put(document, "thumblocal", true);
				notifyFolder(document.optInt("project"), document.optInt("parent"), ProjectFileData.ProjectFileChange_UpdateChildThumbnail);
			}
		});
	}

	/**
	 * The document of the id in the folder znFile or in the folders below it.
	 */
	@Implementation
	public static ProjectFileData FindFile(long znFile, int fileId)
	{
		int projectID = (int)(znFile / HANDLES);
		int folderID = (int)(znFile % HANDLES);
		JSONObject document = document(projectID, fileId);
		if (!document.has("fileid"))
			return null;
		int parent = document.optInt("parent");
		while (parent != folderID && parent != 0)
			parent = document(projectID, parent).optInt("parent");
		if (parent != folderID)
			return null;
		return new ProjectFileData(handle(projectID, fileId), projectID, fileId, document.optInt("parent"), document.optInt("type"));
	}

	/**
	 * The documents and folders in the folder znFile or in the folders below it whose names hold
	 * the keyword, whatever its case; the handler has them before the search returns.
	 */
	@Implementation
	public static void SearchFile(long znFile, String keyword, ProjectFileData.ISearchResultHandler handler)
	{
		List<ProjectFileData> found = new ArrayList<ProjectFileData>();
		JSONArray documents = documents();
		for (int i = 0; i < documents.length(); i++)
		{
			JSONObject document = documents.optJSONObject(i);
			if (document.optInt("project") == znFile / HANDLES && document.optString("name").toLowerCase().contains(keyword.toLowerCase()))
			{
				ProjectFileData file = FindFile(znFile, document.optInt("fileid"));
				if (file != null)
					found.add(file);
			}
		}
		handler.onSearchResult(found.toArray());
	}

	/**
	 * Looks up the document that a link names and answers the handler with
	 * TeampelTaskReference's result: found (0) or not found (3).
	 */
	@Implementation
	public static long OpenFile(final int projectId, final int fileId, final boolean isLoadPicture, final ProjectFileData.IOpenFileResultHandler handler)
	{
		final long operation = sNextObserver++;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				JSONObject document = document(projectId, fileId);
				int type = isLoadPicture ? ProjectFileData.ProjectFileType_Folder : ProjectFileData.ProjectFileType_File;
				boolean found = document.has("fileid") && document.optInt("type") == type;
				TeampelTaskReference ref = new TeampelTaskReference(projectId,
						isLoadPicture ? TeampelTaskReference.REFERENCE_FILEFOLDER : TeampelTaskReference.REFERENCE_FILE,
						fileId, document.optString("name"));
				handler.onOpenFileResult(operation, found ? TeampelTaskReference.REFERENCE_ERR_SUCCESSS
						: TeampelTaskReference.REFERENCE_ERR_OBJECTNOTFOUND, ref);
			}
		});
		return operation;
	}
}
