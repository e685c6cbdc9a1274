// Stand-in for the native client core: the file list of a group chat, from "groupchat" (the
// group's files, under a heading for each date) and "grouptransfers" (its transfers) of "files" in
// core-data.json, and the download of a file of the group, which the stand-in runs to its end; its
// files are deleted and forwarded to other chats.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.filelist.GroupFileListWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GroupFileListWrapper.class)
public class ShadowGroupFileListWrapper
{
	private static List<JniParameter> historyRows(long groupID, List<JSONObject> rowEntries)
	{
		return CoreFiles.historyRows("groupchat", "group", groupID, rowEntries);
	}

	private static List<JniParameter> transmitRows(long groupID)
	{
		return CoreFiles.transmitRows("grouptransfers", "group", groupID);
	}

	private static List<JniParameter> rows(long groupID, boolean transmit)
	{
		return transmit ? transmitRows(groupID) : historyRows(groupID, new ArrayList<JSONObject>());
	}

	@Implementation
	public static boolean noTransmitFile(long groupID)
	{
		return CoreFiles.chatEntries("grouptransfers", "group", groupID, null).isEmpty();
	}

	@Implementation
	public static int getFileCount(long groupID, boolean issearch, boolean transmit)
	{
		return rows(groupID, transmit).size();
	}

	@Implementation
	public static JniParameter getFileInfo(long groupID, boolean issearch, int index, boolean transmit)
	{
		return rows(groupID, transmit).get(index);
	}

	/**
	 * The list comes from the server: loaded, then changed.
	 */
	@Implementation
	public static void loadFileList(final long groupID, boolean reload)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				GroupFileListWrapper.onLoadFileList((int)groupID, 2, getFileCount(groupID, false, false), false, false);
				GroupFileListWrapper.onFileListChanged((int)groupID, false, true, false);
			}
		});
	}

	/**
	 * Downloads the file of the history row: a transfer of the group, after which the file has
	 * its local copy.
	 */
	@Implementation
	public static void downloadHistoryFile(final long groupID, int index)
	{
		List<JSONObject> rowEntries = new ArrayList<JSONObject>();
		historyRows(groupID, rowEntries);
		final JSONObject file = rowEntries.get(index);
		JSONObject entry = CoreFiles.transferEntry(file.optString("name"), file.optString("size"), false);
		CoreFiles.put(entry, "group", groupID);
		CoreFiles.list("grouptransfers").put(entry);
		CoreFiles.run(entry, new CoreFiles.TransferEvents() {
			@Override
			public void listChanged()
			{
				GroupFileListWrapper.onFileListChanged((int)groupID, false, false, true);
				GroupFileListWrapper.onFileListChanged((int)groupID, false, false, false);
			}

			@Override
			public void itemChanged(JSONObject entry)
			{
				List<JniParameter> rows = transmitRows(groupID);
				int row = CoreFiles.rowOf(rows, entry.optString("unikey"));
				if (row >= 0)
					GroupFileListWrapper.onFileItemChanged((int)groupID, false, row, rows.get(row), true);
			}
		}, new Runnable() {
			@Override
			public void run()
			{
				CoreFiles.put(file, "haslf", 1);
			}
		});
	}

	/**
	 * Deletes the file of the history row from the group's files.
	 */
	@Implementation
	public static void deleteFile(final long groupID, int index)
	{
		List<JSONObject> rowEntries = new ArrayList<JSONObject>();
		historyRows(groupID, rowEntries);
		CoreFiles.remove("groupchat", rowEntries.get(index));
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				GroupFileListWrapper.onFileListChanged((int)groupID, false, true, false);
			}
		});
	}

	@Implementation
	public static void ForwardFile(long groupID, String unikey, String owner_type, long owner_id, boolean ptt)
	{
		for (JSONObject entry : CoreFiles.chatEntries("groupchat", "group", groupID, null))
			if (entry.optString("unikey").equals(unikey))
				CoreFiles.forward(entry, owner_type, owner_id);
	}
}
