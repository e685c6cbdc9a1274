// Stand-in for the native client core: the file lists of core-data.json ("files": the personal,
// group and project lists; "projectfiles": the documents of the projects) and the transfers that
// a job starts, which the stand-in runs to their end on the main looper: half done a second after
// the start, complete a second later. Also the file lists of the group chats ("groupchat": the
// group's files, "grouptransfers": the group's transfers).
package com.velvivex.teampel.corestub;

import android.os.Handler;
import android.os.Looper;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.filelist.PrjFileListWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CoreFiles
{
	static final long STEP_MS = 1000;
	private static int sNextKey = 1;

	public static void reset()
	{
		sNextKey = 1;
		ShadowProjectFileData.reset();
		ShadowProjectData.reset();
		ShadowProjectListData.reset();
	}

	/** one of the lists of "files": "personal", "group" or "project" */
	static JSONArray list(String name)
	{
		JSONObject files = CoreData.data().optJSONObject("files");
		if (files == null)
		{
			files = new JSONObject();
			put(CoreData.data(), "files", files);
		}
		JSONArray list = files.optJSONArray(name);
		if (list == null)
		{
			list = new JSONArray();
			put(files, name, list);
		}
		return list;
	}

	/** the entries of a local list; a search keeps those whose name holds the search text */
	static List<JSONObject> entries(String name, boolean issearch)
	{
		List<JSONObject> entries = new ArrayList<JSONObject>();
		JSONArray list = list(name);
		String text = CoreData.data().optJSONObject("files").optString(name + ".search", "").toLowerCase();
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject entry = list.optJSONObject(i);
			if (!issearch || (!text.isEmpty() && entry.optString("name").toLowerCase().contains(text)))
				entries.add(entry);
		}
		return entries;
	}

	static void search(String name, String text)
	{
		put(CoreData.data().optJSONObject("files"), name + ".search", text == null ? "" : text);
	}

	/** removes the entry from its list */
	static void remove(String name, JSONObject entry)
	{
		JSONArray list = list(name);
		for (int i = 0; i < list.length(); i++)
			if (list.optJSONObject(i) == entry)
				list.remove(i);
	}

	/** where the core keeps the local copy of a file of the lists */
	static String localPath(String name)
	{
		return new File(CoreData.folder(ApplicationWrapper.GetUserAccount() + "/files"), name).getAbsolutePath();
	}

	/**
	 * An entry as the core hands it to Java: its fields, its size also as the simple size
	 * ("ssize"), and the path of its local copy, which is on disk when the entry has one.
	 */
	static JniParameter info(JSONObject entry)
	{
		JniParameter info = new JniParameter();
		for (Iterator<String> keys = entry.keys(); keys.hasNext();)
		{
			String key = keys.next();
			Object value = entry.opt(key);
			if (value instanceof Integer)
				info.setIntValue(key, (Integer)value);
			else if (value instanceof Boolean)
				info.setIntValue(key, ((Boolean)value) ? 1 : 0);
			else
				info.setStringValue(key, String.valueOf(value));
		}
		info.setStringValue("ssize", entry.optString("size"));
		String path = localPath(entry.optString("name"));
		info.setStringValue("path", path);
		int dot = entry.optString("name").lastIndexOf('.');
		info.setStringValue("ext", dot < 0 ? "" : entry.optString("name").substring(dot + 1));
		info.setIntValue("hasfid", 1);
		if (entry.optInt("haslf") == 1)
		{
			try
			{
				File file = new File(path);
				if (entry.optInt("isfolder") == 1)
					file.mkdirs();
				else
					file.createNewFile();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		return info;
	}

	/**
	 * The rows of the project list: a heading and the running transfers, then a heading and the
	 * finished ones.
	 */
	static List<JniParameter> projectRows()
	{
		return projectRows(list("project"));
	}

	/** the rows of the project list's search: those of the transfers whose name holds the text */
	static List<JniParameter> projectSearchRows()
	{
		JSONArray found = new JSONArray();
		for (JSONObject entry : entries("project", true))
			found.put(entry);
		return projectRows(found);
	}

	static List<JniParameter> projectRows(JSONArray list)
	{
		List<JniParameter> rows = new ArrayList<JniParameter>();
		for (int ftype = 1; ftype <= 2; ftype++)
		{
			List<JSONObject> entries = new ArrayList<JSONObject>();
			for (int i = 0; i < list.length(); i++)
				if (list.optJSONObject(i).optBoolean("done") == (ftype == 2))
					entries.add(list.optJSONObject(i));
			if (entries.isEmpty())
				continue;
			addSection(rows, ftype, entries);
		}
		return rows;
	}

	/**
	 * A heading of the type (1 running, 2 finished) with its count, and the transfers under it.
	 */
	static void addSection(List<JniParameter> rows, int ftype, List<JSONObject> entries)
	{
		JniParameter section = new JniParameter();
		section.setIntValue("issection", 1);
		section.setIntValue("ftype", ftype);
		section.setIntValue("fcount", entries.size());
		rows.add(section);
		for (JSONObject entry : entries)
		{
			JniParameter info = info(entry);
			info.setIntValue("ftype", ftype);
			info.setIntValue("transmiting", ftype == 1 ? 1 : 0);
			rows.add(info);
		}
	}

	static int rowOf(String unikey)
	{
		return rowOf(projectRows(), unikey);
	}

	static int rowOf(List<JniParameter> rows, String unikey)
	{
		for (int i = 0; i < rows.size(); i++)
			if (unikey.equals(rows.get(i).getStringValue("unikey")))
				return i;
		return -1;
	}

	/** what a running transfer tells Java */
	interface TransferEvents
	{
		void listChanged();
		void itemChanged(JSONObject entry);
	}

	/** a new transfer of the file, not yet in any list */
	static JSONObject transferEntry(String name, String size, boolean upload)
	{
		JSONObject entry = new JSONObject();
		put(entry, "unikey", "t" + (sNextKey++));
		put(entry, "name", name);
		put(entry, "size", size);
		put(entry, "user", selfName());
		put(entry, "src", "");
		put(entry, "dt", "");
		put(entry, "issend", upload ? 1 : 0);
		put(entry, "isupload", upload ? 1 : 0);
		put(entry, "haslf", upload ? 1 : 0);
		put(entry, "isfolder", 0);
		put(entry, "percent", 0);
		put(entry, "speed", "0");
		put(entry, "done", false);
		return entry;
	}

	/**
	 * Runs a transfer that is in its list: the list changes, the row's progress changes, and at
	 * the end the transfer is done (TPFileStatus_OK), done runs and the list changes; a transfer
	 * stopped on the way (done) goes no further.
	 */
	static void run(final JSONObject entry, final TransferEvents events, final Runnable done)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				events.listChanged();
			}
		});
		Handler main = new Handler(Looper.getMainLooper());
		main.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (entry.optBoolean("done"))
					return;
				put(entry, "percent", 50);
				put(entry, "speed", "20");
				events.itemChanged(entry);
			}
		}, STEP_MS);
		main.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (entry.optBoolean("done"))
					return;
				put(entry, "percent", 100);
				put(entry, "haslf", 1);
				put(entry, "filestatus", 101);
				put(entry, "done", true);
				if (done != null)
					done.run();
				events.listChanged();
			}
		}, 2 * STEP_MS);
	}

	/**
	 * Adds a transfer to the project list and runs it.
	 */
	static void transfer(String name, String size, final boolean upload, Runnable done)
	{
		JSONObject entry = transferEntry(name, size, upload);
		list("project").put(entry);
		put(CoreData.data().optJSONObject("files"), "newtransmits", true);
		run(entry, new TransferEvents() {
			@Override
			public void listChanged()
			{
				PrjFileListWrapper.onFileListChanged(upload, false, false);
			}

			@Override
			public void itemChanged(JSONObject entry)
			{
				int row = rowOf(entry.optString("unikey"));
				if (row >= 0)
					PrjFileListWrapper.onFileItemChanged(upload, row, projectRows().get(row), false);
			}
		}, done);
	}

	/**
	 * The entries of a chat's list ("groupchat", "grouptransfers", "personalchat",
	 * "personaltransfers") whose owner field ("group", "peer") is the id; done picks the finished
	 * or running transfers, null all.
	 */
	static List<JSONObject> chatEntries(String list, String owner, long id, Boolean done)
	{
		List<JSONObject> entries = new ArrayList<JSONObject>();
		JSONArray all = list(list);
		for (int i = 0; i < all.length(); i++)
		{
			JSONObject entry = all.optJSONObject(i);
			if (entry.optLong(owner) == id && (done == null || entry.optBoolean("done") == done))
				entries.add(entry);
		}
		return entries;
	}

	/** a chat's files under their date headings (ftype 3), the entries beside the rows */
	static List<JniParameter> historyRows(String list, String owner, long id, List<JSONObject> rowEntries)
	{
		List<JniParameter> rows = new ArrayList<JniParameter>();
		String date = null;
		for (JSONObject entry : chatEntries(list, owner, id, null))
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
			rows.add(info(entry));
			rowEntries.add(entry);
		}
		return rows;
	}

	/** a chat's files that wait to be accepted ("wait") */
	static List<JSONObject> waitingEntries(String list, String owner, long id)
	{
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (JSONObject entry : chatEntries(list, owner, id, false))
			if (entry.optBoolean("wait"))
				entries.add(entry);
		return entries;
	}

	/**
	 * A chat's transfers: the files that wait to be accepted, the running ones, then the finished
	 * ones; the entries beside the rows.
	 */
	static List<JniParameter> transmitRows(String list, String owner, long id, List<JSONObject> rowEntries)
	{
		List<JniParameter> rows = new ArrayList<JniParameter>();
		for (int ftype = 0; ftype <= 2; ftype++)
		{
			List<JSONObject> entries = ftype == 0 ? waitingEntries(list, owner, id) : chatEntries(list, owner, id, ftype == 2);
			if (ftype == 1)
				entries.removeAll(waitingEntries(list, owner, id));
			if (entries.isEmpty())
				continue;
			addSection(rows, ftype, entries);
			rowEntries.add(null);
			rowEntries.addAll(entries);
		}
		return rows;
	}

	static List<JniParameter> transmitRows(String list, String owner, long id)
	{
		return transmitRows(list, owner, id, new ArrayList<JSONObject>());
	}

	/**
	 * A file of a chat goes to the chat of the session ("session.personalchat": the peer,
	 * "session.groupchat": the group): the user sends a copy there.
	 */
	static void forward(JSONObject entry, String sessionType, long ownerID)
	{
		String list = sessionType.equals("session.groupchat") ? "groupchat" : "personalchat";
		if (!list.equals("groupchat") && !sessionType.equals("session.personalchat"))
			return;
		JSONObject copy = new JSONObject();
		for (String key : new String[] { "name", "size", "dt", "smt", "haslf", "isfolder", "srvstatus" })
			put(copy, key, entry.opt(key));
		put(copy, "unikey", "fw" + sNextKey++);
		put(copy, list.equals("groupchat") ? "group" : "peer", ownerID);
		put(copy, "issend", 1);
		list(list).put(copy);
	}

	static String selfName()
	{
		JSONObject account = CoreData.find("accounts", "account", ApplicationWrapper.GetUserAccount());
		JSONObject user = account == null ? null : CoreData.find("users", "userid", account.optInt("userid"));
		return user == null ? "" : user.optString("name");
	}

	static long selfPeerID()
	{
		JSONObject account = CoreData.find("accounts", "account", ApplicationWrapper.GetUserAccount());
		JSONObject user = account == null ? null : CoreData.find("users", "userid", account.optInt("userid"));
		return user == null ? 0 : user.optLong("peerid");
	}

	static void put(JSONObject object, String key, Object value)
	{
		try
		{
			object.put(key, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
