/*
 * Drives the session list and chat screens under Robolectric against the data that CoreData holds,
 * and checks both the views and the stored JSON after each action. Every test logs in as alice.
 * Two tests first edit the data, so the screens are built from the edited times or states. The
 * private helpers each wrap one gesture: they populate a list or click a row or button, then call
 * TeampelHost.idle() before anything is read. OnOneClickListener.mFirstClickDateTime is cleared
 * before every click.
 */
package com.velvivex.teampel.chat;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.ChooseSessionFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.group.GroupChatActivity;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.online.OnlineFakeActivity;
import com.velvivex.teampel.mobilemessage.MobileMessageBoxActivity;
import com.velvivex.teampel.mobilemessage.MobileMessageSearchActivity;
import com.velvivex.teampel.personalchat.TeampelPersonalChatActivity;
import com.velvivex.teampel.project.ProjectChatActivity;
import com.velvivex.teampel.vcard.VCardMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat through the session list: opening a session's chat, its messages and their times, sending
 * text, drafts, reading and removing sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	/**
	 * aMessageMenuLeftOpenWhenTheActivityIsDestroyedDoesNotStopTheTeardown replaces this after its
	 * own teardown, so stop() still has a live controller to run.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void launch()
	{
		// Runs before every test, so each test works on its own MainActivity from a fresh launch.
		mController = TeampelHost.launch();
		mActivity = mController.get();
	}

	@After
	public void stop()
	{
		// Pause, stop and destroy run in lifecycle order on whichever controller is current when
		// the test ends.
		mController.pause().stop().destroy();
	}

	private void logIn()
	{
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	private ListView sessionList()
	{
		// Looked up on the top fake activity at each call, so after back() it finds the list of
		// the screen now on top. populateItems() makes Robolectric create the row views, so
		// getChildAt returns them.
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.sessionlistview);
		shadowOf(sessions).populateItems();
		return sessions;
	}

	private View sessionRow(int position)
	{
		// Re-populates on every call, so the row reflects the data after the last action. The
		// position is a row index, not a session handle.
		return sessionList().getChildAt(position);
	}

	private static String text(View parent, int id)
	{
		// The view with the id must exist and be a TextView, or the cast or the getText call
		// throws.
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth-first in child order, checking the view itself before its children. It
	 * returns the first TextView whose whole text equals the given text, or null when none does.
	 */
	private static View withText(View view, String text)
	{
		if (view instanceof TextView && ((TextView)view).getText().toString().equals(text))
			return view;
		// The loop condition rechecks instanceof, so a view that is not a ViewGroup ends the
		// search at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = withText(((ViewGroup)view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Walks the tree in the same order as withText but matches with isInstance, so a subclass of
	 * the type also counts.
	 */
	private static View withClass(View view, Class<?> type)
	{
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = withClass(((ViewGroup)view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private ZFakeActivity openSession(int position)
	{
		// The field is static, so its value carries over from earlier clicks and earlier tests;
		// every click in these tests clears it first.
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(sessionList()).performItemClick(position);
		TeampelHost.idle();
		// Returns whatever is on top after idling, which is the session list itself if the click
		// opened nothing.
		return mActivity.getTopFakeActivity();
	}

	private void back()
	{
		// Idles after going back so the session list is redrawn before the next read.
		mActivity.onBackPressed();
		TeampelHost.idle();
	}

	private static ListView messageList(ZFakeActivity chat)
	{
		ListView messages = (ListView)chat.findViewById(R.id.message_list);
		shadowOf(messages).populateItems();
		return messages;
	}

	private static String messageText(ZFakeActivity chat, int position)
	{
		// Reads R.id.content1 of the row, the view these tests take the message body from.
		return text(messageList(chat).getChildAt(position), R.id.content1);
	}

	private static void type(ZFakeActivity chat, String text)
	{
		((EditText)chat.findViewById(R.id.edit)).setText(text);
	}

	private static void tapSend(ZFakeActivity chat)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		chat.findViewById(R.id.inputSendMsg).performClick();
		TeampelHost.idle();
	}

	/** a time in the data file's seconds, days before today, at the given hour */
	private static long time(int daysAgo, int hour)
	{
		// Uses the local calendar. The minute is fixed at 30, so hour 0 gives 00:30, still within
		// today. For daysAgo 1 and hour 9 it gives yesterday at 09:30, and dividing the
		// milliseconds by 1000 yields the whole seconds that the data's time fields hold.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -daysAgo);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 30);
		return day.getTimeInMillis() / 1000;
	}

	private static String format(String pattern, long seconds)
	{
		// Multiplies back to milliseconds, so format("HH:mm", time(0, 0)) gives "00:30" in the
		// same default time zone that time() used.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	private static void setTime(String array, long handle, long seconds) throws Exception
	{
		// Overwrites the time of the entry in the named array whose handle matches. Calling it
		// before logIn lets the screens be built from the new value.
		CoreData.find(array, "handle", handle).put("time", seconds);
	}

	@Test
	public void aClickOnAPersonalSessionOpensItsChatWithItsMessages()
	{
		logIn();
		// Row 0 is the session with handle 101, as readingASessionClearsItsUnreadCount reads it
		// from the data.
		ZFakeActivity chat = openSession(0);
		assertEquals(TeampelPersonalChatActivity.class, chat.getClass());
		assertEquals("Bob Li", chat.getTitle());
		assertEquals(3, messageList(chat).getCount());
		assertEquals("Are the mockups ready?", messageText(chat, 0));
		assertEquals("See you at the review.", messageText(chat, 2));
		// The name view of a message row carries its sender.
		assertEquals("Bob Li", text(messageList(chat).getChildAt(2), R.id.name));
	}

	@Test
	public void groupAndProjectSessionsOpenTheirChats()
	{
		logIn();
		ZFakeActivity group = openSession(1);
		assertEquals(GroupChatActivity.class, group.getClass());
		assertEquals("Design team", group.getTitle());
		assertEquals("the build is green", messageText(group, 0));
		back();
		// back() goes only one screen down, to the online screen that holds the session list, so
		// row 2 can be opened from there.
		assertTrue(mActivity.getTopFakeActivity() instanceof OnlineFakeActivity);

		ZFakeActivity project = openSession(2);
		assertEquals(ProjectChatActivity.class, project.getClass());
		assertEquals("Website relaunch", project.getTitle());
		assertEquals("first draft uploaded", messageText(project, 0));
	}

	@Test
	public void readingASessionClearsItsUnreadCount()
	{
		logIn();
		assertEquals(View.VISIBLE, sessionRow(0).findViewById(R.id.session_num).getVisibility());
		// Before the session is read, handle 101 shows an unread badge of 2.
		assertEquals("2", text(sessionRow(0), R.id.session_num));

		openSession(0);
		back();
		// Afterwards the badge is INVISIBLE rather than GONE, and the stored unread count drops to
		// 0.
		assertEquals(View.INVISIBLE, sessionRow(0).findViewById(R.id.session_num).getVisibility());
		assertEquals(0, CoreData.find("sessions", "handle", 101).optInt("unread"));
	}

	@Test
	public void sendingATextAddsItToTheChatAndToTheSessionsLastMessage()
	{
		logIn();
		ZFakeActivity chat = openSession(1);
		type(chat, "Shipping today");
		tapSend(chat);

		// The group chat held one message, so the sent text becomes row 1 and the input field is
		// emptied.
		assertEquals(2, messageList(chat).getCount());
		assertEquals("Shipping today", messageText(chat, 1));
		assertEquals("", text(chat.getView(), R.id.edit));
		JSONArray messages = CoreData.data().optJSONArray("messages");
		JSONObject sent = messages.optJSONObject(messages.length() - 1);
		// The stored message belongs to session 102, comes from user 1 and gets id 2, one past the
		// group's existing message.
		assertEquals(102, sent.optLong("session"));
		assertEquals(1, sent.optInt("from"));
		assertEquals(2, sent.optLong("id"));

		back();
		assertEquals("Design team", text(sessionRow(1), R.id.session_title));
		assertEquals("Alice Chen: Shipping today", text(sessionRow(1), R.id.session_msg));
		// The session's date shows the sent time as HH:mm, the same-day form that
		// timesShowByTheirDay checks.
		assertEquals(format("HH:mm", sent.optLong("time")), text(sessionRow(1), R.id.session_date));
	}

	@Test
	public void blankTextAndTextWithoutANetworkAreNotSent()
	{
		logIn();
		ZFakeActivity chat = openSession(0);
		type(chat, "   ");
		tapSend(chat);
		// Whitespace-only text is not sent and stays in the field.
		assertEquals(3, messageList(chat).getCount());
		assertEquals("   ", text(chat.getView(), R.id.edit));

		ConnectivityManager net = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network a real text is refused as well; the field keeps it and the stored
		// array keeps its five messages.
		shadowOf(net).setActiveNetworkInfo(null);
		type(chat, "Hello?");
		tapSend(chat);
		assertEquals(3, messageList(chat).getCount());
		assertEquals("Hello?", text(chat.getView(), R.id.edit));
		assertEquals(5, CoreData.data().optJSONArray("messages").length());
	}

	@Test
	public void anUnsentTextStaysAsTheSessionsDraft()
	{
		logIn();
		ZFakeActivity chat = openSession(2);
		type(chat, "Half a thought");
		back();
		// Text left in the field on leaving becomes the session row's preview, with the draft
		// marker shown.
		assertEquals("Half a thought", text(sessionRow(2), R.id.session_msg));
		assertEquals(View.VISIBLE, sessionRow(2).findViewById(R.id.session_draft).getVisibility());

		chat = openSession(2);
		assertEquals("Half a thought", text(chat.getView(), R.id.edit));
		// The reopened chat restores the draft, so tapping send sends it unchanged.
		tapSend(chat);
		back();
		assertEquals("Alice Chen: Half a thought", text(sessionRow(2), R.id.session_msg));
		// After sending, the preview carries the sender prefix and the draft marker is GONE.
		assertEquals(View.GONE, sessionRow(2).findViewById(R.id.session_draft).getVisibility());
	}

	@Test
	public void timesShowByTheirDay() throws Exception
	{
		// Times are set before logIn so the list and the chat are built from them. today is 00:30
		// and yesterday is 09:30 of the day before, near the day edges; earlier is 40 days back.
		long today = time(0, 0), yesterday = time(1, 9), earlier = time(40, 9);
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		// Exactly one year back, to the second.
		long older = lastYear.getTimeInMillis() / 1000;
		setTime("sessions", 101, today);
		setTime("sessions", 102, yesterday);
		setTime("sessions", 103, older);
		setTime("messages", 201, earlier);
		setTime("messages", 202, yesterday);
		setTime("messages", 203, today);
		logIn();

		// The session rows show HH:mm for today, the word Yesterday for yesterday, and the full
		// date for a year back.
		assertEquals(format("HH:mm", today), text(sessionRow(0), R.id.session_date));
		assertEquals("Yesterday", text(sessionRow(1), R.id.session_date));
		assertEquals(format("yyyy-MM-dd", older), text(sessionRow(2), R.id.session_date));

		ListView messages = messageList(openSession(0));
		// Handles 201 to 203 are rows 0 to 2 of session 101. Message rows keep the hour in every
		// case: date and time 40 days back, Yesterday plus the time, and the time alone today.
		assertEquals(format("yyyy-MM-dd HH:mm", earlier), text(messages.getChildAt(0), R.id.message_time));
		assertEquals("Yesterday " + format("HH:mm", yesterday), text(messages.getChildAt(1), R.id.message_time));
		assertEquals(format("HH:mm", today), text(messages.getChildAt(2), R.id.message_time));
	}

	@Test
	public void aSessionDeletedFromItsMenuLeavesTheList() throws Exception
	{
		logIn();
		ListView sessions = sessionList();
		// Calls the long-click listener directly with position 1 and id 1, the Design team row.
		// The dialog's title names the session, and item 0 removes it.
		sessions.getOnItemLongClickListener().onItemLongClick(sessions, sessionRow(1), 1, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Design team", shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		TeampelHost.idle();

		// Three rows become two, Website relaunch moves up to row 1, and handle 102 is gone from
		// the stored sessions.
		assertEquals(2, sessionList().getCount());
		assertEquals("Website relaunch", text(sessionRow(1), R.id.session_title));
		assertNull(CoreData.find("sessions", "handle", 102));
	}

	@Test
	public void theContactCardOfAChatPeerLeadsToThePersonalChat()
	{
		logIn();
		ZFakeActivity group = openSession(1);
		OnOneClickListener.mFirstClickDateTime = null;
		// The head icon of the group's first message opens its sender's card, and the card's
		// button leads to a personal chat with that person.
		messageList(group).getChildAt(0).findViewById(R.id.headicon).performClick();
		TeampelHost.idle();
		ZFakeActivity card = mActivity.getTopFakeActivity();
		assertEquals(VCardMainActivity.class, card.getClass());
		OnOneClickListener.mFirstClickDateTime = null;
		card.findViewById(R.id.button).performClick();
		TeampelHost.idle();

		ZFakeActivity chat = mActivity.getTopFakeActivity();
		assertEquals(TeampelPersonalChatActivity.class, chat.getClass());
		assertEquals("Carol Wu", chat.getTitle());
		// Carol Wu had no session before, so the chat opens empty and a session with id "10003"
		// and peerid 10003 now exists in the data.
		assertEquals(0, messageList(chat).getCount());
		assertEquals(10003, CoreData.find("sessions", "id", "10003").optInt("peerid"));

		// The card of the peer of the open chat goes back to that chat.
		OnOneClickListener.mFirstClickDateTime = null;
		withText(chat.getTitleBar().getTitleBarView(), mActivity.getString(R.string.pchat_info)).performClick();
		TeampelHost.idle();
		card = mActivity.getTopFakeActivity();
		assertEquals(VCardMainActivity.class, card.getClass());
		OnOneClickListener.mFirstClickDateTime = null;
		card.findViewById(R.id.button).performClick();
		TeampelHost.idle();
		// The same chat object is back on top, so no second chat was pushed for the same peer.
		assertEquals(chat, mActivity.getTopFakeActivity());
		back();
		// After going back, the new session is row 3, below the three sessions from the data.
		assertEquals("Carol Wu", text(sessionRow(3), R.id.session_title));
	}

	@Test
	public void theHistorySearchOfAPersonalChatFindsAMessageAndGoesToIt()
	{
		logIn();
		ZFakeActivity chat = openSession(0);
		OnOneClickListener.mFirstClickDateTime = null;
		withText(chat.getTitleBar().getTitleBarView(), mActivity.getString(R.string.pchat_info)).performClick();
		TeampelHost.idle();
		ListView card = (ListView)withClass(mActivity.getTopFakeActivity().getView(), ListView.class);
		shadowOf(card).populateItems();
		// Clicks every card row whose subtree holds the search-history label; the loop does not
		// stop at the first match.
		for (int i = 0; i < card.getChildCount(); i++)
		{
			if (withText(card.getChildAt(i), mActivity.getString(R.string.chat_search_history)) != null)
			{
				OnOneClickListener.mFirstClickDateTime = null;
				shadowOf(card).performItemClick(i);
			}
		}
		TeampelHost.idle();

		MobileMessageSearchActivity search = (MobileMessageSearchActivity)mActivity.getTopFakeActivity();
		assertEquals("Bob Li", search.getTitle());
		// The query REVIEW in capitals still finds "See you at the review.", and nothing else
		// matches.
		search.getSearchBar().getSearchView().setText("REVIEW");
		TeampelHost.idle();
		ListView found = (ListView)search.getView();
		shadowOf(found).populateItems();
		assertEquals(1, found.getCount());
		assertEquals("See you at the review.", text(found.getChildAt(0), R.id.message_content));
		assertEquals("Bob Li", text(found.getChildAt(0), R.id.message_name));

		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(found).performItemClick(0);
		TeampelHost.idle();
		ZFakeActivity box = mActivity.getTopFakeActivity();
		assertEquals(MobileMessageBoxActivity.class, box.getClass());
		ListView messages = messageList(box);
		assertEquals(3, messages.getCount());
		// The message box shows the whole chat of three messages, with the found message, row 2,
		// selected.
		assertEquals(2, messages.getSelectedItemPosition());
	}

	/** the menu of the message at the position, as a long press shows it */
	private static AlertDialog messageMenu(ZFakeActivity chat, int position)
	{
		// The long press goes to R.id.content inside the row, not to the row itself, and the
		// latest alert dialog Robolectric recorded is taken as the menu.
		messageList(chat).getChildAt(position).findViewById(R.id.content).performLongClick();
		TeampelHost.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aMessageForwardedToAnotherSessionArrivesThere()
	{
		logIn();
		ZFakeActivity chat = openSession(0);
		AlertDialog menu = messageMenu(chat, 0);
		assertEquals("Bob Li", shadowOf(menu).getTitle().toString());
		// clickMenuItem picks the item by its string resource, not by its position.
		TeampelHost.clickMenuItem(menu, R.string.chat_messagebox_forward);

		ZFakeActivity chooser = mActivity.getTopFakeActivity();
		assertEquals(ChooseSessionFakeActivity.class, chooser.getClass());
		ListView targets = (ListView)chooser.findViewById(R.id.choose_sesion_list);
		shadowOf(targets).populateItems();
		// Keeps the last row whose title is Design team; rows without a title view are skipped by
		// the null check.
		int design = -1;
		for (int i = 0; i < targets.getChildCount(); i++)
		{
			TextView title = (TextView)targets.getChildAt(i).findViewById(R.id.title);
			if (title != null && title.getText().toString().equals("Design team"))
				design = i;
		}
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(targets).performItemClick(design);
		TeampelHost.idle();
		OnOneClickListener.mFirstClickDateTime = null;
		// Forwarding asks for confirmation in a further dialog, and R.id.alertbtnok confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.alertbtnok).performClick();
		TeampelHost.idle();

		ZFakeActivity group = mActivity.getTopFakeActivity();
		assertEquals(GroupChatActivity.class, group.getClass());
		// The target group chat opens on top with the forwarded text as its second message, and
		// its session shows it as sent by Alice Chen.
		assertEquals(2, messageList(group).getCount());
		assertEquals("Are the mockups ready?", messageText(group, 1));
		back();
		assertEquals("Alice Chen: Are the mockups ready?", text(sessionRow(1), R.id.session_msg));
	}

	@Test
	public void aMessageCopiedFromItsMenuIsOnTheClipboard()
	{
		logIn();
		AlertDialog menu = messageMenu(openSession(0), 1);
		// The menu of message 1 holds exactly copy and forward, in that order, with no resend.
		assertEquals(Arrays.asList((CharSequence)mActivity.getString(R.string.chat_messagebox_copytext),
				mActivity.getString(R.string.chat_messagebox_forward)), Arrays.asList(shadowOf(menu).getItems()));
		TeampelHost.clickMenuItem(menu, R.string.chat_messagebox_copytext);
		ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Almost, one more pass.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aMessageThatFailedIsSentAgainFromItsMenu() throws Exception
	{
		// State 4 is stored before logIn, so message 201 is shown with the resend item in its
		// menu.
		CoreData.find("messages", "handle", 201).put("state", 4);
		logIn();
		ZFakeActivity chat = openSession(0);
		TeampelHost.clickMenuItem(messageMenu(chat, 0), R.string.chat_messagebox_resend);

		// Resend appends a new message rather than changing the old one: row 3, handle 206 and id
		// 4 in session 101, from user 1, stored with state 2.
		assertEquals(4, messageList(chat).getCount());
		assertEquals("Are the mockups ready?", messageText(chat, 3));
		JSONObject resent = CoreData.find("messages", "handle", 206);
		assertEquals(101, resent.optLong("session"));
		assertEquals(4, resent.optLong("id"));
		assertEquals(1, resent.optInt("from"));
		assertEquals(2, resent.optInt("state"));

		// A sent message offers no resend, and without a network nothing is sent again.
		AlertDialog menu = messageMenu(chat, 1);
		// indexOf returns -1 because the resend label is not among the items of a message that was
		// sent.
		assertEquals(-1, Arrays.asList(shadowOf(menu).getItems()).indexOf(mActivity.getString(R.string.chat_messagebox_resend)));
		menu.dismiss();
		ConnectivityManager net = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(net).setActiveNetworkInfo(null);
		TeampelHost.clickMenuItem(messageMenu(chat, 0), R.string.chat_messagebox_resend);
		// Offline, the resend adds nothing and the chat keeps four messages.
		assertEquals(4, messageList(chat).getCount());
	}

	@Test
	public void aMessageMenuLeftOpenWhenTheActivityIsDestroyedDoesNotStopTheTeardown()
	{
		logIn();
		assertTrue(messageMenu(openSession(0), 0).isShowing());
		// Destroying with the menu still showing must complete. A new launch then gives stop() in
		// @After a live activity to tear down.
		mController.pause().stop().destroy();

		assertTrue(mActivity.isDestroyed());
		mController = TeampelHost.launch();
		mActivity = mController.get();
	}
}
