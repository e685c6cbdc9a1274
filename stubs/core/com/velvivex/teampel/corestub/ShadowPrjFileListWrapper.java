// Stand-in for the native client core: the project file list of the Files screen (the running and
// finished transfers of "files"/"project" in core-data.json) and its search, and the upload of
// local files into a project folder, which the stand-in runs to its end and then adds to the
// folder's documents; a document forwarded to a chat is among that chat's files.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.filelist.PrjFileListWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(PrjFileListWrapper.class)
public class ShadowPrjFileListWrapper
{
	@Implementation
	public static int getFileCount(boolean isSearch)
	{
		return isSearch ? CoreFiles.projectSearchRows().size() : CoreFiles.projectRows().size();
	}

	@Implementation
	public static JniParameter getFileInfo(boolean isSearch, int index)
	{
		return isSearch ? CoreFiles.projectSearchRows().get(index) : CoreFiles.projectRows().get(index);
	}

	/**
	 * Searches the transfers for the text in their names; the search list changes.
	 */
	@Implementation
	public static void execSearch(String searchText)
	{
		CoreFiles.search("project", searchText);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				PrjFileListWrapper.onFileListChanged(false, false, true);
			}
		});
	}

	/**
	 * Whether a transfer was added since the Files screen last looked.
	 */
	@Implementation
	public static boolean checkTransmits()
	{
		return CoreFiles.list("project") != null
				&& CoreData.data().optJSONObject("files").optBoolean("newtransmits");
	}

	@Implementation
	public static void resetTransmits()
	{
		CoreFiles.list("project");
		CoreFiles.put(CoreData.data().optJSONObject("files"), "newtransmits", false);
	}

	@Implementation
	public static String getFileExt(String filename)
	{
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);
	}

	/**
	 * Forwards the project document to the chat of the session type and owner, as the callers pass
	 * them: the document's handle, the session type and the peer or group.
	 */
	@Implementation
	public static void ForwardFile(long znFile, String sessionType, long ownerID)
	{
		JSONObject document = ShadowProjectFileData.document((int)(znFile / ShadowProjectFileData.HANDLES), (int)(znFile % ShadowProjectFileData.HANDLES));
		long time = document.optLong("time") * ShadowSessionListWrapper.MICROS;
		JSONObject entry = new JSONObject();
		CoreFiles.put(entry, "name", document.optString("name"));
		CoreFiles.put(entry, "size", JavaNativeWrapper.NativeFormatFileSize(document.optLong("size")));
		CoreFiles.put(entry, "dt", JavaNativeWrapper.NativeFormatTime(time, "%Y-%m-%d"));
		CoreFiles.put(entry, "smt", JavaNativeWrapper.NativeFormatTime(time, "%Y-%m-%d %H:%M"));
		CoreFiles.put(entry, "isfolder", document.optInt("type"));
		CoreFiles.put(entry, "srvstatus", 151);
		CoreFiles.forward(entry, sessionType, ownerID);
	}

	/**
	 * Uploads the files f0, f1, ... of param into the folder of the project; each becomes a
	 * document of the folder when its transfer ends.
	 */
	@Implementation
	public static void addSendFiles(final int projectID, final int folderID, int fileCount, JniParameter param)
	{
		for (int i = 0; i < fileCount; i++)
		{
			final File file = new File(param.getStringValue("f" + i));
			CoreFiles.transfer(file.getName(), JavaNativeWrapper.NativeFormatFileSize(file.length()), true, new Runnable() {
				@Override
				public void run()
				{
					JSONObject document = new JSONObject();
					CoreFiles.put(document, "project", projectID);
					CoreFiles.put(document, "fileid", ShadowProjectFileData.nextFileID());
					CoreFiles.put(document, "parent", folderID);
					CoreFiles.put(document, "type", 0);
					CoreFiles.put(document, "name", file.getName());
					CoreFiles.put(document, "size", file.length());
					CoreFiles.put(document, "time", file.lastModified() / 1000);
					CoreFiles.put(document, "sender", CoreFiles.selfPeerID());
					ShadowProjectFileData.documents().put(document);
					ShadowProjectFileData.notifyFolder(projectID, folderID, 6);
				}
			});
		}
	}
}
