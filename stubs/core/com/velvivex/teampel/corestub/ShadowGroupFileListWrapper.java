// Stand-in for the native client core: the file list of a group chat, from "groupchat" (the
// group's files, under a heading for each date) and "grouptransfers" (its transfers) of "files" in
// core-data.json, and the download of a file of the group, which the stand-in runs to its end.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.filelist.GroupFileListWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GroupFileListWrapper.class)
public class ShadowGroupFileListWrapper
{
	private static List<JSONObject> entries(String list, long groupID, Boolean done)
	{
		List<JSONObject> entries = new ArrayList<JSONObject>();
		JSONArray all = CoreFiles.list(list);
		for (int i = 0; i < all.length(); i++)
		{
			JSONObject entry = all.optJSONObject(i);
			if (entry.optLong("group") == groupID && (done == null || entry.optBoolean("done") == done))
				entries.add(entry);
		}
		return entries;
	}

	/** the group's files under their date headings (ftype 3), the entries beside the rows */
	private static List<JniParameter> historyRows(long groupID, List<JSONObject> rowEntries)
	{
		List<JniParameter> rows = new ArrayList<JniParameter>();
		String date = null;
		for (JSONObject entry : entries("groupchat", groupID, null))
		{
			if (!entry.optString("dt").equals(date))
			{
				date = entry.optString("dt");
				JniParameter section = new JniParameter();
				section.setIntValue("issection", 1);
				section.setIntValue("ftype", 3);
				section.setStringValue("dt", date);
				rows.add(section);
				rowEntries.add(null);
			}
			rows.add(CoreFiles.info(entry));
			rowEntries.add(entry);
		}
		return rows;
	}

	private static List<JniParameter> transmitRows(long groupID)
	{
		List<JniParameter> rows = new ArrayList<JniParameter>();
		for (int ftype = 1; ftype <= 2; ftype++)
		{
			List<JSONObject> entries = entries("grouptransfers", groupID, ftype == 2);
			if (!entries.isEmpty())
				CoreFiles.addSection(rows, ftype, entries);
		}
		return rows;
	}

	private static List<JniParameter> rows(long groupID, boolean transmit)
	{
		return transmit ? transmitRows(groupID) : historyRows(groupID, new ArrayList<JSONObject>());
	}

	@Implementation
	public static boolean noTransmitFile(long groupID)
	{
		return entries("grouptransfers", groupID, null).isEmpty();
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
}
