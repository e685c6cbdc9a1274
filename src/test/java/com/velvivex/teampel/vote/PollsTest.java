/*
 * Robolectric tests that drive the poll screens of the Teampel app through a signed-in
 * MainActivity. The tests cover the Polls list, the editor for new, draft and copied polls,
 * voting, the detail and search screens, and the row menus. Each test starts from a fresh launch
 * and log-in, walks the stack of fake activities by clicking real views and list rows, and after
 * each step lets queued work run through TeampelHost.idle. Results are read back from both the
 * visible views and the poll JSON kept in CoreData, which tests also edit directly to simulate
 * changes made elsewhere.
 */
package com.velvivex.teampel.vote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.imageview.GUIDrawable;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.chat.ChatInputTest;
import com.velvivex.teampel.host.DeviceMediaStore;
import com.velvivex.teampel.host.TeampelHost;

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
public class PollsTest
{
	/** the drawer's Polls item */
	private static final int DRAWER_POLLS = 6;

	/**
	 * Controller for the host activity; teardown drives its lifecycle, and a test that recreates
	 * the activity must refresh mActivity from it.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void logIn()
	{
		// Launch comes before log-in because the log-in helper needs the running activity; each
		// test then starts on the signed-in main screen.
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		// Pause, stop and destroy run in lifecycle order so the next test's launch does not share
		// a live activity with this one.
		mController.pause().stop().destroy();
	}

	/**
	 * Screens here are fake activities stacked inside MainActivity, so the top one is the screen a
	 * user would currently see.
	 */
	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	private void click(View view)
	{
		// Clears the static first-click time that OnOneClickListener keeps, so a click made right
		// after an earlier one in the same test starts with no recorded previous click; clickRow
		// does the same for list rows.
		OnOneClickListener.mFirstClickDateTime = null;
		view.performClick();
		TeampelHost.idle();
	}

	private ListView list(int id)
	{
		ListView list = (ListView)top().findViewById(id);
		// populateItems has Robolectric build the adapter's rows as children, without which
		// getChildAt would return nothing to read.
		shadowOf(list).populateItems();
		return list;
	}

	private void clickRow(ListView list, int position)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(list).performItemClick(position);
		TeampelHost.idle();
	}

	private String title()
	{
		return text(top().getContainerView(), R.id.title);
	}

	private static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/** the title bar's right-hand buttons, left to right */
	private View barButton(int index)
	{
		// Index 0 is the leftmost button: on the Polls screen it opens the editor and index 1
		// opens search; on the editor and the user picker, index 0 sends or confirms.
		return ((ViewGroup)top().getContainerView().findViewById(R.id.rightbar)).getChildAt(index);
	}

	private ListView openPolls()
	{
		ListView drawer = (ListView)top().findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		// Selects the drawer row at DRAWER_POLLS, then fails fast if the Polls screen did not come
		// up.
		clickRow(drawer, DRAWER_POLLS);
		assertTrue(top() instanceof TeampelVoteActivity);
		return list(R.id.votecards_view);
	}

	/** opens the poll of the Polls screen's first card, "Team outing" */
	private ListView openFirstPoll()
	{
		clickRow(openPolls(), 0);
		assertTrue(top() instanceof TeampelVoteOpenActivity);
		return list(R.id.voteoptions_view);
	}

	private static JSONObject poll(String subject)
	{
		return CoreData.find("polls", "subject", subject);
	}

	@Test
	public void thePollsScreenListsThePollsInProcessAndTheirCategories()
	{
		ListView cards = openPolls();

		assertEquals("Polls", title());
		// Three rows: the one poll in process, then the Drafts and Ended category rows, each with
		// a count of 1.
		assertEquals(3, cards.getCount());
		View card = cards.getChildAt(0);
		assertEquals("Team outing", text(card, R.id.vote_subject));
		assertEquals("Bob Li", text(card, R.id.vote_sender));
		assertEquals("Lake", text(card, R.id.vote_option1_text));
		assertEquals("100%", text(card, R.id.vote_option1_percent));
		assertEquals(View.VISIBLE, card.findViewById(R.id.vote_more).getVisibility());
		assertEquals("Drafts (1)", text(cards.getChildAt(1), R.id.vote_category_text));
		assertEquals("Ended (1)", text(cards.getChildAt(2), R.id.vote_category_text));
	}

	@Test
	public void theCategoryRowsOpenTheEndedPollsAndTheDraftsInTheEditor()
	{
		// Row 2 is the Ended category, the third row after the single poll card and Drafts.
		clickRow(openPolls(), 2);
		assertEquals("Ended polls", title());
		ListView ended = list(R.id.votecards_view);
		assertEquals(1, ended.getCount());
		assertEquals("Logo colour", text(ended.getChildAt(0), R.id.vote_subject));
		clickRow(ended, 0);
		assertEquals("Logo colour (ended)", title());
		// Two finishes close the ended poll and then the ended list, returning to the Polls
		// screen, where row 1 is the Drafts category.
		top().finish();
		TeampelHost.idle();
		top().finish();
		TeampelHost.idle();

		clickRow(list(R.id.votecards_view), 1);
		ListView drafts = list(R.id.votecards_view);
		assertEquals("Review day", text(drafts.getChildAt(0), R.id.vote_subject));
		clickRow(drafts, 0);
		// A draft opens in the editor with its subject filled in, not in the voting screen.
		assertTrue(top() instanceof TeampelVoteNewActivity);
		assertEquals("Review day", ((EditText)top().findViewById(R.id.id_votenew_subject)).getText().toString());
	}

	@Test
	public void aNewPollWithItsSettingsIsSentAndOpens()
	{
		openPolls();
		click(barButton(0));
		assertTrue(top() instanceof TeampelVoteNewActivity);
		TeampelVoteNewActivity editor = (TeampelVoteNewActivity)top();
		LinearLayout form = (LinearLayout)editor.findViewById(R.id.votenew_view);

		((EditText)editor.findViewById(R.id.id_votenew_subject)).setText("Lunch place");
		((EditText)form.getChildAt(5).findViewById(R.id.votenew_option_text)).setText("Noodles");
		((EditText)form.getChildAt(6).findViewById(R.id.votenew_option_text)).setText("Pizza");
		// Clicking the add row at child 7 inserts a third option row there, which is why the next
		// line finds an option text field at index 7.
		click(form.getChildAt(7).findViewById(R.id.votenew_addopt_row));
		((EditText)form.getChildAt(7).findViewById(R.id.votenew_option_text)).setText("Salad");

		// the rows after the options: add, spacer, type, result type, end date, end time, recipients
		int arrows = 10;
		// Options sit at 5, 6 and 7, the add row at 8 and the spacer at 9, so the type row is
		// child 10 and the result type, end date, end time and recipient rows follow at 11 to 14.
		click(form.getChildAt(arrows));
		click(top().findViewById(R.id.votenew_multi));
		// Each chooser opens as its own screen; finishing it returns to the editor, whose row
		// detail then shows the choice made.
		top().finish();
		TeampelHost.idle();
		assertEquals(getString(R.string.vote_multiselect), text(form.getChildAt(arrows), R.id.votenew_detail));

		click(form.getChildAt(arrows + 1));
		click(top().findViewById(R.id.votenew_result_stat));
		top().finish();
		TeampelHost.idle();
		assertEquals(getString(R.string.vote_result_stat), text(form.getChildAt(arrows + 1), R.id.votenew_detail));

		// DatePicker months are zero-based, so the month index 4 passed below shows as 05 in the
		// row's detail text.
		click(form.getChildAt(arrows + 2));
		((DatePicker)top().findViewById(R.id.votenew_enddate)).updateDate(2030, 4, 20);
		top().finish();
		TeampelHost.idle();
		assertEquals("2030-05-20", text(form.getChildAt(arrows + 2), R.id.votenew_detail));

		click(form.getChildAt(arrows + 3));
		TimePicker time = (TimePicker)top().findViewById(R.id.votenew_endtime);
		time.setHour(15);
		time.setMinute(30);
		top().finish();
		TeampelHost.idle();
		assertEquals("15:30", text(form.getChildAt(arrows + 3), R.id.votenew_detail));

		click(form.getChildAt(arrows + 4));
		assertTrue(top() instanceof SelectOrgnizationUsersActivity);
		ListView people = list(R.id.listview_origin);
		// The two row clicks leave Bob Li as the only recipient, as both the row detail and the
		// sent users array show.
		clickRow(people, 0);
		clickRow(list(R.id.listview_origin), 1);
		click(barButton(0));
		assertEquals("Bob Li", text(form.getChildAt(arrows + 4), R.id.votenew_detail));

		// Sending is a second press of the editor's first bar button; the app then opens the new
		// poll and stores it in process in CoreData.
		click(barButton(0));

		assertTrue(top() instanceof TeampelVoteOpenActivity);
		assertEquals("Lunch place", title());
		JSONObject sent = poll("Lunch place");
		assertEquals(TeampelVoteWrapper.JTPVoteType_Process, sent.optInt("state"));
		assertEquals(0, sent.optInt("type"));
		assertEquals(TeampelVoteWrapper.VOTE_RESULT_COUNT, sent.optInt("resulttype"));
		assertEquals("[10002]", sent.optJSONArray("users").toString());
		assertEquals(3, list(R.id.voteoptions_view).getCount());
	}

	@Test
	public void aNewPollIsRefusedWithoutItsContentOrTheRight()
	{
		openPolls();
		click(barButton(0));
		// Sending an empty form raises an alert whose message says options cannot be empty, and
		// the editor stays on top.
		click(barButton(0));
		assertTrue(top() instanceof TeampelVoteNewActivity);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(getString(R.string.vote_option_cannotempty), text(alert.getWindow().getDecorView(), R.id.msg));
		alert.dismiss();
		top().finish();
		TeampelHost.idle();

		// After the signed-in user's authority is set to 15, the new-poll button leaves the Polls
		// screen on top and shows the cannot-create toast.
		put(CoreData.find("users", "peerid", 10001), "authority", 15);
		click(barButton(0));
		assertTrue(top() instanceof TeampelVoteActivity);
		assertEquals(getString(R.string.vote_cannot_createvote), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingAPollShowsItsOptions()
	{
		ListView options = openFirstPoll();

		assertEquals("Team outing", title());
		// Three recipients and two not voted means one vote so far, which is why Lake stands at
		// 100%.
		assertEquals("3 recipients", text(top().getView(), R.id.votestat_total));
		assertEquals("Not voted: 2", text(top().getView(), R.id.votestat_unvote));
		assertEquals(3, options.getCount());
		assertEquals("Lake", text(options.getChildAt(0), R.id.option_name));
		assertEquals("100%", text(options.getChildAt(0), R.id.option_percent));
		assertEquals(View.VISIBLE, top().findViewById(R.id.boxVote).getVisibility());
		assertEquals(View.GONE, top().findViewById(R.id.boxStop).getVisibility());
		// Opening the poll clears its reddot value in CoreData.
		assertEquals(0, poll("Team outing").optInt("reddot"));
	}

	@Test
	public void votingRecordsTheChoiceAndShowsTheResult()
	{
		ListView options = openFirstPoll();

		// Voting with no option selected only shows a toast asking for a selection.
		click(top().findViewById(R.id.btnVote));
		assertEquals(getString(R.string.vote_options_select), ShadowToast.getTextOfLatestToast());

		click(options.getChildAt(1).findViewById(R.id.option_select));
		// The list is fetched again because selecting rebuilds its rows; the second selection
		// replaces the first, since option 1 ends at 0%.
		click(list(R.id.voteoptions_view).getChildAt(2).findViewById(R.id.option_select));
		click(top().findViewById(R.id.btnVote));

		options = list(R.id.voteoptions_view);
		// Two votes in all, the earlier one for Lake and the new one for option 2, give 1 of 2
		// each, that is 50%, 0% and 50%.
		assertEquals("50%", text(options.getChildAt(0), R.id.option_percent));
		assertEquals("0%", text(options.getChildAt(1), R.id.option_percent));
		assertEquals("50%", text(options.getChildAt(2), R.id.option_percent));
		assertEquals(View.GONE, top().findViewById(R.id.boxVote).getVisibility());
		assertEquals("Not voted: 1", text(top().getView(), R.id.votestat_unvote));
		// The vote is stored in CoreData under the signed-in user's peer id 10001, as the first
		// voter of option 2.
		assertEquals(10001, poll("Team outing").optJSONArray("options").optJSONObject(2)
				.optJSONArray("voters").optJSONObject(0).optInt("peerid"));
	}

	@Test
	public void theDetailScreenShowsWhoVotedAndWhoHasNot()
	{
		// Tapping an option row opens its detail, titled with the option's name and percentage.
		clickRow(openFirstPoll(), 0);
		assertTrue(top() instanceof TeampelVoteDetailActivity);
		assertEquals("Lake(100%)", title());
		ListView voters = list(R.id.votedetail_view);
		// Two rows: a header counting the votes for Lake and one row for its single voter.
		assertEquals(2, voters.getCount());
		assertEquals("1 voted for Lake", text(voters.getChildAt(0), R.id.detail_title));
		assertEquals("Bob Li", text(voters.getChildAt(1), R.id.voter_name));
		assertEquals("Voted 2026-12-15 10:00", text(voters.getChildAt(1), R.id.vote_time));
		top().finish();
		TeampelHost.idle();

		// The not-voted count is itself clickable and opens the same detail list filled with those
		// who have not voted.
		click(top().findViewById(R.id.votestat_unvote));
		voters = list(R.id.votedetail_view);
		assertEquals(2, voters.getCount());
		assertEquals("Alice Chen", text(voters.getChildAt(0), R.id.voter_name));
		assertEquals("Carol Wu", text(voters.getChildAt(1), R.id.voter_name));
		// Someone who has not voted shows an empty vote time.
		assertEquals("", text(voters.getChildAt(1), R.id.vote_time));
	}

	@Test
	public void theSenderStopsAPollAndItEnds()
	{
		openPolls();
		click(barButton(0));
		LinearLayout form = (LinearLayout)top().findViewById(R.id.votenew_view);
		((EditText)form.getChildAt(5).findViewById(R.id.votenew_option_text)).setText("Yes");
		((EditText)form.getChildAt(6).findViewById(R.id.votenew_option_text)).setText("No");
		// The subject is left blank, and the poll is stored under the subject New poll, which the
		// lookup below relies on; the sender sees the stop box.
		click(barButton(0));
		assertEquals(View.VISIBLE, top().findViewById(R.id.boxStop).getVisibility());

		click(top().findViewById(R.id.btnStop));
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Stopping only takes effect after the confirmation dialog's OK button.
		click(confirm.getWindow().findViewById(R.id.alertbtnok));

		// Once the poll has ended, neither the stop box nor the vote box is shown.
		assertEquals(TeampelVoteWrapper.JTPVoteType_Ended, poll("New poll").optInt("state"));
		assertEquals(View.GONE, top().findViewById(R.id.boxStop).getVisibility());
		assertEquals(View.GONE, top().findViewById(R.id.boxVote).getVisibility());
	}

	@Test
	public void searchingFindsThePollsWhoseSubjectHoldsTheText()
	{
		openPolls();
		click(barButton(1));
		assertTrue(top() instanceof TeampelVoteSearchActivity);
		EditText search = (EditText)top().getContainerView().findViewById(R.id.search);
		ListView found = (ListView)top().getView();

		shadowOf(found).populateItems();
		// With no text entered, the result is a single placeholder row whose text is empty.
		assertEquals(1, found.getCount());
		assertEquals("", text(found.getChildAt(0), R.id.nopoll_text));

		// Upper-case OUT still finds Team outing, so the match ignores case.
		search.setText("OUT");
		shadowOf(found).populateItems();
		assertEquals(1, found.getCount());
		assertEquals("Team outing", text(found.getChildAt(0), R.id.vote_subject));

		// Logo colour exists only as an ended poll and is not found, so the placeholder row reads
		// No polls.
		search.setText("colour");
		shadowOf(found).populateItems();
		assertEquals("No polls", text(found.getChildAt(0), R.id.nopoll_text));
	}

	@Test
	public void aPollSessionInTheSessionListOpensItsPoll() throws Exception
	{
		// The two poll sessions that arrive land at rows 3 and 4 of the session list, which the
		// row clicks below rely on.
		TeampelHost.sessionArrives(104, "session.vote", "501", "Team outing");
		TeampelHost.sessionArrives(105, "session.vote", "502", "Logo colour");
		ListView sessions = (ListView)top().findViewById(R.id.sessionlistview);
		TeampelHost.clickRow(sessions, 3);

		assertTrue(top() instanceof TeampelVoteOpenActivity);
		assertEquals("Team outing", title());
		assertEquals(3, list(R.id.voteoptions_view).getCount());
		assertEquals(View.VISIBLE, top().findViewById(R.id.boxVote).getVisibility());
		top().finish();
		TeampelHost.idle();

		TeampelHost.clickRow((ListView)top().findViewById(R.id.sessionlistview), 4);
		// The ended poll opens with its title marked as ended and no vote box.
		assertEquals("Logo colour (ended)", title());
		assertEquals(View.GONE, top().findViewById(R.id.boxVote).getVisibility());
	}

	@Test
	public void aVoteOnAPollAlreadyVotedOnShowsTheResultInstead() throws Exception
	{
		ListView options = openFirstPoll();
		click(options.getChildAt(1).findViewById(R.id.option_select));
		// meanwhile the user votes for Lake elsewhere
		JSONObject voter = new JSONObject().put("peerid", 10001).put("time", "2026-12-16 08:00");
		// Adds a vote by the signed-in user for Lake straight into CoreData after the screen has
		// loaded, so the screen still allows voting.
		poll("Team outing").optJSONArray("options").optJSONObject(0).optJSONArray("voters").put(voter);
		click(top().findViewById(R.id.btnVote));

		// The vote is refused as already cast, and the screen shows the stored result: Lake holds
		// both votes, 2 of 2, so 100%.
		assertEquals(getString(R.string.vote_op_vote_voted), ShadowToast.getTextOfLatestToast());
		options = list(R.id.voteoptions_view);
		assertEquals("100%", text(options.getChildAt(0), R.id.option_percent));
		assertEquals("0%", text(options.getChildAt(1), R.id.option_percent));
		assertEquals(View.GONE, top().findViewById(R.id.boxVote).getVisibility());
	}

	@Test
	public void aVoteOnAPollThatIsGoneFailsAndRecordsNothing()
	{
		ListView options = openFirstPoll();
		click(options.getChildAt(1).findViewById(R.id.option_select));
		// Keeps a reference to the poll's JSON before removing it from CoreData, so the test can
		// check afterwards that no vote was written into it.
		JSONObject gone = poll("Team outing");
		CoreData.data().optJSONArray("polls").remove(0);
		click(top().findViewById(R.id.btnVote));

		assertEquals(getString(R.string.vote_op_vote_failed), ShadowToast.getTextOfLatestToast());
		// The removed poll's option 1 still has no voters after the failed vote.
		assertEquals(0, gone.optJSONArray("options").optJSONObject(1).optJSONArray("voters").length());
	}

	@Test
	public void anOptionsPictureOpensInTheViewerWhichDownloadsItWhole()
	{
		ListView options = openFirstPoll();
		// Lake's option has no picture, so its icon is not clickable; option 1 has one.
		assertFalse(options.getChildAt(0).findViewById(R.id.option_icon).isClickable());
		click(options.getChildAt(1).findViewById(R.id.option_icon));

		assertTrue(TeampelVoteImageViewer.isShowing());
		ViewGroup content = (ViewGroup)mActivity.findViewById(android.R.id.content);
		// The viewer is added as the last child of the activity's content view, not as a new fake
		// activity.
		TeampelVoteImageViewer viewer = (TeampelVoteImageViewer)content.getChildAt(content.getChildCount() - 1);
		// A thumbnail pointer of 0 with a full image 640 wide means the viewer holds the full
		// picture, not a preview.
		assertEquals(0, viewer.getThumbnailImagePtr());
		assertEquals(640, GUIImageWrapper.getPlatformWidth(viewer.getImagePtr()));

		// Back closes only the viewer and leaves the poll screen on top.
		mActivity.onBackPressed();
		TeampelHost.idle();
		assertFalse(TeampelVoteImageViewer.isShowing());
		assertTrue(top() instanceof TeampelVoteOpenActivity);
	}

	@Test
	public void aPictureOnAnOptionGoesWithTheSentPoll() throws Exception
	{
		// The device media store serves one 320 by 240 picture for the picker to find.
		DeviceMediaStore.servePicture("lake.png", 320, 240);
		openPolls();
		click(barButton(0));
		LinearLayout form = (LinearLayout)top().findViewById(R.id.votenew_view);
		((EditText)form.getChildAt(5).findViewById(R.id.votenew_option_text)).setText("Lake");
		((EditText)form.getChildAt(6).findViewById(R.id.votenew_option_text)).setText("Hills");

		click(form.getChildAt(5).findViewById(R.id.votenew_option_icon));
		GridView albums = (GridView)top().findViewById(R.id.albums);
		// the picker reads the pictures on a thread of its own, which posts them to the main looper
		for (int i = 0; i < 500 && albums.getAdapter().getCount() == 0; i++)
		{
			Thread.sleep(10);
			TeampelHost.idle();
		}
		OnOneClickListener.mFirstClickDateTime = null;
		// Album 0 is opened directly through the grid, with the first-click time cleared as in
		// click.
		albums.performItemClick(null, 0, 0);
		TeampelHost.idle();
		GridView pictures = (GridView)top().findViewById(R.id.gridView);
		// Picks the first picture through a view built straight from the grid's adapter, as the
		// grid need not have laid out its children.
		click(pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.imgQueue));
		click(barButton(0));

		assertTrue(top() instanceof TeampelVoteOpenActivity);
		click(list(R.id.voteoptions_view).getChildAt(0).findViewById(R.id.option_icon));
		ViewGroup content = (ViewGroup)mActivity.findViewById(android.R.id.content);
		TeampelVoteImageViewer viewer = (TeampelVoteImageViewer)content.getChildAt(content.getChildCount() - 1);
		// The full image width is 320, that of the served picture, so the picture was sent with
		// the poll.
		assertEquals(320, GUIImageWrapper.getPlatformWidth(viewer.getImagePtr()));
	}

	private String getString(int id)
	{
		return mActivity.getString(id);
	}

	private static void put(JSONObject object, String key, Object value)
	{
		try
		{
			// JSONObject.put throws the checked JSONException, so it is rethrown unchecked to let
			// tests without a throws clause edit CoreData.
			object.put(key, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aPollCopiedFromItsMenuOpensAsANewPollWithItsOptions() throws Exception
	{
		// A long press on the first card shows a menu titled with that poll's subject.
		AlertDialog menu = TeampelHost.longPressRow(openPolls(), 0);
		assertEquals("Team outing", shadowOf(menu).getTitle().toString());
		TeampelHost.clickMenuItem(menu, R.string.vote_cardmenu_renew);

		assertTrue(top() instanceof TeampelVoteNewActivity);
		LinearLayout form = (LinearLayout)top().findViewById(R.id.votenew_view);
		// The copy starts with the subject New poll while the description, options and option
		// pictures are taken from the original.
		assertEquals("New poll", ((EditText)top().findViewById(R.id.id_votenew_subject)).getText().toString());
		assertEquals("Where shall we go in spring?", ((EditText)top().findViewById(R.id.id_votenew_desc)).getText().toString());
		assertEquals("Hills", ((EditText)form.getChildAt(6).findViewById(R.id.votenew_option_text)).getText().toString());
		assertTrue(ChatInputTest.drawable((TeampelImageView)form.getChildAt(6).findViewById(R.id.votenew_option_icon)) instanceof GUIDrawable);
		((EditText)top().findViewById(R.id.id_votenew_subject)).setText("Team outing again");
		click(barButton(0));

		assertTrue(top() instanceof TeampelVoteOpenActivity);
		JSONObject copy = poll("Team outing again");
		assertEquals(TeampelVoteWrapper.JTPVoteType_Process, copy.optInt("state"));
		// The copy is sent by the signed-in user, whoever sent the original.
		assertEquals(10001, copy.optInt("sender"));
		assertEquals(3, list(R.id.voteoptions_view).getCount());
		// The copy's options start with no voters, while the original keeps its single vote for
		// Lake.
		assertEquals(0, copy.optJSONArray("options").optJSONObject(0).optJSONArray("voters").length());
		// The option picture is carried into the copy by its guid.
		assertEquals("pic-hills", copy.optJSONArray("options").optJSONObject(1).optJSONObject("picture").optString("guid"));
		assertEquals(1, poll("Team outing").optJSONArray("options").optJSONObject(0).optJSONArray("voters").length());
	}

	@Test
	public void aPollIsCopiedOnlyWithTheRightToMakePolls()
	{
		put(CoreData.find("users", "peerid", 10001), "authority", 15);
		// With authority 15 the copy menu item is refused with a toast, and CoreData still holds
		// the same three polls.
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(openPolls(), 0), R.string.vote_cardmenu_renew);
		assertTrue(top() instanceof TeampelVoteActivity);
		assertEquals(getString(R.string.vote_cannot_createvote), ShadowToast.getTextOfLatestToast());
		assertEquals(3, CoreData.data().optJSONArray("polls").length());
	}

	@Test
	public void aPollDeletedFromItsMenuLeavesTheListButNotWithoutANetwork()
	{
		ConnectivityManager net = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network info so it can be put back for the second half of the test.
		NetworkInfo connected = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(openPolls(), 0), R.string.votecard_menu_delete);
		// With no active network, the delete menu item leaves the poll as the first card.
		assertEquals("Team outing", text(list(R.id.votecards_view).getChildAt(0), R.id.vote_subject));

		shadowOf(net).setActiveNetworkInfo(connected);
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(R.id.votecards_view), 0), R.string.votecard_menu_delete);
		ListView cards = list(R.id.votecards_view);
		// After the delete only the two category rows remain, with Drafts now first, and the poll
		// is gone from CoreData.
		assertEquals(2, cards.getCount());
		assertEquals("Drafts (1)", text(cards.getChildAt(0), R.id.vote_category_text));
		assertEquals(null, poll("Team outing"));
	}

	@Test
	public void aChangeOfThePollListClosesTheMenuOfARow()
	{
		AlertDialog menu = TeampelHost.longPressRow(openPolls(), 0);
		assertEquals("Team outing", shadowOf(menu).getTitle().toString());
		CoreData.data().optJSONArray("polls").remove(0);
		// Removes the poll from CoreData and then reports a change to the list of polls in
		// process, as an update from elsewhere would.
		TeampelVoteWrapper.onVoteListChanged(TeampelVoteWrapper.JTPVoteType_Process);
		TeampelHost.idle();

		// The open menu closes with the change, and the list is rebuilt without the poll.
		assertFalse(menu.isShowing());
		assertEquals("Drafts (1)", text(list(R.id.votecards_view).getChildAt(0), R.id.vote_category_text));
	}

	@Test
	public void aRowMenuShownWhenTheScreenIsRecreatedClosesAndThePollsStay()
	{
		TeampelHost.longPressRow(openPolls(), 0);
		mController.recreate();
		// recreate gives a new activity instance, so the field is refreshed before it is read.
		mActivity = mController.get();
		TeampelHost.idle();

		assertTrue(mActivity.getTopFakeActivity() instanceof TeampelVoteActivity);
		// After recreation the Polls screen is still on top, and no fragment remains under the row
		// menu's tag.
		assertEquals(null, mActivity.getFragmentManager().findFragmentByTag("votelist.menu"));
	}
}
