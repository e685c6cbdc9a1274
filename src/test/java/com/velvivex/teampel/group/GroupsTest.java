/*
 * Robolectric tests that drive the groups feature through its screens as the logged-in user
 * "alice", then check toasts, the top screen and the "groups" records in CoreData. Before each
 * test, logIn launches the app afresh and logs in; after each test, stop tears it down. The
 * helpers share mActivity and reach each screen through top(). groupList opens the drawer's Groups
 * item, and groupInfo goes from there through a chat's title-bar menu to the information screen.
 */
package com.velvivex.teampel.group;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.TeampelFakeSearchActivity;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.online.OnlineFakeActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest
{
	/**
	 * Recreated in logIn for every test and kept only so that stop() can end this test's
	 * MainActivity before the next launch.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void logIn()
	{
		// logIn types into the login screen of the activity this launch returns, so it must run
		// after launch.
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		// Pause, stop and destroy run in the lifecycle's order, which ends the activity that
		// launch set up.
		mController.pause().stop().destroy();
	}

	/**
	 * Screens are fake activities stacked inside the one MainActivity, so the top changes after
	 * each navigation; call this again rather than keeping an earlier result.
	 */
	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	private ListView groupList()
	{
		ListView drawer = (ListView)top().findViewById(R.id.left_drawer);
		// Drawer row 5 is Groups; the assertion on the next line fails at once if the drawer's
		// order changes.
		TeampelHost.clickRow(drawer, 5);
		assertTrue(top() instanceof GroupListActivity);
		ListView list = (ListView)top().findViewById(R.id.group_list);
		// Turns the adapter's rows into child views; without it getChildAt finds no rows.
		shadowOf(list).populateItems();
		return list;
	}

	private static String rowTitle(ListView list, int position)
	{
		// Uses the position directly as a child index, unlike TeampelHost.rowText, which subtracts
		// the first visible position, so it relies on the list showing its first row at the top.
		return ((TextView)list.getChildAt(position).findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Groups screen, a group's chat, its title-bar menu, Information.
	 */
	private GroupInformationActivity groupInfo(int row)
	{
		TeampelHost.clickRow(groupList(), row);
		assertTrue(top() instanceof GroupChatActivity);
		// -1 picks the last button on the right of the title bar.
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
		TeampelHost.tapMenuItem(0);
		// The cast throws if menu item 0 opened any other screen.
		return (GroupInformationActivity)top();
	}

	private static String cellDetail(ListView cells, int position)
	{
		// Populates again on every read, so a cell changed by an earlier step shows its new text.
		shadowOf(cells).populateItems();
		return ((TextView)cells.getChildAt(position).findViewById(R.id.detail)).getText().toString();
	}

	private static String members(int groupid)
	{
		// Returns the JSON text of the member ids in stored order, e.g. "[2,1,3]" once id 3 is
		// appended; for a group that has been removed, find returns null and this call throws.
		return CoreData.find("groups", "groupid", groupid).optJSONArray("members").toString();
	}

	@Test
	public void theGroupsScreenListsTheUsersGroupsByName()
	{
		ListView list = groupList();
		assertEquals(2, list.getCount());
		// The list shows this group's title with a leading "*", while its information screen shows
		// "Design team" as the name.
		assertEquals("*Design team", rowTitle(list, 0));
		assertEquals("Lunch club", rowTitle(list, 1));
	}

	/** creates the group "Release crew" with Carol as its member, from the Groups screen */
	private void createGroup()
	{
		groupList();
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
		// On the Groups screen, item 0 of the same last-button menu opens group creation.
		TeampelHost.tapMenuItem(0);
		assertTrue(top() instanceof GroupCreateFakeActivity);
		((EditText)top().findViewById(R.id.nameedit)).setText("Release crew");
		TeampelHost.tap(top().findViewById(R.id.createbaseaddmember));
		assertTrue(top() instanceof SelectOrgnizationUsersActivity);
		((EditText)top().findViewById(R.id.searchtext)).setText("Carol");
		// Clicking the first search result selects Carol; the title-bar tap after it confirms the
		// choice and returns to the create screen, and the second tap creates the group.
		TeampelHost.clickRow((ListView)top().findViewById(R.id.listview_searchresult), 0);
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
		assertTrue(top() instanceof GroupCreateFakeActivity);
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
	}

	@Test
	public void creatingAGroupWithAMemberAddsItAndOpensItsChat()
	{
		createGroup();
		JSONObject group = CoreData.find("groups", "name", "Release crew");
		// 3 is the id that the Carol search adds, as in the add-member test below.
		assertEquals("[1,3]", group.optJSONArray("members").toString());
		assertTrue(top() instanceof GroupChatActivity);
		assertEquals(mActivity.getString(R.string.group_create_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewGroupsInformationShowsItWasCreatedToday()
	{
		createGroup();
		// After createGroup the new group's chat is on top, so its menu's item 0 opens the
		// information screen.
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
		TeampelHost.tapMenuItem(0);
		String created = cellDetail((ListView)top().findViewById(R.id.list), 4);
		// Only the first 10 characters, the date, are compared. launch sets the device clock to
		// the host's time, so new Date() here gives the same day.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), created.substring(0, 10));
	}

	@Test
	public void groupInformationShowsNameLeaderAndCreationTime()
	{
		GroupInformationActivity info = groupInfo(0);
		ListView cells = (ListView)info.findViewById(R.id.list);
		// The first group's information has 6 cells and the second's has 5 (checked below), and
		// the cell indexes each test uses follow those layouts.
		assertEquals(6, cells.getCount());
		assertEquals("Design team", cellDetail(cells, 0));
		assertEquals("Alice Chen", cellDetail(cells, 3));
		assertEquals("2025-12-01 09:00", cellDetail(cells, 4));
		assertEquals(mActivity.getString(R.string.group_info_closegroup), ((Button)info.findViewById(R.id.close)).getText().toString());
	}

	@Test
	public void theGroupsChatHistoryFindsAMessage()
	{
		ListView cells = (ListView)groupInfo(0).findViewById(R.id.list);
		// Cell 5 opens a search of the chat history, and the screen's own view is its result list.
		TeampelHost.clickRow(cells, 5);
		ListView found = (ListView)top().getView();
		((TeampelFakeSearchActivity)top()).getSearchBar().getSearchView().setText("BUILD");
		// Lets the search that the text change started finish before the count is read; "BUILD"
		// finding "the build is green" checks that case is ignored.
		TeampelHost.idle();
		assertEquals(1, found.getCount());
		assertTrue(TeampelHost.rowText(found, 0).contains("the build is green"));
	}

	@Test
	public void theCreatorRenamesTheGroup()
	{
		GroupInformationActivity info = groupInfo(0);
		ListView cells = (ListView)info.findViewById(R.id.list);
		TeampelHost.clickRow(cells, 0);
		assertTrue(top() instanceof GroupInfoChangeNameActivity);
		((EditText)top().findViewById(R.id.edit)).setText("Design guild");
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));

		assertEquals(mActivity.getString(R.string.group_name_success), ShadowToast.getTextOfLatestToast());
		// The same information screen instance is back on top, and its name cell shows the new
		// name without reopening.
		assertTrue(top() == info);
		assertEquals("Design guild", cellDetail(cells, 0));
		assertEquals("Design guild", CoreData.find("groups", "groupid", 1).optString("name"));
	}

	@Test
	public void aMemberAddsAUserToTheGroup()
	{
		GroupInformationActivity info = groupInfo(1);
		ListView cells = (ListView)info.findViewById(R.id.list);
		assertEquals(5, cells.getCount());
		assertEquals("Bob Li", cellDetail(cells, 2));
		// Cell 1 opens the add-member screen for group 2.
		TeampelHost.clickRow(cells, 1);
		assertTrue(top() instanceof GroupAddMemberFakeActivity);
		((EditText)top().findViewById(R.id.searchtext)).setText("Carol");
		TeampelHost.clickRow((ListView)top().findViewById(R.id.listview_searchresult), 0);
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));

		assertEquals(mActivity.getString(R.string.group_person_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(top() == info);
		assertEquals("[2,1,3]", members(2));
	}

	@Test
	public void anAddMemberScreenLeftByBackDoesNotReportTheNextAdd()
	{
		GroupInformationActivity info = groupInfo(1);
		TeampelHost.clickRow((ListView)info.findViewById(R.id.list), 1);
		// Idling lets the back press finish the add screen before it is opened again.
		mActivity.onBackPressed();
		TeampelHost.idle();
		TeampelHost.clickRow((ListView)info.findViewById(R.id.list), 1);
		((EditText)top().findViewById(R.id.searchtext)).setText("Carol");
		TeampelHost.clickRow((ListView)top().findViewById(R.id.listview_searchresult), 0);
		// The count is taken before confirming, so the check below sees exactly one new toast; two
		// would mean the screen left by back also answered this add.
		int toasts = ShadowToast.shownToastCount();
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));

		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(top() == info);
	}

	@Test
	public void addingOnlyUsersWhoAreMembersAlreadyIsRefused()
	{
		groupInfo(1);
		TeampelHost.clickRow((ListView)top().findViewById(R.id.list), 1);
		((EditText)top().findViewById(R.id.searchtext)).setText("Bob");
		TeampelHost.clickRow((ListView)top().findViewById(R.id.listview_searchresult), 0);
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));

		assertEquals(mActivity.getString(R.string.group_person_exist), ShadowToast.getTextOfLatestToast());
		// A refused add keeps the add screen open and leaves the member list unchanged.
		assertTrue(top() instanceof GroupAddMemberFakeActivity);
		assertEquals("[2,1]", members(2));
	}

	@Test
	public void theCreatorRemovesAMember()
	{
		GroupInformationActivity info = groupInfo(0);
		TeampelHost.clickRow((ListView)info.findViewById(R.id.list), 2);
		assertTrue(top() instanceof GroupMemberActionActivity);
		ListView users = (ListView)top().findViewById(R.id.listview_origin);
		shadowOf(users).populateItems();
		assertEquals(2, users.getCount());
		// Selects the first listed user; the title-bar tap confirms, and ids 1 and 3 are what
		// remain.
		TeampelHost.clickRow(users, 0);
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));

		assertEquals(mActivity.getString(R.string.group_person_delok), ShadowToast.getTextOfLatestToast());
		assertTrue(top() == info);
		assertEquals("[1,3]", members(1));
	}

	@Test
	public void aMemberLeavesTheGroupAndItLeavesTheList()
	{
		GroupInformationActivity info = groupInfo(1);
		Button leave = (Button)info.findViewById(R.id.close);
		assertEquals(mActivity.getString(R.string.group_info_leavegroup), leave.getText().toString());
		TeampelHost.tap(leave);
		// Confirms the dialog that the leave button opens.
		TeampelHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.alertbtnok));

		assertFalse(top() instanceof GroupInformationActivity);
		assertEquals("[2]", members(2));
		// Finishes screens one at a time, idling after each so that top() updates, until the
		// online screen is on top, where groupList can open the drawer again.
		while (!(top() instanceof OnlineFakeActivity))
		{
			top().finish();
			TeampelHost.idle();
		}
		ListView list = groupList();
		assertEquals(1, list.getCount());
		assertEquals("*Design team", rowTitle(list, 0));
	}

	@Test
	public void theCreatorClosesTheGroupAndItLeavesTheList()
	{
		GroupInformationActivity info = groupInfo(0);
		TeampelHost.tap(info.findViewById(R.id.close));
		TeampelHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.alertbtnok));

		assertFalse(top() instanceof GroupInformationActivity);
		// Closing removes the group's record entirely.
		assertEquals(null, CoreData.find("groups", "groupid", 1));
		while (!(top() instanceof OnlineFakeActivity))
		{
			top().finish();
			TeampelHost.idle();
		}
		ListView list = groupList();
		assertEquals(1, list.getCount());
		assertEquals("Lunch club", rowTitle(list, 0));
	}

	@Test
	public void aRemovedGroupLeavesTheOpenGroupsScreen()
	{
		ListView list = groupList();
		JniParameter removed = new JniParameter();
		// Feeds the list the change event that a removal of group 2 produces, with no navigation,
		// to check that the open list drops the row on its own.
		removed.setIntValue("ChangeType", GroupListData.GroupListChange_RemoveGroup);
		removed.setIntValue("Result", 0);
		removed.setIntValue("GroupID", 2);
		removed.setIntValue("FirstQuery", 0);
		GroupListData.onGroupListChanged(removed);
		TeampelHost.idle();

		// The open list's data changed, so its rows must be populated again before reading.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertEquals("*Design team", rowTitle(list, 0));
	}

	@Test
	public void theGroupSearchFindsGroupsByNameOrCreatorAndOpensTheChat()
	{
		groupList();
		TeampelHost.clickText(top(), "Search");
		assertTrue(top() instanceof GroupListSearchActivity);
		ListView found = (ListView)top().getView();
		EditText text = ((TeampelFakeSearchActivity)top()).getSearchBar().getSearchView();

		// Upper-case "LUNCH" finds "Lunch club", so name matching ignores case. "Alice" then finds
		// only Design team, whose leader cell reads "Alice Chen". Search results show the title
		// with no "*".
		text.setText("LUNCH");
		shadowOf(found).populateItems();
		assertEquals(1, found.getCount());
		assertEquals("Lunch club", rowTitle(found, 0));

		text.setText("Alice");
		shadowOf(found).populateItems();
		assertEquals(1, found.getCount());
		assertEquals("Design team", rowTitle(found, 0));

		TeampelHost.clickRow(found, 0);
		assertTrue(top() instanceof GroupChatActivity);
		// The chat opened from the search shows the group's name in its title bar.
		assertTrue(TeampelHost.titleBarItem(top(), TextView.class, "Design team") != null);
	}

	@Test
	public void theMemberSearchListsTheMembersWhoseNameHoldsTheText()
	{
		TeampelHost.clickRow(groupList(), 0);
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
		// Item 1 of the chat's title-bar menu opens the member list.
		TeampelHost.tapMenuItem(1);
		assertTrue(top() instanceof GroupMemberActivity);
		TeampelHost.clickText(top(), "Search");
		assertTrue(top() instanceof GroupMemberSearchActivity);
		ListView found = (ListView)top().getView();
		// Before any text is typed, the member search lists nobody.
		assertEquals(0, found.getCount());

		((TeampelFakeSearchActivity)top()).getSearchBar().getSearchView().setText("car");
		// No populate or idle is needed here, because getCount reads the adapter directly.
		assertEquals(1, found.getCount());
		assertTrue(TeampelHost.rowText(found, 0).contains("Carol Wu"));
	}

	@Test
	public void theMembersWhoHaveNotReadAMessageAreListedFromItsMenu() throws Exception
	{
		// Marking message 204 unread by member 2 happens before the chat opens, so the message
		// list is built with it, and row 0 shows the count "1".
		CoreData.find("messages", "handle", 204).put("unread", new JSONArray().put(2));
		TeampelHost.clickRow(groupList(), 0);
		ListView messages = (ListView)top().findViewById(R.id.message_list);
		shadowOf(messages).populateItems();
		View message = messages.getChildAt(0);
		assertEquals("1", ((TextView)message.findViewById(R.id.state_extra)).getText().toString());
		message.findViewById(R.id.content).performLongClick();
		TeampelHost.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
		// The menu item is found by its text, so changing the menu's item order does not break the
		// test.
		shadowOf(menu).clickOnItem(items.indexOf(mActivity.getString(R.string.group_chat_unreaditem)));
		TeampelHost.idle();

		assertTrue(top() instanceof GroupUnreadMemberActivity);
		ListView unread = (ListView)top().findViewById(R.id.people_list);
		shadowOf(unread).populateItems();
		assertEquals(1, unread.getCount());
		// The one unread member listed is member 2, Bob Li.
		assertTrue(TeampelHost.rowText(unread, 0).contains("Bob Li"));
	}
}
