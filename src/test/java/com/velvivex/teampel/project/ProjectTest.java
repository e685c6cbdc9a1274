/*
 * Tests the project screens reached from drawer row 1 after alice logs in. They cover the list of
 * folders and projects, a project's chat, information, events and members, the two searches, and
 * the menus that create, rename, move and delete. The private helpers click drawer rows, list
 * rows, title-bar buttons and popup items. Each clears the one-click time and runs
 * TeampelHost.idle, so a click's work is done before the next check. Results are read back from
 * views and from the stored records in CoreData, which some tests edit first to set up a case.
 */
package com.velvivex.teampel.project;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;
import com.velvivex.teampel.TeampelFolderSelFakeActivity;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.online.OnlineFakeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest
{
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
		mController.pause().stop().destroy();
	}

	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	/**
	 * Uses the drawer of the current top screen, so top() must hold the drawer; that is why tests
	 * close the screens above before calling this again.
	 */
	private ProjectListActivity openProjects()
	{
		ListView drawer = (ListView)top().findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(drawer).performItemClick(1);
		TeampelHost.idle();
		return (ProjectListActivity)top();
	}

	/** the texts that the rows of the list show in the view of the id */
	private static List<String> rows(ListView list, int id)
	{
		// Only laid-out child rows are read, and they exist only after populateItems.
		shadowOf(list).populateItems();
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView text = (TextView)list.getChildAt(i).findViewById(id);
			// A row without the view adds null instead of being skipped, which keeps positions
			// aligned with rows; the events test relies on this for its first row.
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}

	private void clickRow(ListView list, int position)
	{
		shadowOf(list).populateItems();
		// Cleared before every click so each click begins with no stored first-click time.
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(list).performItemClick(position);
		TeampelHost.idle();
	}

	private static void click(View view)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		view.performClick();
		TeampelHost.idle();
	}

	private static String title(ZFakeActivity screen)
	{
		return ((TextView)screen.getTitleBar().getTitleBarView().findViewById(R.id.title)).getText().toString();
	}

	/** the title bar's buttons on the right, the last added last */
	private static View rightButton(ZFakeActivity screen, int fromEnd)
	{
		ViewGroup bar = (ViewGroup)screen.getTitleBar().getTitleBarView().findViewById(R.id.rightbar);
		// Counts from the right end: with three buttons, fromEnd 0 picks child 2, the last added,
		// and fromEnd 1 picks child 1.
		return bar.getChildAt(bar.getChildCount() - 1 - fromEnd);
	}

	/** pops the title bar's menu (its last button) and taps its item of the text */
	private void menu(ZFakeActivity screen, int textId)
	{
		click(rightButton(screen, 0));
		// The menu is the latest popup window the application showed.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ArrayList<View> found = new ArrayList<View>();
		content.findViewsWithText(found, mActivity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		View item = found.get(0);
		// The found view is the item's text; the click goes to the enclosing view with the
		// dropmenu_layout id, so the text must sit inside one.
		while (item.getId() != R.id.dropmenu_layout)
			item = (View)item.getParent();
		click(item);
	}

	/**
	 * Depth-first, a parent before its children and children in order; returns the first view of
	 * the type, the root itself included, or null when there is none.
	 */
	private static <T extends View> T first(View root, Class<T> type)
	{
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
			{
				T found = first(((ViewGroup)root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** from the root list: opens the project of the row, then its information screen */
	private ProjectInformationActivity openInformation(ProjectListActivity list, int row)
	{
		// The row must open the project's chat, whose title-bar menu then opens the information
		// screen.
		clickRow(list.mList, row);
		assertTrue(top() instanceof ProjectChatActivity);
		menu(top(), R.string.prj_info);
		return (ProjectInformationActivity)top();
	}


	/** the position of the first row that shows the text */
	private static int rowWithText(ListView list, String text)
	{
		shadowOf(list).populateItems();
		// findViewsWithText matches text that contains the given text, ignoring case; -1 means no
		// laid-out row had it.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ArrayList<View> found = new ArrayList<View>();
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty())
				return i;
		}
		return -1;
	}

	private static JSONObject project(int id)
	{
		// The stored record of the project with that id, which tests read and change directly.
		return CoreData.find("projects", "id", id);
	}

	private static String dialogMessage()
	{
		return ((TextView)ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.msg)).getText().toString();
	}

	/** types the text into the screen's editor and taps the title bar's last button */
	private void typeAndSave(ZFakeActivity screen, String text)
	{
		// The text goes into the first EditText found anywhere in the screen's view.
		first(screen.getView(), EditText.class).setText(text);
		click(rightButton(screen, 0));
	}

	private static String text(ZFakeActivity screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private ListView list(ZFakeActivity screen, int id)
	{
		return (ListView)screen.findViewById(id);
	}

	@Test
	public void theProjectsScreenListsFoldersThenProjectsAndAFolderOpensItsLevel()
	{
		ProjectListActivity projects = openProjects();
		// The title count is 2 although the top level shows one project, because the other one is
		// inside Clients.
		assertEquals("Projects(2)", title(projects));
		assertEquals(Arrays.asList("Clients", "*Website relaunch"), rows(projects.mList, R.id.title));
		// The folder row shows how many projects it holds: 1.
		assertEquals("1", ((TextView)projects.mList.getChildAt(0).findViewById(R.id.sub_project_count)).getText().toString());

		clickRow(projects.mList, 0);
		ProjectListActivity folder = (ProjectListActivity)top();
		assertEquals("Clients", title(folder));
		assertEquals(Arrays.asList("Mobile app"), rows(folder.mList, R.id.title));
	}

	@Test
	public void openingAProjectShowsItsChatAndItsInformation()
	{
		ProjectInformationActivity info = openInformation(openProjects(), 1);
		// Row details in order; the creation time is formatted with the app's own format string so
		// that the expected value follows it.
		assertEquals(Arrays.asList("Website relaunch", "Launch on the first of the month.", "", "40%", "Alice Chen",
				JavaNativeWrapper.NativeFormatTime(1765785600L * 1000000, mActivity.getString(R.string.prj_createtime_format)), ""), rows(list(info, R.id.list), R.id.detail));
		assertEquals(mActivity.getString(R.string.prj_info_closeproject), ((TextView)info.findViewById(R.id.close)).getText().toString());
	}

	@Test
	public void theEventsScreenListsTheProjectsEventsNewestFirst()
	{
		openInformation(openProjects(), 1);
		// Closing the information screen returns to the project's chat, whose menu opens the
		// events.
		top().finish();
		TeampelHost.idle();
		menu(top(), R.string.prj_event);
		ZFakeActivity events = top();
		assertTrue(events instanceof ProjectEventActivity);
		// The first row has no info view, so rows() gives null for it; the bulletin event then
		// comes before the member event.
		assertEquals(Arrays.asList(null, mActivity.getString(R.string.project_event_addbulletin, "Alice Chen"),
				mActivity.getString(R.string.project_event_addmember, "Alice Chen", "Bob Li")),
				rows(list(events, R.id.event_list), R.id.info));
	}

	@Test
	public void theMembersScreenListsTheMembers()
	{
		clickRow(openProjects().mList, 1);
		menu(top(), R.string.prj_member);
		ZFakeActivity members = top();
		assertTrue(members instanceof ProjectMemberActivity);
		assertEquals(Arrays.asList("Alice Chen", "Bob Li"), rows(list(members, R.id.people_list), R.id.title));
	}

	@Test
	public void creatingAProjectAddsItAndOpensItsChat()
	{
		ProjectListActivity projects = openProjects();
		menu(projects, R.string.project_create_title);
		ZFakeActivity create = top();
		assertTrue(create instanceof ProjectCreateFakeActivity);
		// A name only, with no members picked, hence the oknoperson toast; the project is stored
		// at the top level, with catalogid 0.
		first(create.getView(), EditText.class).setText("Roadmap");
		click(rightButton(create, 0));

		assertEquals(mActivity.getString(R.string.project_create_oknoperson), ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof ProjectChatActivity);
		assertEquals("Roadmap", title(top()));
		JSONObject roadmap = CoreData.find("projects", "name", "Roadmap");
		assertEquals(0, roadmap.optInt("catalogid"));
		// The chat is closed so the session list with its drawer is on top again for openProjects.
		top().finish();
		TeampelHost.idle();
		projects = openProjects();
		assertEquals("Projects(3)", title(projects));
		assertEquals(Arrays.asList("Clients", "*Roadmap", "*Website relaunch"), rows(projects.mList, R.id.title));
	}

	@Test
	public void creatingAFolderAddsItToTheListButNotUnderANameThatIsThere()
	{
		ProjectListActivity projects = openProjects();
		menu(projects, R.string.project_createfolder_item);
		ZFakeActivity create = top();
		assertTrue(create instanceof ProjectFolderCreateFakeActivity);
		// The leading and trailing spaces do not keep this from matching Clients: the name is
		// refused, no folder is added and the create screen stays.
		typeAndSave(create, " Clients ");
		assertEquals(mActivity.getString(R.string.project_create_folder_alreadyexist, "Clients"), dialogMessage());
		assertEquals(1, ProjectListData.getCatalogNum());
		assertEquals(create, top());

		// A new name is accepted and the screen closes back to the list, which shows the new
		// folder between Clients and the project.
		typeAndSave(create, "Partners");
		assertEquals(mActivity.getString(R.string.project_createcatalog_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(projects, top());
		assertEquals(Arrays.asList("Clients", "Partners", "*Website relaunch"), rows(projects.mList, R.id.title));
	}

	@Test
	public void aManagerRenamesTheProjectAndChangesItsBulletin()
	{
		ProjectInformationActivity info = openInformation(openProjects(), 1);
		ListView rows = list(info, R.id.list);
		// Row 0 renames and row 1 edits the bulletin; each editor closes back to the information
		// screen after its toast.
		clickRow(rows, 0);
		assertTrue(top() instanceof ProjectInfoChangeNameActivity);
		typeAndSave(top(), "Website 2.0");
		assertEquals(mActivity.getString(R.string.prj_name_success), ShadowToast.getTextOfLatestToast());
		assertEquals(info, top());

		clickRow(rows, 1);
		assertTrue(top() instanceof ProjectInfoBulletinActivity);
		typeAndSave(top(), "Launch moved to the tenth.");
		assertEquals(mActivity.getString(R.string.prj_bulletin_success), ShadowToast.getTextOfLatestToast());
		assertEquals(info, top());
		// Both rows show the new texts, and the bulletin also reached the stored project.
		assertEquals(Arrays.asList("Website 2.0", "Launch moved to the tenth."), rows(rows, R.id.detail).subList(0, 2));
		assertEquals("Launch moved to the tenth.", project(1).optString("bulletin"));
	}

	@Test
	public void aManagerAddsAMemberButNotOneWhoIsIn()
	{
		ProjectInformationActivity info = openInformation(openProjects(), 1);
		// Row 2 of the information list opens member management, whose row 0 opens the people
		// picker.
		clickRow(list(info, R.id.list), 2);
		ZFakeActivity manage = top();
		assertTrue(manage instanceof ProjectInfoMgrMemberActivity);

		clickRow(list(manage, R.id.list), 0);
		ZFakeActivity select = top();
		assertTrue(select instanceof ProjectAddMemberFakeActivity);
		ListView people = list(select, R.id.listview_origin);
		// Bob is already in the project, so OK with him chosen toasts project_person_exist and the
		// picker stays.
		clickRow(people, rowWithText(people, "Design"));
		clickRow(people, rowWithText(people, "Bob Li"));
		click(rightButton(select, 0));
		assertEquals(mActivity.getString(R.string.project_person_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(select, top());

		// Bob is clicked again to unchoose him; back leaves Design for the root, where Carol is
		// chosen from Engineering.
		clickRow(people, rowWithText(people, "Bob Li"));
		select.onBackPressed();
		TeampelHost.idle();
		clickRow(people, rowWithText(people, "Engineering"));
		clickRow(people, rowWithText(people, "Carol Wu"));
		click(rightButton(select, 0));
		assertEquals(mActivity.getString(R.string.project_person_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(manage, top());

		// Both screens are closed so the chat's menu can open the member list, which now has three
		// names.
		manage.finish();
		info.finish();
		TeampelHost.idle();
		menu(top(), R.string.prj_member);
		assertEquals(Arrays.asList("Alice Chen", "Bob Li", "Carol Wu"), rows(list(top(), R.id.people_list), R.id.title));
	}

	@Test
	public void aPlainMemberSeesTheInformationReadOnly()
	{
		clickRow(openProjects().mList, 0);
		ProjectListActivity folder = (ProjectListActivity)top();
		ProjectInformationActivity info = openInformation(folder, 0);
		ListView rows = list(info, R.id.list);
		assertEquals(Arrays.asList("Mobile app", "", "25%", "Carol Wu"), rows(rows, R.id.detail).subList(0, 4));
		// For a project alice does not manage, the button reads as leave instead of close.
		assertEquals(mActivity.getString(R.string.prj_info_leaveproject), ((TextView)info.findViewById(R.id.close)).getText().toString());

		clickRow(rows, 0);
		// Row 0 opens a read-only display of the name instead of the rename editor.
		assertTrue(top() instanceof ProjectNameDisplayFakeActivity);
		assertEquals("Mobile app", ((TextView)top().findViewById(R.id.infotext)).getText().toString());
		top().finish();
		TeampelHost.idle();
		// Row 1 opens nothing, so the information screen stays on top.
		clickRow(rows, 1);
		assertEquals(info, top());

		// For a plain member, row 2 holds the percentage and opens the schedule; the manager's
		// list has it at row 3.
		clickRow(rows, 2);
		ZFakeActivity schedule = top();
		assertTrue(schedule instanceof ProjectInfoScheduleActivity);
		// Stored times are scaled by 1000000 and formatted as the screen should show them;
		// workdays 40 and one earlier project complete the expected values.
		String format = "%Y-%m-%d %H:%M";
		assertEquals(Arrays.asList("25%", JavaNativeWrapper.NativeFormatTime(1765152000L * 1000000, format),
				JavaNativeWrapper.NativeFormatTime(1769904000L * 1000000, format), "40", "1"),
				Arrays.asList(text(schedule, R.id.prjschedule_progress_value), text(schedule, R.id.prjschedule_begindate_value),
						text(schedule, R.id.prjschedule_enddate_value), text(schedule, R.id.prjschedule_workdays_days),
						text(schedule, R.id.prjschedule_prev_value)));
	}

	/** from the information screen of the first project: its member management screen */
	private ZFakeActivity openManagement()
	{
		// Goes through the information screen of project row 1 to its row 2, member management.
		clickRow(list(openInformation(openProjects(), 1), R.id.list), 2);
		return top();
	}

	/** from the member management screen: the action of the row, done to the member */
	private void memberAction(ZFakeActivity manage, int row, String member)
	{
		clickRow(list(manage, R.id.list), row);
		ZFakeActivity action = top();
		// Each management row must open the same kind of action screen, where one member is chosen
		// and the last title-bar button applies the action.
		assertTrue(action instanceof ProjectMemberActionActivity);
		ListView people = list(action, R.id.listview_origin);
		clickRow(people, rowWithText(people, member));
		click(rightButton(action, 0));
	}

	/**
	 * The member's role from the stored project, or -1 when the user is not among its members.
	 */
	private static int role(int projectID, int userID)
	{
		JSONArray members = project(projectID).optJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			if (members.optJSONObject(i).optInt("userid") == userID)
				return members.optJSONObject(i).optInt("role");
		return -1;
	}

	private void confirm()
	{
		// Taps OK on the latest dialog, the confirmation that close and leave ask for.
		click(ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.alertbtnok));
	}

	@Test
	public void aManagerCancelsAndMakesLeadersOnlyWhereAMemberFits()
	{
		ZFakeActivity manage = openManagement();
		// Row 2 makes a leader, but the only other member, Bob, already is one, so there is no one
		// to choose and a toast shows instead.
		clickRow(list(manage, R.id.list), 2);
		assertEquals(mActivity.getString(R.string.project_member_noaddadmin), ShadowToast.getTextOfLatestToast());
		assertEquals(manage, top());

		// Row 3 cancels Bob's leader role, making him a plain user; row 2 then has someone to
		// choose and makes him a leader again.
		memberAction(manage, 3, "Bob Li");
		assertEquals(mActivity.getString(R.string.project_person_canceladminok), ShadowToast.getTextOfLatestToast());
		assertEquals(manage, top());
		assertEquals(ProjectMemberData.UIPrjMemRole_User, role(1, 2));

		memberAction(manage, 2, "Bob Li");
		assertEquals(mActivity.getString(R.string.project_person_assignadminok), ShadowToast.getTextOfLatestToast());
		assertEquals(ProjectMemberData.UIPrjMemRole_Leader, role(1, 2));
	}

	@Test
	public void aManagerRemovesAMember()
	{
		ZFakeActivity manage = openManagement();
		// Row 1 removes Bob, whose role becomes -1 because he is no longer among the stored
		// members.
		memberAction(manage, 1, "Bob Li");
		assertEquals(mActivity.getString(R.string.project_person_delok), ShadowToast.getTextOfLatestToast());
		assertEquals(manage, top());
		assertEquals(-1, role(1, 2));

		manage.finish();
		top().finish();
		TeampelHost.idle();
		menu(top(), R.string.prj_member);
		assertEquals(Arrays.asList("Alice Chen"), rows(list(top(), R.id.people_list), R.id.title));
	}

	@Test
	public void aLeaderManagesMembersButMayNotRemoveTheManager() throws Exception
	{
		// Before the screens open, member entry 1 of project 2 is made a leader in the stored
		// data; the management list then shows only two rows.
		project(2).getJSONArray("members").getJSONObject(1).put("role", ProjectMemberData.UIPrjMemRole_Leader);
		clickRow(openProjects().mList, 0);
		clickRow(list(openInformation((ProjectListActivity)top(), 0), R.id.list), 2);
		ZFakeActivity manage = top();
		assertTrue(manage instanceof ProjectInfoMgrMemberActivity);
		assertEquals(2, list(manage, R.id.list).getAdapter().getCount());
		// Row 1 is refused with project_member_nodel, and the management screen stays.
		clickRow(list(manage, R.id.list), 1);
		assertEquals(mActivity.getString(R.string.project_member_nodel), ShadowToast.getTextOfLatestToast());
		assertEquals(manage, top());
	}

	@Test
	public void aManagerClosesTheProjectAndItsChatCloses()
	{
		ProjectInformationActivity info = openInformation(openProjects(), 1);
		assertEquals(mActivity.getString(R.string.prj_info_closeproject), text(info, R.id.close));
		// The close button asks first; after OK the project and its session with handle 103 are
		// gone from the data, and the session list is on top.
		click(info.findViewById(R.id.close));
		assertEquals(mActivity.getString(R.string.prj_close_question), dialogMessage());
		confirm();

		assertTrue(top() instanceof OnlineFakeActivity);
		assertEquals(null, project(1));
		assertEquals(null, CoreData.find("sessions", "handle", 103));
		ProjectListActivity projects = openProjects();
		assertEquals("Projects(1)", title(projects));
		assertEquals(Arrays.asList("Clients"), rows(projects.mList, R.id.title));
	}

	@Test
	public void aMemberLeavesTheProjectAndItLeavesTheirList()
	{
		clickRow(openProjects().mList, 0);
		ProjectInformationActivity info = openInformation((ProjectListActivity)top(), 0);
		// For a plain member the same button asks to leave; after OK user 1 is no longer a member,
		// the title count drops to 1 and Clients is left empty.
		click(info.findViewById(R.id.close));
		assertEquals(mActivity.getString(R.string.prj_leave_question), dialogMessage());
		confirm();

		assertTrue(top() instanceof OnlineFakeActivity);
		assertEquals(-1, role(2, 1));
		ProjectListActivity projects = openProjects();
		assertEquals("Projects(1)", title(projects));
		clickRow(projects.mList, 0);
		assertEquals(0, ((ProjectListActivity)top()).mList.getAdapter().getCount());
	}

	/** types into the search bar of the screen */
	private static void search(ZFakeActivity screen, String text)
	{
		((TeampelFakeSearchActivity)screen).getSearchBar().getSearchView().setText(text);
		TeampelHost.idle();
	}

	@Test
	public void theProjectSearchFindsProjectsByNameOrMemberAndOpensOne()
	{
		ProjectListActivity projects = openProjects();
		click(TeampelHost.titleBarButton(projects, 0));
		ZFakeActivity search = top();
		assertTrue(search instanceof ProjectListSearchActivity);
		ListView results = (ListView)search.getView();
		// "MOBILE" finds Mobile app regardless of case, "bob" finds Website relaunch through its
		// member Bob Li, and empty text gives no results at all.
		search(search, "MOBILE");
		assertEquals(Arrays.asList("Mobile app"), rows(results, R.id.title));
		search(search, "bob");
		assertEquals(Arrays.asList("Website relaunch"), rows(results, R.id.title));
		search(search, "");
		assertEquals(0, results.getAdapter().getCount());

		// "carol" finds Mobile app through Carol Wu, and opening the result shows that project's
		// chat.
		search(search, "carol");
		clickRow(results, 0);
		assertTrue(top() instanceof ProjectChatActivity);
		assertEquals("Mobile app", title(top()));
	}

	@Test
	public void theMembersSearchFindsMembersByName()
	{
		clickRow(openProjects().mList, 1);
		menu(top(), R.string.prj_member);
		click(TeampelHost.titleBarButton(top(), 0));
		ZFakeActivity search = top();
		assertTrue(search instanceof ProjectMemberSearchActivity);
		// The member search ignores case too; a name that matches no member leaves the results
		// empty.
		search(search, "BOB");
		assertEquals(Arrays.asList("Bob Li"), rows((ListView)search.getView(), R.id.title));
		search(search, "nobody");
		assertEquals(0, ((ListView)search.getView()).getAdapter().getCount());
	}

	@Test
	public void aSentMessagesMenuListsTheMembersWhoHaveNotReadIt()
	{
		clickRow(openProjects().mList, 1);
		ListView messages = list(top(), R.id.message_list);
		shadowOf(messages).populateItems();
		View content = messages.getChildAt(0).findViewById(R.id.content);
		// The first message shows 1 in its extra state view; its long-press menu leads to the
		// unread members, here only Bob.
		assertEquals("1", ((TextView)messages.getChildAt(0).findViewById(R.id.state_extra)).getText().toString());
		content.performLongClick();
		TeampelHost.idle();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		clickRow(items, rowWithText(items, mActivity.getString(R.string.project_chat_unreaditem)));

		ZFakeActivity unread = top();
		assertTrue(unread instanceof ProjectUnreadMemberActivity);
		assertEquals(Arrays.asList("Bob Li"), rows(list(unread, R.id.people_list), R.id.title));
	}

	@Test
	public void aFolderRenamedFromItsMenuShowsItsNewName()
	{
		ProjectListActivity projects = openProjects();
		AlertDialog menu = TeampelHost.longPressRow(projects.mList, 0);
		// The long-press menu is titled with the list's own title, Projects(2), not with the
		// folder's name.
		assertEquals("Projects(2)", shadowOf(menu).getTitle().toString());
		TeampelHost.clickMenuItem(menu, R.string.project_menu_rename);
		ZFakeActivity edit = top();
		assertTrue(edit instanceof ProjectFolderEditFakeActivity);
		typeAndSave(edit, "Customers");

		assertEquals(mActivity.getString(R.string.project_catalogdsetname_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(projects, top());
		assertEquals(Arrays.asList("Customers", "*Website relaunch"), rows(projects.mList, R.id.title));
	}

	@Test
	public void aProjectMovedFromItsMenuIsListedInTheChosenFolder()
	{
		ProjectListActivity projects = openProjects();
		// Row 1 is Website relaunch; the folder picker's button is disabled at its root and
		// enabled once Clients is entered.
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(projects.mList, 1), R.string.project_menu_move);
		assertTrue(top() instanceof TeampelFolderSelFakeActivity);
		assertEquals(mActivity.getString(R.string.project_catalog_sel), title(top()));
		assertFalse(top().findViewById(R.id.folder_sel_btn).isEnabled());
		clickRow(list(top(), R.id.folder_sel_list), 0);
		assertEquals("Clients", title(top()));
		click(top().findViewById(R.id.folder_sel_btn));

		assertEquals(mActivity.getString(R.string.project_move_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(projects, top());
		assertEquals(Arrays.asList("Clients"), rows(projects.mList, R.id.title));
		// The project leaves the top level, its stored catalogid becomes 1, and Clients now holds
		// two projects.
		assertEquals(1, project(1).optInt("catalogid"));
		clickRow(projects.mList, 0);
		assertEquals(2, ((ProjectListActivity)top()).mList.getCount());
	}

	@Test
	public void aFolderMovedFromItsMenuIsInsideTheChosenFolderButNotInsideItself() throws Exception
	{
		// A second top-level folder, Partners with id 2, is added to the stored data before the
		// list opens.
		CoreData.data().getJSONArray("projectfolders").put(new JSONObject().put("id", 2).put("handle", 302).put("parentid", 0).put("name", "Partners"));
		ProjectListActivity projects = openProjects();
		assertEquals(Arrays.asList("Clients", "Partners", "*Website relaunch"), rows(projects.mList, R.id.title));
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(projects.mList, 1), R.string.project_menu_move);
		ListView folders = list(top(), R.id.folder_sel_list);
		// Picker row 1 is Partners itself, so the button stays disabled; closing that level
		// returns to the picker's root.
		clickRow(folders, 1);
		assertEquals("Partners", title(top()));
		assertFalse(top().findViewById(R.id.folder_sel_btn).isEnabled());
		top().finish();
		TeampelHost.idle();
		clickRow(folders, 0);
		// Moving into Clients sets the stored parentid to 1 and takes Partners off the top level.
		click(top().findViewById(R.id.folder_sel_btn));

		assertEquals(mActivity.getString(R.string.project_catalogmove_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Clients", "*Website relaunch"), rows(projects.mList, R.id.title));
		assertEquals(1, CoreData.find("projectfolders", "id", 2).optInt("parentid"));
	}

	@Test
	public void aFolderDeletedFromItsMenuLeavesItsProjectsAtTheTop()
	{
		ProjectListActivity projects = openProjects();
		// Deleting Clients asks first; after OK the folder is gone, and Mobile app, which was
		// inside it, has catalogid 0 and shows at the top level.
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(projects.mList, 0), R.string.project_menu_del);
		assertEquals(mActivity.getString(R.string.project_catalog_delete_confirm), dialogMessage());
		click(ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.alertbtnok));

		assertEquals(mActivity.getString(R.string.project_catalogdel_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(null, CoreData.find("projectfolders", "id", 1));
		assertEquals(0, project(2).optInt("catalogid"));
		assertEquals(-1, rowWithText(projects.mList, "Clients"));
		assertTrue(rowWithText(projects.mList, "Mobile app") >= 0);
	}

	@Test
	public void aDocumentQuotedToItsProjectsChatBringsThatChatOnTop()
	{
		clickRow(openProjects().mList, 1);
		ZFakeActivity chat = top();
		menu(chat, R.string.prj_doc);
		assertTrue(top() instanceof ProjectDocListActivity);
		// Quoting document row 1 to the current project closes the document list and brings back
		// the same chat screen.
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(top(), R.id.doc_list), 1), R.string.chat_quote_to_current_project);
		assertEquals(chat, top());
	}

	@Test
	public void aProjectMenuLeftOpenWhenTheActivityIsDestroyedDoesNotStopTheTeardown()
	{
		// The long-press menu is left showing while the activity is paused, stopped and destroyed,
		// and the destruction must still finish.
		assertTrue(TeampelHost.longPressRow(openProjects().mList, 1).isShowing());
		mController.pause().stop().destroy();

		assertTrue(mActivity.isDestroyed());
		// A fresh controller is launched because stop, run after each test, tears mController down
		// again and needs one that is still alive.
		mController = TeampelHost.launch();
		mActivity = mController.get();
	}
}
