// Stand-in for the native client core: the file list of a group chat, from "groupchat" (the
// group's files, under a heading for each date) and "grouptransfers" (its transfers) of "files" in
// core-data.json, and the download of a file of the group and the sending of a file to it, which
// the stand-in runs to their end; its files are deleted and forwarded to other chats.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.filelist.GroupFileListWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

	private static void run(final long groupID, final boolean send, JSONObject entry, Runnable done)
	{
		CoreFiles.put(entry, "group", groupID);
		CoreFiles.list("grouptransfers").put(entry);
		CoreFiles.run(entry, new CoreFiles.TransferEvents() {
			@Override
			public void listChanged()
			{
				GroupFileListWrapper.onFileListChanged((int)groupID, send, false, true);
				GroupFileListWrapper.onFileListChanged((int)groupID, send, false, false);
			}

			@Override
			public void itemChanged(JSONObject entry)
			{
				List<JniParameter> rows = transmitRows(groupID);
				int row = CoreFiles.rowOf(rows, entry.optString("unikey"));
				if (row >= 0)
					GroupFileListWrapper.onFileItemChanged((int)groupID, send, row, rows.get(row), true);
			}
		}, done);
	}

	/**
	 * Sends the files f0, f1, ... of files to the group; each joins the group's files when its
	 * transfer ends.
	 */
	@Implementation
	public static void addSendFiles(final long groupID, int fileCount, JniParameter files)
	{
		for (int i = 0; i < fileCount; i++)
		{
			final File file = new File(files.getStringValue("f" + i));
			final JSONObject entry = CoreFiles.transferEntry(file.getName(),
					com.velvivex.teampel.JavaNativeWrapper.NativeFormatFileSize(file.length()), true);
			run(groupID, true, entry, new Runnable() {
				@Override
				public void run()
				{
					Date modified = new Date(file.lastModified());
					JSONObject sent = new JSONObject();
					CoreFiles.put(sent, "group", groupID);
					CoreFiles.put(sent, "unikey", entry.optString("unikey"));
					CoreFiles.put(sent, "name", file.getName());
					CoreFiles.put(sent, "size", entry.optString("size"));
					CoreFiles.put(sent, "dt", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(modified));
					CoreFiles.put(sent, "smt", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(modified));
					CoreFiles.put(sent, "issend", 1);
					CoreFiles.put(sent, "haslf", 1);
					CoreFiles.put(sent, "isfolder", 0);
					CoreFiles.put(sent, "srvstatus", 151);
					CoreFiles.list("groupchat").put(sent);
				}
			});
		}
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
		run(groupID, false, CoreFiles.transferEntry(file.optString("name"), file.optString("size"), false), new Runnable() {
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
