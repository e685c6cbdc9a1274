// Stand-in for the native client core: the polls of core-data.json ("polls"), a poll's native
// pointer being its "handle" there; it makes, edits, sends, votes on, stops, searches and deletes
// them and tells Java through TeampelVoteWrapper's static on… methods, on the main looper.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.vote.TeampelVoteWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A poll: handle, state (0 in process, 1 draft, 2 ended, -1 made here and not yet sent), subject,
 * desc, type (1 single choice, 0 multiple), resulttype (0 none, 1 counts, 2 who voted), endtime
 * (ms), sender and users (peer ids), incself, reddot, options ({name, voters: [{peerid, time}],
 * picture: {guid, width, height}}). The core holds an option picture's thumbnail (an eighth of its
 * size) until it has downloaded the picture, which it keeps by guid.
 * The option indexes the user has ticked and not yet sent are the core's own, kept by handle. A
 * "session.vote" session names its poll by the poll's handle as its id.
 */
@Implements(TeampelVoteWrapper.class)
public class ShadowTeampelVoteWrapper
{
	private static final int STATE_UNSENT = -1;
	private static final int OP_SEND = 1;
	private static final int OP_VOTE = 2;
	private static final int OP_STOP = 3;
	private static final int OPTION_LIMIT = 32;
	/** the server's answers to a vote: the poll is gone, the user has voted already */
	private static final int ERR_NOTEXIST = 11;
	private static final int ERR_VOTED = 12;

	private static int sCurrVoteType = -1;
	private static String sSearch = "";
	private static HashMap<Long, List<Integer>> sChecked = new HashMap<Long, List<Integer>>();
	private static List<String> sDownloaded = new ArrayList<String>();

	public static void reset()
	{
		sCurrVoteType = -1;
		sSearch = "";
		sChecked.clear();
		sDownloaded.clear();
	}

	private static JSONArray polls()
	{
		JSONArray polls = CoreData.data().optJSONArray("polls");
		if (polls == null)
		{
			polls = new JSONArray();
			put(CoreData.data(), "polls", polls);
		}
		return polls;
	}

	private static JSONObject poll(long handle)
	{
		JSONObject poll = CoreData.find("polls", "handle", handle);
		return poll == null ? new JSONObject() : poll;
	}

	/** the polls of a list: of the type, or with search, those of them whose subject holds the text */
	private static List<JSONObject> list(int type, boolean search)
	{
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray polls = polls();
		for (int i = 0; i < polls.length(); i++)
		{
			JSONObject poll = polls.optJSONObject(i);
			if (poll.optInt("state") != type)
				continue;
			if (search && (sSearch.isEmpty()
					|| !poll.optString("subject").toLowerCase(Locale.ROOT).contains(sSearch.toLowerCase(Locale.ROOT))))
				continue;
			list.add(poll);
		}
		return list;
	}

	private static JSONObject at(int type, boolean search, int index)
	{
		List<JSONObject> list = list(type, search);
		return index >= 0 && index < list.size() ? list.get(index) : new JSONObject();
	}

	private static void put(JSONObject object, String key, Object value)
	{
		try
		{
			object.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static JSONArray array(JSONObject object, String key)
	{
		JSONArray array = object.optJSONArray(key);
		if (array == null)
		{
			array = new JSONArray();
			put(object, key, array);
		}
		return array;
	}

	private static JSONObject option(long voteInfo, int index)
	{
		JSONObject option = array(poll(voteInfo), "options").optJSONObject(index);
		return option == null ? new JSONObject() : option;
	}

	private static int myPeerId()
	{
		JSONObject account = CoreData.find("accounts", "account", ApplicationWrapper.GetUserAccount());
		JSONObject user = account == null ? null : CoreData.find("users", "userid", account.optInt("userid"));
		return user == null ? 0 : user.optInt("peerid");
	}

	private static String name(long peerid)
	{
		JSONObject user = CoreData.find("users", "peerid", peerid);
		return user == null ? "" : user.optString("name");
	}

	/** who is asked to vote: the recipients, and the sender too when the poll includes them */
	private static List<Integer> actors(JSONObject poll)
	{
		List<Integer> actors = new ArrayList<Integer>();
		for (int peerid : CoreData.ints(poll.optJSONArray("users")))
			if (!actors.contains(peerid))
				actors.add(peerid);
		int sender = poll.optInt("sender");
		if (poll.optInt("incself") != 0 && sender != 0 && !actors.contains(sender))
			actors.add(sender);
		return actors;
	}

	private static List<Integer> voted(JSONObject poll)
	{
		List<Integer> voted = new ArrayList<Integer>();
		JSONArray options = array(poll, "options");
		for (int i = 0; i < options.length(); i++)
		{
			JSONArray voters = array(options.optJSONObject(i), "voters");
			for (int j = 0; j < voters.length(); j++)
			{
				int peerid = voters.optJSONObject(j).optInt("peerid");
				if (!voted.contains(peerid))
					voted.add(peerid);
			}
		}
		return voted;
	}

	private static List<Integer> unknownVoters(JSONObject poll)
	{
		List<Integer> unknown = actors(poll);
		unknown.removeAll(voted(poll));
		return unknown;
	}

	private static String percent(JSONObject poll, int index)
	{
		if (poll.optInt("resulttype") == TeampelVoteWrapper.VOTE_RESULT_NONE)
			return "";
		int voted = voted(poll).size();
		JSONObject option = array(poll, "options").optJSONObject(index);
		int count = option == null ? 0 : array(option, "voters").length();
		return (voted == 0 ? 0 : count * 100 / voted) + "%";
	}

	private static String format(long millis, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(millis));
	}

	private static JniParameter opResult(JSONObject poll)
	{
		JniParameter para = new JniParameter();
		para.setLongValue(TeampelVoteWrapper.VINFOKEY_VOTEPTR, poll.optLong("handle"));
		para.setStringValue(TeampelVoteWrapper.VINFOKEY_SUBJECT, poll.optString("subject"));
		para.setStringValue(TeampelVoteWrapper.VINFOKEY_DESC, poll.optString("desc"));
		para.setIntValue(TeampelVoteWrapper.VINFOKEY_RESULT_TYPE, poll.optInt("resulttype"));
		return para;
	}

	private static void listChanged(final int type)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				TeampelVoteWrapper.onVoteListChanged(type);
			}
		});
	}

	private static void optionsChanged(final boolean result)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				TeampelVoteWrapper.onVoteOptionsChanged(result);
			}
		});
	}

	private static void opResponse(final int op, final JSONObject poll, final int error)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				TeampelVoteWrapper.onVoteOpResponse(op, opResult(poll), error);
			}
		});
	}

	// ---------------- lists ----------------

	@Implementation
	public static int getVoteCount(int type, boolean search)
	{
		return list(type, search).size();
	}

	@Implementation
	public static long getVoteInfoPtr(int type, boolean search, int index)
	{
		return at(type, search, index).optLong("handle");
	}

	@Implementation
	public static JniParameter getVoteInfo(int type, boolean search, int index)
	{
		JSONObject poll = at(type, search, index);
		JniParameter info = opResult(poll);
		info.setIntValue("reddot", poll.optInt("reddot"));
		info.setStringValue("sender", name(poll.optInt("sender")));
		info.setStringValue("endtime", format(poll.optLong("endtime"), "yyyy-MM-dd HH:mm"));
		JSONArray options = array(poll, "options");
		for (int i = 0; i < 2 && i < options.length(); i++)
		{
			String percent = percent(poll, i);
			info.setStringValue("opt" + (i + 1) + ".text", options.optJSONObject(i).optString("name"));
			info.setStringValue("opt" + (i + 1) + ".percentstr", percent);
			info.setIntValue("opt" + (i + 1) + ".percent", percent.isEmpty() ? 0 : Integer.parseInt(percent.replace("%", "")));
		}
		info.setIntValue("hasmore", options.length() > 2 ? 1 : 0);
		return info;
	}

	@Implementation
	public static int getCurrVoteType()
	{
		return sCurrVoteType;
	}

	@Implementation
	public static void setCurrVoteType(int type)
	{
		sCurrVoteType = type;
	}

	@Implementation
	public static void execSearch(String text)
	{
		sSearch = text == null ? "" : text;
	}

	@Implementation
	public static void deleteVote(int type, boolean search, int ndx)
	{
		JSONObject poll = at(type, search, ndx);
		JSONArray polls = polls();
		for (int i = 0; i < polls.length(); i++)
			if (polls.optJSONObject(i) == poll)
			{
				polls.remove(i);
				break;
			}
		listChanged(type);
	}

	@Implementation
	public static boolean ackVote(long voteInfo)
	{
		put(poll(voteInfo), "reddot", 0);
		listChanged(poll(voteInfo).optInt("state"));
		return true;
	}

	/**
	 * The poll of a "session.vote" session, whose id is the poll's handle.
	 */
	@Implementation
	public static JniParameter getVoteInfoBySession(long session)
	{
		JSONObject poll = poll(Long.parseLong(ShadowSessionListWrapper.getSessionID(session)));
		JniParameter info = opResult(poll);
		info.setIntValue("isend", poll.optInt("state") == TeampelVoteWrapper.JTPVoteType_Ended ? 1 : 0);
		return info;
	}

	// ---------------- a new poll ----------------

	@Implementation
	public static long createVoteInfo(String subject, int[] users)
	{
		JSONArray polls = polls();
		long handle = 500;
		for (int i = 0; i < polls.length(); i++)
			handle = Math.max(handle, polls.optJSONObject(i).optLong("handle"));
		handle++;

		JSONObject poll = new JSONObject();
		put(poll, "handle", handle);
		put(poll, "state", STATE_UNSENT);
		put(poll, "subject", subject == null ? "" : subject);
		put(poll, "desc", "");
		put(poll, "type", 1);
		put(poll, "resulttype", TeampelVoteWrapper.VOTE_RESULT_DETAIL);
		// a day from now, on the minute
		put(poll, "endtime", (System.currentTimeMillis() / 60000 + 24 * 60) * 60000);
		put(poll, "sender", myPeerId());
		put(poll, "incself", 1);
		JSONArray peers = new JSONArray();
		for (int i = 0; users != null && i < users.length; i++)
			peers.put(users[i]);
		put(poll, "users", peers);
		JSONArray options = new JSONArray();
		for (int i = 0; i < 2; i++)
		{
			JSONObject option = new JSONObject();
			put(option, "name", "");
			options.put(option);
		}
		put(poll, "options", options);
		polls.put(poll);
		return handle;
	}

	/**
	 * A new poll, not yet sent, under the given subject, with the description, choice and result
	 * types, recipients and option names of the poll of the list at the index; no votes.
	 */
	@Implementation
	public static long cloneVoteInfo(int type, boolean search, int ndx, String subject)
	{
		JSONObject original = at(type, search, ndx);
		long handle = createVoteInfo(subject, null);
		JSONObject poll = poll(handle);
		put(poll, "desc", original.optString("desc"));
		put(poll, "type", original.optInt("type"));
		put(poll, "resulttype", original.optInt("resulttype"));
		put(poll, "incself", original.optInt("incself"));
		JSONArray users = array(original, "users");
		for (int i = 0; i < users.length(); i++)
			array(poll, "users").put(users.optInt(i));
		JSONArray options = new JSONArray();
		JSONArray names = array(original, "options");
		for (int i = 0; i < names.length(); i++)
		{
			JSONObject option = new JSONObject();
			put(option, "name", names.optJSONObject(i).optString("name"));
			put(option, "picture", names.optJSONObject(i).optJSONObject("picture"));
			options.put(option);
		}
		put(poll, "options", options);
		return handle;
	}

	@Implementation
	public static JniParameter getVoteBaseInfo(long voteInfo)
	{
		JSONObject poll = poll(voteInfo);
		JniParameter info = new JniParameter();
		info.setStringValue(TeampelVoteWrapper.VINFOKEY_SUBJECT, poll.optString("subject"));
		info.setStringValue(TeampelVoteWrapper.VINFOKEY_DESC, poll.optString("desc"));
		info.setIntValue(TeampelVoteWrapper.VINFOKEY_INCSELF, poll.optInt("incself"));
		return info;
	}

	@Implementation
	public static void setVoteBaseInfo(long voteInfo, JniParameter parameter)
	{
		JSONObject poll = poll(voteInfo);
		put(poll, "subject", parameter.getStringValue(TeampelVoteWrapper.VINFOKEY_SUBJECT));
		put(poll, "desc", parameter.getStringValue(TeampelVoteWrapper.VINFOKEY_DESC));
		put(poll, "incself", parameter.getIntValue(TeampelVoteWrapper.VINFOKEY_INCSELF));
	}

	@Implementation
	public static void setVoteSubject(long voteInfo, String subject)
	{
		put(poll(voteInfo), "subject", subject);
	}

	@Implementation
	public static void setVoteDesc(long voteInfo, String desc)
	{
		put(poll(voteInfo), "desc", desc);
	}

	@Implementation
	public static int getVoteType(long voteInfo)
	{
		return poll(voteInfo).optInt("type");
	}

	@Implementation
	public static void setVoteType(long voteInfo, int type)
	{
		put(poll(voteInfo), "type", type);
	}

	@Implementation
	public static int getVoteResultType(long voteInfo, boolean checkall)
	{
		return poll(voteInfo).optInt("resulttype");
	}

	@Implementation
	public static void setVoteResultType(long voteInfo, int type)
	{
		put(poll(voteInfo), "resulttype", type);
	}

	@Implementation
	public static long getVoteEndtime(long voteInfo)
	{
		return poll(voteInfo).optLong("endtime");
	}

	@Implementation
	public static void setVoteEndtime(long voteInfo, long endtime)
	{
		put(poll(voteInfo), "endtime", endtime);
	}

	/** what: 1 the date, 2 the time of day */
	@Implementation
	public static String getVoteEndtimeStr(long voteInfo, int what)
	{
		return format(getVoteEndtime(voteInfo), what == 1 ? "yyyy-MM-dd" : "HH:mm");
	}

	@Implementation
	public static int getVoteUsers(long voteInfo)
	{
		return array(poll(voteInfo), "users").length();
	}

	@Implementation
	public static long getVoteUser(long voteInfo, int index)
	{
		return array(poll(voteInfo), "users").optLong(index);
	}

	@Implementation
	public static String getVoteUsersStr(long voteInfo)
	{
		StringBuilder names = new StringBuilder();
		for (int peerid : CoreData.ints(array(poll(voteInfo), "users")))
			names.append(names.length() == 0 ? "" : ", ").append(name(peerid));
		return names.toString();
	}

	@Implementation
	public static void saveVoteUsers(long voteInfo, int[] users)
	{
		JSONArray peers = new JSONArray();
		for (int i = 0; users != null && i < users.length; i++)
			peers.put(users[i]);
		put(poll(voteInfo), "users", peers);
	}

	@Implementation
	public static int getOptionCount(long voteInfo)
	{
		return array(poll(voteInfo), "options").length();
	}

	/** 1 when the poll has as many options as it may have */
	@Implementation
	public static int addOption(long voteInfo)
	{
		JSONArray options = array(poll(voteInfo), "options");
		if (options.length() >= OPTION_LIMIT)
			return 1;
		JSONObject option = new JSONObject();
		put(option, "name", "");
		options.put(option);
		return 0;
	}

	@Implementation
	public static int removeOption(long voteInfo, int index)
	{
		array(poll(voteInfo), "options").remove(index);
		return 0;
	}

	@Implementation
	public static void setOptionText(long voteInfo, int index, String text)
	{
		put(option(voteInfo, index), "name", text);
	}

	/**
	 * 0 when the poll can go: else 1 no subject, 4 an option without text, 5 no recipients, 6 an
	 * end that has passed.
	 */
	@Implementation
	public static int checkVoteInfo(long voteInfo)
	{
		JSONObject poll = poll(voteInfo);
		if (poll.optString("subject").trim().isEmpty())
			return 1;
		JSONArray options = array(poll, "options");
		for (int i = 0; i < options.length(); i++)
			if (options.optJSONObject(i).optString("name").trim().isEmpty())
				return 4;
		if (actors(poll).isEmpty())
			return 5;
		if (poll.optLong("endtime") <= System.currentTimeMillis())
			return 6;
		return 0;
	}

	@Implementation
	public static void sendVoteInfo(long voteInfo)
	{
		JSONObject poll = poll(voteInfo);
		put(poll, "state", TeampelVoteWrapper.JTPVoteType_Process);
		put(poll, "sender", myPeerId());
		listChanged(TeampelVoteWrapper.JTPVoteType_Process);
		opResponse(OP_SEND, poll, 0);
	}

	// ---------------- an open poll ----------------

	@Implementation
	public static JniParameter getOptionInfo(long voteInfo, int index, boolean withPic)
	{
		JSONObject poll = poll(voteInfo);
		JniParameter info = new JniParameter();
		info.setStringValue(TeampelVoteWrapper.VOPTKEY_NAME, option(voteInfo, index).optString("name"));
		info.setIntValue("isradio", poll.optInt("type") == 1 ? 1 : 0);
		info.setIntValue("check", checked(voteInfo).contains(index) ? 1 : 0);
		info.setStringValue("percent", percent(poll, index));
		// the thumbnail, whatever withPic says: the open poll reads it asking without, the editor with
		JSONObject picture = option(voteInfo, index).optJSONObject("picture");
		if (picture != null)
			info.setLongValue("img", image(picture, true));
		return info;
	}

	/** a new GUI image of the picture or its thumbnail */
	private static long image(JSONObject picture, boolean thumbnail)
	{
		int scale = thumbnail ? 8 : 1;
		return ShadowGUIImageWrapper.create(picture.optInt("width") / scale, picture.optInt("height") / scale);
	}

	/**
	 * The picture of the option becomes the image's, which the core holds whole; it answers with a
	 * new thumbnail of it.
	 */
	@Implementation
	public static long setOptionImage(long voteInfo, int optndx, long imgInfo)
	{
		JSONObject picture = new JSONObject();
		put(picture, "guid", UUID.randomUUID().toString());
		put(picture, "width", ShadowGUIImageWrapper.getPlatformWidth(imgInfo));
		put(picture, "height", ShadowGUIImageWrapper.getPlatformHeight(imgInfo));
		put(option(voteInfo, optndx), "picture", picture);
		sDownloaded.add(picture.optString("guid"));
		return image(picture, true);
	}

	/** the picture once downloaded, else its thumbnail */
	@Implementation
	public static JniParameter getOptionImage(long voteInfo, int index, int what)
	{
		JniParameter info = new JniParameter();
		JSONObject picture = option(voteInfo, index).optJSONObject("picture");
		if (picture == null)
			return info;
		boolean thumbnail = !sDownloaded.contains(picture.optString("guid"));
		info.setIntValue("isthum", thumbnail ? 1 : 0);
		info.setLongValue("img", image(picture, thumbnail));
		return info;
	}

	/** the picture comes down whole and the core tells of it once it has it */
	@Implementation
	public static boolean downloadFile(long voteInfo, int ndx)
	{
		final JSONObject picture = option(voteInfo, ndx).optJSONObject("picture");
		if (picture == null)
			return false;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				if (!sDownloaded.contains(picture.optString("guid")))
					sDownloaded.add(picture.optString("guid"));
				JniParameter para = new JniParameter();
				para.setStringValue("guid", picture.optString("guid"));
				para.setStringValue("fullmd5", "");
				para.setIntValue("fin", 1);
				TeampelVoteWrapper.onVoteFileDownload(para, 0);
			}
		});
		return true;
	}

	@Implementation
	public static boolean isMyFile(long voteInfo, int ndx, String strURL, String type)
	{
		JSONObject picture = option(voteInfo, ndx).optJSONObject("picture");
		return picture != null && picture.optString("guid").equals(strURL);
	}

	private static List<Integer> checked(long voteInfo)
	{
		List<Integer> checked = sChecked.get(voteInfo);
		if (checked == null)
		{
			checked = new ArrayList<Integer>();
			sChecked.put(voteInfo, checked);
		}
		return checked;
	}

	@Implementation
	public static void checkVote(long voteInfo, int ndx)
	{
		JSONObject poll = poll(voteInfo);
		List<Integer> checked = checked(voteInfo);
		if (checked.contains(ndx))
			checked.remove(Integer.valueOf(ndx));
		else
		{
			if (poll.optInt("type") == 1)
				checked.clear();
			checked.add(ndx);
		}
		optionsChanged(false);
	}

	@Implementation
	public static void clearVoteChecked(long voteInfo)
	{
		checked(voteInfo).clear();
		optionsChanged(false);
	}

	/**
	 * false when no option is ticked; else the vote goes and the server's answer comes back: the
	 * poll no longer exists, the user has voted already, or the votes are recorded.
	 */
	@Implementation
	public static boolean vote(long voteInfo)
	{
		List<Integer> checked = checked(voteInfo);
		if (checked.isEmpty())
			return false;
		JSONObject poll = CoreData.find("polls", "handle", voteInfo);
		if (poll == null || voted(poll).contains(myPeerId()))
		{
			opResponse(OP_VOTE, poll == null ? new JSONObject() : poll, poll == null ? ERR_NOTEXIST : ERR_VOTED);
			return true;
		}
		String now = format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
		for (int index : checked)
		{
			JSONObject voter = new JSONObject();
			put(voter, "peerid", myPeerId());
			put(voter, "time", now);
			array(option(voteInfo, index), "voters").put(voter);
		}
		checked.clear();
		opResponse(OP_VOTE, poll, 0);
		optionsChanged(true);
		listChanged(poll.optInt("state"));
		return true;
	}

	@Implementation
	public static boolean canVote(long voteInfo)
	{
		JSONObject poll = poll(voteInfo);
		return poll.optInt("state") == TeampelVoteWrapper.JTPVoteType_Process
				&& unknownVoters(poll).contains(myPeerId());
	}

	@Implementation
	public static boolean canStop(long voteInfo)
	{
		JSONObject poll = poll(voteInfo);
		return poll.optInt("state") == TeampelVoteWrapper.JTPVoteType_Process && poll.optInt("sender") == myPeerId();
	}

	@Implementation
	public static void stopVote(long voteInfo)
	{
		JSONObject poll = poll(voteInfo);
		put(poll, "state", TeampelVoteWrapper.JTPVoteType_Ended);
		opResponse(OP_STOP, poll, 0);
		listChanged(TeampelVoteWrapper.JTPVoteType_Ended);
	}

	@Implementation
	public static boolean canRefreshResult(long voteInfo)
	{
		return poll(voteInfo).optInt("state") != TeampelVoteWrapper.JTPVoteType_Draft;
	}

	@Implementation
	public static void refreshResult(long voteInfo, boolean refresh, boolean wait)
	{
		optionsChanged(true);
	}

	@Implementation
	public static int getTotalActors(long voteInfo, boolean checkChecked)
	{
		return actors(poll(voteInfo)).size();
	}

	@Implementation
	public static int getUnknownVoters(long voteInfo, boolean checkChecked)
	{
		return unknownVoters(poll(voteInfo)).size();
	}

	/** the voters of an option; with a negative option, those who have not voted */
	@Implementation
	public static int getVoterCount(long voteInfo, int oindex)
	{
		if (oindex < 0)
			return unknownVoters(poll(voteInfo)).size();
		return array(option(voteInfo, oindex), "voters").length();
	}

	@Implementation
	public static JniParameter getVoterInfo(long voteInfo, int oindex, int vindex)
	{
		JniParameter info = new JniParameter();
		long peerid;
		if (oindex < 0)
		{
			List<Integer> unknown = unknownVoters(poll(voteInfo));
			peerid = vindex < unknown.size() ? unknown.get(vindex) : 0;
		}
		else
		{
			JSONObject voter = array(option(voteInfo, oindex), "voters").optJSONObject(vindex);
			peerid = voter == null ? 0 : voter.optLong("peerid");
			info.setStringValue("time", voter == null ? "" : voter.optString("time"));
		}
		info.setLongValue("user", peerid);
		info.setStringValue("name", name(peerid));
		return info;
	}
}
