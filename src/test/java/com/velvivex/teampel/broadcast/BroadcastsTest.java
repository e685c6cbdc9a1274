/*
 * Exercises the broadcast screens end to end on a launched app. Each test starts from a fresh
 * launch logged in as alice and reaches the broadcast list through a row of the left drawer. It
 * then drives the real views, the web page bridge of the composer and viewer, and the fake core
 * data, and checks both what the screens show and what the records in CoreData hold. The helpers
 * share the controller and activity fields. top() reads the current top fake activity each time,
 * so after any tap that opens or closes a screen it gives the new screen.
 */
package com.velvivex.teampel.broadcast;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFullImageViewer;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.imageview.GUIImageWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest
{
	/**
	 * mController is kept for teardown and for recreate. mActivity must be re-read after a
	 * recreate, because the controller then holds a new instance.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void logIn()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		// Runs the remaining lifecycle steps in order, so no activity stays running into the next
		// test.
		mController.pause().stop().destroy();
	}

	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	private TeampelBroadcastActivity broadcasts()
	{
		// Row 4 of the drawer is its fifth entry. The cast throws ClassCastException if that row
		// opens any other screen.
		TeampelHost.clickRow((ListView)top().findViewById(R.id.left_drawer), 4);
		return (TeampelBroadcastActivity)top();
	}

	private static String subject(ListView list, int position)
	{
		// populateItems lays the list's rows out as child views; without it getChildAt returns
		// null. The position is a child index among the laid-out rows.
		shadowOf(list).populateItems();
		return ((TextView)list.getChildAt(position).findViewById(R.id.broadcast_subject)).getText().toString();
	}

	private static String text(ZFakeActivity screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/**
	 * The create button, the composer's editor page ready, a subject and a recipient.
	 */
	private TeampelBroadcastNewActivity compose(String subject, String recipient) throws Exception
	{
		// Title-bar button 0 of the list screen opens the composer, which then becomes the top
		// screen.
		TeampelHost.tap(TeampelHost.titleBarButton(top(), 0));
		TeampelBroadcastNewActivity composer = (TeampelBroadcastNewActivity)top();
		// The editor page is driven to send "editor ready" before any field is set.
		TeampelHost.pageLoadsAndSends(TeampelHost.bridgePage(composer), "editor ready");
		((EditText)composer.findViewById(R.id.bdnew_subject)).setText(subject);
		// Passing null skips the recipient picker and leaves the recipient list empty, which the
		// refusal test relies on.
		if (recipient != null)
		{
			// Picking a recipient: tap the row, type the name into the search text, take the first
			// result, then confirm with title-bar button -1. The identity check proves the same
			// composer instance comes back on top.
			TeampelHost.tap(composer.findViewById(R.id.recpi_row));
			((EditText)top().findViewById(R.id.searchtext)).setText(recipient);
			TeampelHost.clickRow((ListView)top().findViewById(R.id.listview_searchresult), 0);
			TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
			assertTrue(top() == composer);
		}
		return composer;
	}

	@Test
	public void theBroadcastsScreenListsReceivedAndSentOnes()
	{
		TeampelBroadcastActivity screen = broadcasts();
		// The fixture gives alice two received broadcasts, one sent and no drafts.
		assertEquals("Received (2)", text(screen, R.id.bdcard_recv));
		assertEquals("Sent (1)", text(screen, R.id.bdcard_send));
		assertEquals("Drafts (0)", text(screen, R.id.bdcard_draft));
		ListView received = (ListView)screen.findViewById(R.id.broadcastcards_recvview);
		assertEquals(2, received.getCount());
		assertEquals("Office closed on Friday", subject(received, 0));
		assertEquals("New coffee machine", subject(received, 1));

		// Tapping the Sent card switches to a separate ListView, so the sent list is looked up by
		// its own id.
		TeampelHost.tap(screen.findViewById(R.id.bdcard_send));
		ListView sent = (ListView)screen.findViewById(R.id.broadcastcards_sendview);
		assertEquals(1, sent.getCount());
		assertEquals("Design review moved", subject(sent, 0));
	}

	@Test
	public void aNewBroadcastIsSentAndJoinsTheSentList() throws Exception
	{
		TeampelBroadcastActivity screen = broadcasts();
		TeampelBroadcastNewActivity composer = compose("Quarterly update", "Bob");
		assertEquals("1", text(composer, R.id.recpi_count));
		// Sending first asks the page for its HTML with a getHtml message. Only after pageAnswers
		// supplies it does the broadcast get stored and the composer close.
		TeampelHost.tap(TeampelHost.titleBarButton(composer, -1));
		WebView page = TeampelHost.bridgePage(composer);
		assertEquals("getHtml", TeampelHost.lastMessageToPage(page).getString("handlerName"));
		TeampelHost.pageAnswers(page, "<p>Numbers are up.</p>");

		assertTrue(top() == screen);
		assertEquals("Sent (2)", text(screen, R.id.bdcard_send));
		TeampelHost.tap(screen.findViewById(R.id.bdcard_send));
		ListView sent = (ListView)screen.findViewById(R.id.broadcastcards_sendview);
		assertEquals(2, sent.getCount());
		// The new broadcast follows the fixture's one sent broadcast, so it sits at position 1.
		assertEquals("Quarterly update", subject(sent, 1));
		JSONObject sentOne = CoreData.find("broadcasts", "subject", "Quarterly update");
		assertEquals("<p>Numbers are up.</p>", sentOne.getString("cnt"));
		assertEquals("Alice Chen", sentOne.getString("sender"));
		// Recipients are stored as peer ids; picking "Bob" yields 10002.
		assertEquals("[10002]", sentOne.getJSONArray("recipients").toString());
	}

	@Test
	public void openingAReceivedBroadcastShowsItAndMarksItRead() throws Exception
	{
		TeampelBroadcastActivity screen = broadcasts();
		TeampelHost.clickRow((ListView)screen.findViewById(R.id.broadcastcards_recvview), 0);
		TeampelBroadcastViewActivity view = (TeampelBroadcastViewActivity)top();
		assertEquals("Office closed on Friday", text(view, R.id.broadcast_subject));
		assertEquals("Bob Li", text(view, R.id.broadcast_sender));
		assertEquals("2025-12-15 09:30", text(view, R.id.broadcast_datetime));
		// The record is marked read as soon as the view opens, before its page has loaded.
		assertFalse(CoreData.find("broadcasts", "handle", 401).getBoolean("unread"));

		WebView page = TeampelHost.bridgePage(view);
		TeampelHost.pageLoadsAndSends(page, "editor ready");
		JSONObject message = TeampelHost.lastMessageToPage(page);
		assertEquals("setHtml", message.getString("handlerName"));
		// The setHtml message carries its data as a JSON string, so that string is parsed a second
		// time to reach the html.
		assertEquals("<p>The office is closed on <b>Friday</b>.</p>", new JSONObject(message.getString("data")).getString("html"));
	}

	@Test
	public void aPictureOfABroadcastComesDownAndOpensInTheViewer() throws Exception
	{
		TeampelBroadcastActivity screen = broadcasts();
		TeampelHost.clickRow((ListView)screen.findViewById(R.id.broadcastcards_recvview), 1);
		WebView page = TeampelHost.bridgePage(top());
		TeampelHost.pageLoadsAndSends(page, "editor ready");
		String click = new JSONObject().put("md5", "3c9a1e7b5d2f4a6c8e0b1d3f5a7c9e1b").put("url", "images/image_loading.gif")
				.put("alt", "tp/image").toString();
		TeampelHost.pageCalls(page, "clickImage", click);
		// After the first clickImage the viewer is not yet showing. The test expects it only after
		// a second click, with the picture 64 pixels wide.
		assertFalse(TeampelFullImageViewer.isShowing());

		TeampelHost.pageCalls(page, "clickImage", click);
		assertTrue(TeampelFullImageViewer.isShowing());
		assertEquals(64, GUIImageWrapper.getPlatformWidth(TeampelFullImageViewer.getImageViewer(mActivity).getImagePtr()));
	}

	@Test
	public void sendingWithoutRecipientsIsRefusedButKeepsTheDraft() throws Exception
	{
		TeampelBroadcastActivity screen = broadcasts();
		TeampelBroadcastNewActivity composer = compose("Half done", null);
		TeampelHost.tap(TeampelHost.titleBarButton(composer, -1));
		// With no recipients the send is refused. The composer stays on top behind a dialog, yet
		// the record is saved with the draft type, and the Drafts count moves from 0 to 1.
		TeampelHost.pageAnswers(TeampelHost.bridgePage(composer), "<p>Draft text</p>");

		assertTrue(top() == composer);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(TeampelBroadcastWrapper.JTPBroadcastType_Draft, CoreData.find("broadcasts", "subject", "Half done").getInt("type"));
		// The list screen still exists beneath the composer, so its card text can be read
		// directly.
		assertEquals("Drafts (1)", text(screen, R.id.bdcard_draft));
	}

	@Test
	public void searchListsTheBroadcastsWhoseSubjectHoldsTheText()
	{
		TeampelBroadcastActivity screen = broadcasts();
		TeampelHost.tap(TeampelHost.titleBarButton(screen, -1));
		TeampelBroadcastSearchActivity search = (TeampelBroadcastSearchActivity)top();
		// Setting the text alone filters the results; no submit step is needed. "coffee" matches
		// one subject of the fixture.
		search.getSearchBar().getSearchView().setText("coffee");
		ListView results = (ListView)search.getView();
		assertEquals(1, results.getCount());
		assertEquals("New coffee machine", subject(results, 0));
	}

	@Test
	public void aBroadcastSessionInTheSessionListOpensItsBroadcast() throws Exception
	{
		// The arriving session refers to broadcast 402, the coffee machine one, and the test
		// expects it at row 3 of the session list.
		TeampelHost.sessionArrives(104, "session.broadcast", "402", "New coffee machine");
		TeampelHost.clickRow((ListView)top().findViewById(R.id.sessionlistview), 3);

		TeampelBroadcastViewActivity view = (TeampelBroadcastViewActivity)top();
		assertEquals("New coffee machine", text(view, R.id.broadcast_subject));
		assertEquals("Carol Wu", text(view, R.id.broadcast_sender));
		WebView page = TeampelHost.bridgePage(view);
		TeampelHost.pageLoadsAndSends(page, "editor ready");
		// The picture appears in the html as a loading placeholder that carries its md5.
		assertEquals("<p>Second floor kitchen.</p><img data-md5=\"3c9a1e7b5d2f4a6c8e0b1d3f5a7c9e1b\" src=\"images/image_loading.gif\" alt=\"tp/image\">",
				new JSONObject(TeampelHost.lastMessageToPage(page).getString("data")).getString("html"));
	}

	@Test
	public void scrollingToTheEndOfTheReceivedListLoadsTheNextPage() throws Exception
	{
		// 21 added received broadcasts plus the fixture's 2 make 23. The first page shows 20; one
		// scroll to the end loads the other 3 and removes the footer. A second scroll finds
		// nothing more, so the count stays 23 and no footer comes back.
		for (int i = 1; i <= 21; i++)
			CoreData.data().getJSONArray("broadcasts").put(new JSONObject().put("handle", 1000 + i)
					.put("type", 0).put("subject", "Notice " + i).put("sender", "Bob Li"));
		TeampelBroadcastActivity screen = broadcasts();
		ListView received = (ListView)screen.findViewById(R.id.broadcastcards_recvview);
		assertEquals(20, received.getAdapter().getCount());

		scrollToTheEnd(received);
		assertEquals(23, received.getAdapter().getCount());
		assertEquals("Notice 21", subject(received, 22));
		assertEquals(0, received.getFooterViewsCount());

		scrollToTheEnd(received);
		assertEquals(23, received.getAdapter().getCount());
		assertEquals(0, received.getFooterViewsCount());
	}

	/** the user flings the list to its last row, and it stops there */
	private static void scrollToTheEnd(ListView list)
	{
		shadowOf(list).populateItems();
		// The selection moves to the last row, and both scroll states are sent by hand, since the
		// listener is expected to load more on a fling that comes to rest at the end. idle then
		// runs whatever the listener posted.
		list.setSelection(list.getCount() - 1);
		shadowOf(list).populateItems();
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TeampelHost.idle();
	}

	@Test
	public void aSentBroadcastEditedAsNewIsSentAgainToItsRecipients() throws Exception
	{
		TeampelBroadcastActivity screen = broadcasts();
		TeampelHost.tap(screen.findViewById(R.id.bdcard_send));
		// A long press on row 0 of the sent list opens a row menu titled with that broadcast's
		// subject.
		AlertDialog menu = TeampelHost.longPressRow((ListView)screen.findViewById(R.id.broadcastcards_sendview), 0);
		assertEquals("Design review moved", shadowOf(menu).getTitle().toString());
		TeampelHost.clickMenuItem(menu, R.string.broadcastcard_menu_copy);

		TeampelBroadcastNewActivity composer = (TeampelBroadcastNewActivity)top();
		WebView page = TeampelHost.bridgePage(composer);
		TeampelHost.pageLoadsAndSends(page, "editor ready");
		assertEquals("Design review moved", ((EditText)composer.findViewById(R.id.bdnew_subject)).getText().toString());
		// Edit-as-new copies the original's two recipients into the composer.
		assertEquals("2", text(composer, R.id.recpi_count));
		((EditText)composer.findViewById(R.id.bdnew_subject)).setText("Design review moved again");
		TeampelHost.tap(TeampelHost.titleBarButton(composer, -1));
		TeampelHost.pageAnswers(page, "<p>The review is on Tuesday.</p>");

		assertTrue(top() == screen);
		assertEquals("Sent (2)", text(screen, R.id.bdcard_send));
		JSONObject again = CoreData.find("broadcasts", "subject", "Design review moved again");
		assertEquals("[10002,10003]", again.getJSONArray("recipients").toString());
		// The copy is a new record: record 403 keeps its own Monday text, while the new one holds
		// the Tuesday text.
		assertEquals("<p>The review is on Monday.</p>", CoreData.find("broadcasts", "handle", 403).getString("cnt"));
	}

	@Test
	public void aBroadcastDeletedFromItsMenuLeavesTheList()
	{
		TeampelBroadcastActivity screen = broadcasts();
		ListView received = (ListView)screen.findViewById(R.id.broadcastcards_recvview);
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(received, 0), R.string.broadcastcard_menu_delete);

		assertEquals("Received (1)", text(screen, R.id.bdcard_recv));
		assertEquals(1, received.getCount());
		assertEquals("New coffee machine", subject(received, 0));
		assertEquals(null, CoreData.find("broadcasts", "handle", 401));
	}

	@Test
	public void editingAsNewNeedsTheRightAndDeletingANetwork() throws Exception
	{
		// With user 10001's authority set to 59, edit-as-new is refused with a toast, and the list
		// screen stays on top.
		CoreData.find("users", "peerid", 10001).put("authority", 59);
		TeampelBroadcastActivity screen = broadcasts();
		ListView received = (ListView)screen.findViewById(R.id.broadcastcards_recvview);
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(received, 0), R.string.broadcastcard_menu_copy);
		assertTrue(top() == screen);
		assertEquals(mActivity.getString(R.string.broadcast_cannot_sendbroadcast), ShadowToast.getTextOfLatestToast());

		ConnectivityManager net = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the delete is refused, so both rows stay and record 401 is kept.
		shadowOf(net).setActiveNetworkInfo(null);
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(received, 0), R.string.broadcastcard_menu_delete);
		assertEquals(2, received.getCount());
		assertEquals("Office closed on Friday", CoreData.find("broadcasts", "handle", 401).getString("subject"));
	}

	@Test
	public void aRowMenuShownWhenTheScreenIsRecreatedClosesAndTheBroadcastsStay()
	{
		TeampelHost.longPressRow((ListView)broadcasts().findViewById(R.id.broadcastcards_recvview), 0);
		// recreate builds a new MainActivity. The broadcast screen must be back on top, and the
		// row menu fragment tagged "broadcastlist.menu" must not survive.
		mController.recreate();
		mActivity = mController.get();
		TeampelHost.idle();

		assertTrue(top() instanceof TeampelBroadcastActivity);
		assertEquals(null, mActivity.getFragmentManager().findFragmentByTag("broadcastlist.menu"));
	}
}
