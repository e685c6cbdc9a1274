// Stand-in for the native client core: the broadcasts of core-data.json ("broadcasts": received,
// type 0; sent, type 1; drafts, type 2), the search over them, and the broadcast infos that the
// app writes and sends. A broadcast info's native pointer is its "handle"; an info made by
// createBroadcastInfo or cloneBroadcastInfo joins the broadcasts as a draft when it is saved.
// The server serves the received and the sent ones a page at a time, and the pictures of a
// broadcast that it holds ("images", by MD5); a "session.broadcast" session names its broadcast by
// the broadcast's handle as its id.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.broadcast.TeampelBroadcastWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Implements(TeampelBroadcastWrapper.class)
public class ShadowTeampelBroadcastWrapper
{
	/** infos made by the app that are not saved yet, by handle */
	private static HashMap<Long, JSONObject> sInfos = new HashMap<Long, JSONObject>();
	private static String sKeyword = "";
	/** the server's page of broadcasts */
	static final int PAGE = 20;
	/** how many received (0) and sent (1) broadcasts the core has been served */
	private static int[] sLoaded = {PAGE, PAGE};

	public static void reset()
	{
		sInfos.clear();
		sKeyword = "";
		sLoaded = new int[] {PAGE, PAGE};
	}

	private static JSONArray broadcasts()
	{
		JSONArray broadcasts = CoreData.data().optJSONArray("broadcasts");
		if (broadcasts == null)
		{
			broadcasts = new JSONArray();
			ShadowGroupListData.put(CoreData.data(), "broadcasts", broadcasts);
		}
		return broadcasts;
	}

	/**
	 * The broadcasts of a type that the core has been served, or those of them whose subject holds
	 * the search keyword.
	 */
	private static List<JSONObject> list(int aux, boolean isSearch)
	{
		List<JSONObject> all = all(aux, isSearch);
		if (aux == TeampelBroadcastWrapper.JTPBroadcastType_Draft || all.size() <= sLoaded[aux])
			return all;
		return all.subList(0, sLoaded[aux]);
	}

	private static List<JSONObject> all(int aux, boolean isSearch)
	{
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray broadcasts = broadcasts();
		for (int i = 0; i < broadcasts.length(); i++)
		{
			JSONObject broadcast = broadcasts.optJSONObject(i);
			if (broadcast.optInt("type") != aux)
				continue;
			if (isSearch && (sKeyword.isEmpty()
					|| !broadcast.optString("subject").toLowerCase().contains(sKeyword.toLowerCase())))
				continue;
			list.add(broadcast);
		}
		return list;
	}

	private static JSONObject item(int aux, boolean isSearch, int seq)
	{
		List<JSONObject> list = list(aux, isSearch);
		return seq >= 0 && seq < list.size() ? list.get(seq) : new JSONObject();
	}

	private static JSONObject info(long ptr)
	{
		JSONObject info = sInfos.get(ptr);
		if (info == null)
			info = CoreData.find("broadcasts", "handle", ptr);
		return info == null ? new JSONObject() : info;
	}

	private static JSONArray recipients(JSONObject info)
	{
		JSONArray recipients = info.optJSONArray("recipients");
		return recipients == null ? new JSONArray() : recipients;
	}

	private static long newInfo(JSONObject from)
	{
		long handle = 400;
		JSONArray broadcasts = broadcasts();
		for (int i = 0; i < broadcasts.length(); i++)
			handle = Math.max(handle, broadcasts.optJSONObject(i).optLong("handle"));
		for (Long used : sInfos.keySet())
			handle = Math.max(handle, used);
		handle++;
		JSONObject info = new JSONObject();
		ShadowGroupListData.put(info, "handle", handle);
		ShadowGroupListData.put(info, "type", TeampelBroadcastWrapper.JTPBroadcastType_Draft);
		ShadowGroupListData.put(info, "subject", from.optString("subject"));
		ShadowGroupListData.put(info, "cnt", from.optString("cnt"));
		JSONArray recipients = new JSONArray();
		for (int i = 0; i < recipients(from).length(); i++)
			recipients.put(recipients(from).optLong(i));
		ShadowGroupListData.put(info, "recipients", recipients);
		sInfos.put(handle, info);
		return handle;
	}

	private static JniParameter parameter(JSONObject info)
	{
		JniParameter para = new JniParameter();
		para.setStringValue(TeampelBroadcastWrapper.BDINFOKEY_SUBJECT, info.optString("subject"));
		para.setStringValue(TeampelBroadcastWrapper.BDINFOKEY_SENDER, info.optString("sender"));
		para.setStringValue(TeampelBroadcastWrapper.BDINFOKEY_DATETIME, info.optString("datetime"));
		para.setIntValue(TeampelBroadcastWrapper.BDINFOKEY_THIRD, info.optBoolean("thirdparty") ? 1 : 0);
		para.setIntValue("reddot", info.optBoolean("unread") ? 1 : 0);
		para.setStringValue("desc", info.optString("desc"));
		return para;
	}

	private static void notifyChanged()
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				TeampelBroadcastWrapper.onBroadcastsChanged(false);
			}
		});
	}

	/**
	 * The received (true) or sent ones: the first page, or with more, the next page too.
	 */
	@Implementation
	public static boolean queryBroadcasts(boolean received, boolean more)
	{
		int aux = received ? TeampelBroadcastWrapper.JTPBroadcastType_Recv : TeampelBroadcastWrapper.JTPBroadcastType_Send;
		sLoaded[aux] = more ? sLoaded[aux] + PAGE : Math.max(sLoaded[aux], PAGE);
		notifyChanged();
		return true;
	}

	@Implementation
	public static boolean hasMoreBroadcasts(boolean received)
	{
		int aux = received ? TeampelBroadcastWrapper.JTPBroadcastType_Recv : TeampelBroadcastWrapper.JTPBroadcastType_Send;
		return all(aux, false).size() > sLoaded[aux];
	}

	/**
	 * The second argument is the search flag and the third is not told apart, as the screens
	 * call it: the list with (type, isSearch, false), the counters with (type, false, true).
	 */
	@Implementation
	public static int getBroadcastCount(int aux, boolean isSearch, boolean flag)
	{
		return list(aux, isSearch).size();
	}

	@Implementation
	public static long getBroadcastInfoPtr(int aux, boolean isSearch, int seq)
	{
		return item(aux, isSearch, seq).optLong("handle");
	}

	@Implementation
	public static JniParameter getBroadcastInfo(int aux, boolean isSearch, int seq)
	{
		return parameter(item(aux, isSearch, seq));
	}

	@Implementation
	public static JniParameter getBroadcastInfo2(long bdinfoptr)
	{
		return parameter(info(bdinfoptr));
	}

	/**
	 * The broadcast of a "session.broadcast" session, whose id is the broadcast's handle.
	 */
	@Implementation
	public static JniParameter getBroadcastInfoBySession(long session)
	{
		long handle = Long.parseLong(ShadowSessionListWrapper.getSessionID(session));
		JniParameter para = parameter(info(handle));
		para.setLongValue("ptr", handle);
		return para;
	}

	@Implementation
	public static long createBroadcastInfo()
	{
		return newInfo(new JSONObject());
	}

	@Implementation
	public static long cloneBroadcastInfo(int aux, boolean isSearch, int seq)
	{
		return newInfo(item(aux, isSearch, seq));
	}

	@Implementation
	public static void deleteBroadcast(int aux, boolean isSearch, int seq)
	{
		JSONObject item = item(aux, isSearch, seq);
		JSONArray broadcasts = broadcasts();
		for (int i = 0; i < broadcasts.length(); i++)
			if (broadcasts.optJSONObject(i) == item)
				broadcasts.remove(i);
		notifyChanged();
	}

	/**
	 * Subject and content; a new info joins the drafts.
	 */
	@Implementation
	public static void saveBroadcastInfo(long bdinfoptr, boolean isnew, JniParameter paraInfo)
	{
		JSONObject info = info(bdinfoptr);
		ShadowGroupListData.put(info, "subject", paraInfo.getStringValue(TeampelBroadcastWrapper.BDINFOKEY_SUBJECT));
		ShadowGroupListData.put(info, "cnt", paraInfo.getStringValue(TeampelBroadcastWrapper.BDINFOKEY_CONTENT));
		if (isnew && sInfos.remove(bdinfoptr) != null)
			broadcasts().put(info);
		notifyChanged();
	}

	@Implementation
	public static JniParameter loadBroadcastContent(long bdinfoptr, boolean isSearch)
	{
		JSONObject info = info(bdinfoptr);
		JniParameter para = new JniParameter();
		para.setIntValue(TeampelBroadcastWrapper.BDINFOKEY_HASCONTENT, 1);
		para.setStringValue(TeampelBroadcastWrapper.BDINFOKEY_CONTENT, info.optString("cnt"));
		return para;
	}

	/**
	 * 1: no subject, 2: no recipients, 3: no content, 0: ready to send.
	 */
	@Implementation
	public static int checkBroadcastInfo(long bdinfoptr)
	{
		JSONObject info = info(bdinfoptr);
		if (info.optString("subject").trim().isEmpty())
			return 1;
		if (recipients(info).length() == 0)
			return 2;
		if (info.optString("cnt").trim().isEmpty())
			return 3;
		return 0;
	}

	@Implementation
	public static void execSearch(String keyword)
	{
		sKeyword = keyword == null ? "" : keyword;
	}

	/**
	 * The broadcast goes out from the signed-in user and joins the sent ones.
	 */
	@Implementation
	public static void sendBroadcastInfo(long bdinfo_ptr)
	{
		JSONObject info = info(bdinfo_ptr);
		if (sInfos.remove(bdinfo_ptr) != null)
			broadcasts().put(info);
		JSONObject user = CoreData.find("users", "userid", TUserWrapper.curUser());
		ShadowGroupListData.put(info, "type", TeampelBroadcastWrapper.JTPBroadcastType_Send);
		ShadowGroupListData.put(info, "sender", user == null ? "" : user.optString("name"));
		ShadowGroupListData.put(info, "datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis())));
		ShadowGroupListData.put(info, "desc", info.optString("cnt").replaceAll("<[^>]*>", ""));
		notifyChanged();
	}

	@Implementation
	public static boolean ackBroadcast(long bdinfo_ptr)
	{
		JSONObject info = info(bdinfo_ptr);
		if (!info.optBoolean("unread"))
			return false;
		ShadowGroupListData.put(info, "unread", false);
		notifyChanged();
		return true;
	}

	@Implementation
	public static int getBroadcastUsers(long bdinfo_ptr)
	{
		return recipients(info(bdinfo_ptr)).length();
	}

	@Implementation
	public static long getBroadcastUser(long bdinfo_ptr, int user_seq)
	{
		return recipients(info(bdinfo_ptr)).optLong(user_seq);
	}

	@Implementation
	public static void saveBroadcastUsers(long bdinfo_ptr, int userids[])
	{
		JSONArray recipients = new JSONArray();
		for (int i = 0; userids != null && i < userids.length; i++)
			recipients.put(userids[i]);
		ShadowGroupListData.put(info(bdinfo_ptr), "recipients", recipients);
	}

	/**
	 * A picture of the broadcast, by MD5: at hand once it is in the core's folder; else the server
	 * sends it when it holds it (the broadcast's "images") and the core tells of the result.
	 */
	@Implementation
	public static JniParameter downloadImage(long bdinfo_ptr, final String attkey)
	{
		final File file = new File(CoreData.folder("broadcastimages"), attkey + ".png");
		if (!file.isFile())
		{
			final boolean held = ShadowTeampelNote.held(info(bdinfo_ptr), attkey);
			CoreData.post(new Runnable() {
				@Override
				public void run()
				{
					if (held)
						CoreData.downloadPicture(attkey, file);
					TeampelBroadcastWrapper.onBroadcastImageDownloaded(image(attkey, file));
				}
			});
		}
		return image(attkey, file);
	}

	private static JniParameter image(String md5, File file)
	{
		JniParameter para = new JniParameter();
		para.setStringValue("md5", md5);
		para.setIntValue("hasimg", file.isFile() ? 1 : 0);
		para.setStringValue("path", file.isFile() ? file.getAbsolutePath() : "");
		return para;
	}
}
