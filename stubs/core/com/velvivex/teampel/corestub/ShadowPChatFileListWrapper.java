// Stand-in for the native client core: the file list of a personal chat, from "personalchat" (the
// files that the two exchanged, under a heading for each date) and "personaltransfers" (their
// transfers, "wait" while a file the peer sent waits to be accepted) of "files" in core-data.json,
// the summary that the chat's file button shows, the sending and downloading of a file, which the
// stand-in runs to its end, and the accepting and refusing of a waiting file.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.filelist.PChatFileListWrapper;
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

@Implements(PChatFileListWrapper.class)
public class ShadowPChatFileListWrapper
{
	private static List<JniParameter> historyRows(long peerID, List<JSONObject> rowEntries)
	{
		return CoreFiles.historyRows("personalchat", "peer", peerID, rowEntries);
	}

	private static List<JniParameter> transmitRows(long peerID)
	{
		return CoreFiles.transmitRows("personaltransfers", "peer", peerID);
	}

	@Implementation
	public static boolean noTransmitFile(long peerID)
	{
		return CoreFiles.chatEntries("personaltransfers", "peer", peerID, null).isEmpty();
	}

	@Implementation
	public static int getFileCount(long peerID, boolean issend, boolean transmit)
	{
		return transmit ? transmitRows(peerID).size() : historyRows(peerID, new ArrayList<JSONObject>()).size();
	}

	@Implementation
	public static JniParameter getFileInfo(long peerID, boolean issend, int index, boolean transmit)
	{
		return transmit ? transmitRows(peerID).get(index) : historyRows(peerID, new ArrayList<JSONObject>()).get(index);
	}

	/**
	 * What the chat's file button shows: the transfers, those running, and those that wait to be
	 * accepted.
	 */
	@Implementation
	public static JniParameter getFileRemind(long peerID)
	{
		JniParameter remind = new JniParameter();
		remind.setIntValue("fcount", CoreFiles.chatEntries("personaltransfers", "peer", peerID, null).size());
		int waiting = CoreFiles.waitingEntries("personaltransfers", "peer", peerID).size();
		remind.setIntValue("process", CoreFiles.chatEntries("personaltransfers", "peer", peerID, false).size() - waiting);
		remind.setIntValue("attention", waiting);
		return remind;
	}

	/**
	 * The list comes from the server: the transfers (true) or the files (false).
	 */
	@Implementation
	public static void loadFileList(final long peerID, final boolean transmit)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				PChatFileListWrapper.onLoadFileList((int)peerID, 2, getFileCount(peerID, false, transmit), true, transmit);
				if (!transmit)
					PChatFileListWrapper.onFileListChanged((int)peerID, false, true, false);
			}
		});
	}

	private static void run(final long peerID, final boolean send, final JSONObject entry, Runnable done)
	{
		CoreFiles.put(entry, "peer", peerID);
		CoreFiles.list("personaltransfers").put(entry);
		CoreFiles.run(entry, new CoreFiles.TransferEvents() {
			@Override
			public void listChanged()
			{
				PChatFileListWrapper.onFileListChanged((int)peerID, send, false, true);
				PChatFileListWrapper.onFileListChanged((int)peerID, send, false, false);
			}

			@Override
			public void itemChanged(JSONObject entry)
			{
				List<JniParameter> rows = transmitRows(peerID);
				int row = CoreFiles.rowOf(rows, entry.optString("unikey"));
				if (row >= 0)
					PChatFileListWrapper.onFileItemChanged((int)peerID, send, row, rows.get(row), true);
			}
		}, done);
	}

	/**
	 * Sends the files f0, f1, ... of info to the peer; each joins the files of the chat when its
	 * transfer ends.
	 */
	@Implementation
	public static void addSendFiles(final long peerID, int numFiles, JniParameter info)
	{
		for (int i = 0; i < numFiles; i++)
		{
			final File file = new File(info.getStringValue("f" + i));
			final JSONObject entry = CoreFiles.transferEntry(file.getName(),
					com.velvivex.teampel.JavaNativeWrapper.NativeFormatFileSize(file.length()), true);
			run(peerID, true, entry, new Runnable() {
				@Override
				public void run()
				{
					Date now = new Date(file.lastModified());
					JSONObject sent = new JSONObject();
					CoreFiles.put(sent, "peer", peerID);
					CoreFiles.put(sent, "unikey", entry.optString("unikey"));
					CoreFiles.put(sent, "name", file.getName());
					CoreFiles.put(sent, "size", entry.optString("size"));
					CoreFiles.put(sent, "dt", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
					CoreFiles.put(sent, "smt", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(now));
					CoreFiles.put(sent, "issend", 1);
					CoreFiles.put(sent, "haslf", 1);
					CoreFiles.put(sent, "isfolder", 0);
					CoreFiles.put(sent, "srvstatus", 151);
					CoreFiles.list("personalchat").put(sent);
				}
			});
		}
	}

	/**
	 * Accepts the waiting file of the transfer row: it downloads, and then joins the files of the
	 * chat with its local copy.
	 */
	@Implementation
	public static void addDownloadFile(final long peerID, int index)
	{
		List<JSONObject> rowEntries = new ArrayList<JSONObject>();
		CoreFiles.transmitRows("personaltransfers", "peer", peerID, rowEntries);
		final JSONObject entry = rowEntries.get(index);
		entry.remove("wait");
		CoreFiles.remove("personaltransfers", entry);
		run(peerID, false, entry, new Runnable() {
			@Override
			public void run()
			{
				JSONObject received = new JSONObject();
				for (String key : new String[] {"peer", "unikey", "name", "size", "dt", "smt", "isfolder"})
					CoreFiles.put(received, key, entry.opt(key));
				CoreFiles.put(received, "issend", 0);
				CoreFiles.put(received, "haslf", 1);
				CoreFiles.put(received, "srvstatus", 151);
				CoreFiles.list("personalchat").put(received);
			}
		});
	}

	/**
	 * Refuses the waiting file of the transfer row (issend false) or cancels the transfer (true):
	 * it ends there, ignored (TPFileStatus_Ignore).
	 */
	@Implementation
	public static void ignoreFile(final long peerID, final boolean issend, int index)
	{
		List<JSONObject> rowEntries = new ArrayList<JSONObject>();
		CoreFiles.transmitRows("personaltransfers", "peer", peerID, rowEntries);
		JSONObject entry = rowEntries.get(index);
		entry.remove("wait");
		CoreFiles.put(entry, "done", true);
		CoreFiles.put(entry, "filestatus", 103);
		CoreFiles.put(entry, "iscancel", issend ? 1 : 0);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				PChatFileListWrapper.onFileListChanged((int)peerID, issend, false, true);
				PChatFileListWrapper.onFileListChanged((int)peerID, issend, false, false);
			}
		});
	}

	/**
	 * Downloads the file of the history row, after which it has its local copy.
	 */
	@Implementation
	public static void downloadHistoryFile(long peerID, int index)
	{
		List<JSONObject> rowEntries = new ArrayList<JSONObject>();
		historyRows(peerID, rowEntries);
		final JSONObject file = rowEntries.get(index);
		run(peerID, false, CoreFiles.transferEntry(file.optString("name"), file.optString("size"), false), new Runnable() {
			@Override
			public void run()
			{
				CoreFiles.put(file, "haslf", 1);
			}
		});
	}
}
