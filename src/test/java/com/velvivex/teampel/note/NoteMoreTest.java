/*
 * Drives MainActivity's fake screens under Robolectric to check the note features: searching,
 * refreshing, a project's folders and notes, moving, pictures, links to notes and the editor's
 * bars. Each test starts logged in, opens screens from the drawer or a chat, and acts through
 * TeampelHost taps, popup items and AlertDialog items. It then checks both what the lists show and
 * the records CoreData holds. The note page runs in NoteEditorTest.EditorPage. TeampelHost.idle()
 * or page.run() follows each action so that posted work and the page's calls settle before the
 * asserts read anything.
 */
package com.velvivex.teampel.note;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFolderSelFakeActivity;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.DeviceMediaStore;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.picturepicker.GallaryFakeActivity;
import com.velvivex.teampel.picturepicker.PicturePickerFakeActivity;
import com.velvivex.teampel.project.ProjectChatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The note jobs beyond the lists and the editor: searching, refreshing, a project's notes, moving,
 * pictures in a note, links to notes, and the editor's search and tool bars. EditorPage plays
 * editor.html's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoteEditorTest.ShadowScriptLog.class)
public class NoteMoreTest
{
	/** the projects item of the drawer menu */
	private static final int DRAWER_PROJECTS = 1;

	/**
	 * The controller of the running activity. A test may destroy it and launch a new one, and
	 * stop() destroys whichever one this field holds at the end.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void logIn()
	{
		// The script log is static and shared by every test, so it is emptied before the activity
		// starts and before any page runs a script.
		NoteEditorTest.ShadowScriptLog.sScripts.clear();
		mController = TeampelHost.launch();
		mActivity = mController.get();
		// Every test starts logged in as alice, so the catalogs and projects the tests name are
		// alice's.
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		// Destroying ends the test's screens and any dialog still showing. The teardown test
		// relaunches so that this call still has a live activity.
		mController.pause().stop().destroy();
	}

	private ZFakeActivity top()
	{
		// The screen on top of the activity's stack. The tests read it again after each tap, since
		// a tap may push or pop a screen.
		return mActivity.getTopFakeActivity();
	}

	private static String title(ZFakeActivity screen)
	{
		// The text of the title view inside the screen's title bar.
		return ((TextView)screen.getTitleBar().getTitleBarView().findViewById(R.id.title)).getText().toString();
	}

	/**
	 * The first text of each row of the list: a catalog's, folder's or note's name.
	 */
	private static List<String> names(ListView list)
	{
		// populateItems lays out the adapter's rows as children, so getChildCount and getChildAt
		// see them.
		shadowOf(list).populateItems();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(TeampelHost.texts(list.getChildAt(i)).split(" \\| ")[0]);
		return names;
	}

	private static ListView list(ZFakeActivity screen)
	{
		// The screen's list view, found by type in its view tree.
		return TeampelHost.find(screen.getView(), ListView.class, null);
	}

	private static View row(ListView list, String name)
	{
		List<String> names = names(list);
		// On failure the message names the whole list, so a missing row shows what was there
		// instead.
		assertTrue(name + " not in " + names, names.contains(name));
		// The index into names matches the child index, because both come from the same populated
		// list.
		return list.getChildAt(names.indexOf(name));
	}

	private static JSONObject item(String array, String field, Object value)
	{
		// The tests use this to check the stored record behind a screen, such as the catalog of a
		// moved note.
		return CoreData.find(array, field, value);
	}

	private ZFakeActivity openPersonalCatalog(String name)
	{
		// The catalog row is found by its name rather than a fixed index, so the order of the
		// catalogs does not matter here.
		ZFakeActivity catalogs = TeampelHost.openDrawerItem(mActivity, NoteCatalogListTest.DRAWER_NOTES);
		TeampelHost.clickRow(list(catalogs), names(list(catalogs)).indexOf(name));
		assertTrue(top() instanceof NoteListActivity);
		return top();
	}

	/**
	 * Opens the first project's chat and its notes from the chat's menu.
	 */
	private ZFakeActivity openProjectNotes()
	{
		ZFakeActivity projects = TeampelHost.openDrawerItem(mActivity, DRAWER_PROJECTS);
		// If the tap opens no chat, the message shows the texts of the project list.
		TeampelHost.clickRow(list(projects), 1);
		assertTrue(TeampelHost.texts(list(projects)), top() instanceof ProjectChatActivity);
		// The chat's first title bar button opens its menu, and the menu's Notes item opens the
		// project's notes.
		TeampelHost.tap(TeampelHost.titleBarButton(top(), 0));
		TeampelHost.clickPopupItem("Notes");
		assertTrue(top() instanceof NoteListActivity);
		return top();
	}

	private void longPress(View row)
	{
		row.performLongClick();
		TeampelHost.idle();
	}

	private static void clickDialogItem(String text)
	{
		// A long press shows its menu as an AlertDialog, so the latest dialog shown is that menu.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// Items are matched by their toString text. A text that is not in the menu fails with an
		// AssertionError instead of clicking some other item.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (text.equals(items.getAdapter().getItem(i).toString()))
			{
				shadowOf(menu).clickOnItem(i);
				// Idling runs the work the click posted, so the next screen is on top before the
				// caller reads it.
				TeampelHost.idle();
				return;
			}
		throw new AssertionError(text + " not in the menu");
	}

	private static String alertMessage()
	{
		// Reads the message view R.id.msg in the window of the latest alert.
		return ((TextView)ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.msg)).getText().toString();
	}

	/**
	 * Opens the note of the row read-only, loads its page, and opens its editor from the menu.
	 */
	private NoteEditorTest.EditorPage openEditor(ZFakeActivity notes, String subject) throws Exception
	{
		// Tapping a row opens the note read-only. Edit then pushes a separate editor screen, whose
		// page is built and loaded on its own.
		TeampelHost.tap(row(list(notes), subject));
		ZFakeActivity viewer = top();
		new NoteEditorTest.EditorPage(viewer).load();
		TeampelHost.tap(TeampelHost.titleBarItem(viewer, ImageButton.class, null));
		TeampelHost.clickPopupItem("Edit");
		// The editor is a new screen on top of the viewer, not the viewer changed in place.
		assertNotEquals(viewer, top());
		NoteEditorTest.EditorPage page = new NoteEditorTest.EditorPage(top());
		page.load();
		return page;
	}

	// ---- searching ----

	@Test
	public void theCatalogSearchListsTheCatalogsWhoseNameHasTheKeyAndOpensOne()
	{
		// With the key E the search lists Ideas and Meetings, with note counts 0 and 2. Default
		// catalog is not among the results.
		ZFakeActivity catalogs = TeampelHost.openDrawerItem(mActivity, NoteCatalogListTest.DRAWER_NOTES);
		TeampelHost.tap(TeampelHost.titleBarItem(catalogs, Button.class, "Search"));
		NoteCatalogListSearchActivity search = (NoteCatalogListSearchActivity)top();
		assertEquals("Search catalogs", search.getSearchBar().getSearchView().getHint().toString());

		// Setting the text starts the search, and idling lets its results reach the list.
		search.getSearchBar().getSearchView().setText("E");
		TeampelHost.idle();
		assertEquals(List.of("(0)", "(2)"), counts((ListView)search.getView()));
		assertEquals(List.of("Ideas", "Meetings"), names((ListView)search.getView()));

		// Row 1 of the results is Meetings, which opens as its note list titled with its name.
		TeampelHost.clickRow((ListView)search.getView(), 1);
		assertTrue(top() instanceof NoteListActivity);
		assertEquals("Meetings", title(top()));
	}

	private static List<String> counts(ListView list)
	{
		// Populates the rows first, like names, then reads the catalog_note_count text of each
		// row.
		shadowOf(list).populateItems();
		List<String> counts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			counts.add(((TextView)list.getChildAt(i).findViewById(R.id.catalog_note_count)).getText().toString());
		return counts;
	}

	@Test
	public void theNoteSearchListsTheNotesWhoseSubjectHasTheKeyAndOpensOne() throws Exception
	{
		ZFakeActivity notes = openPersonalCatalog("Meetings");
		TeampelHost.tap(TeampelHost.titleBarItem(notes, Button.class, "Search"));
		NoteListSearchActivity search = (NoteListSearchActivity)top();
		assertEquals("Search notes", search.getSearchBar().getSearchView().getHint().toString());

		// KICK finds Kick-off, so the case of the key does not matter. The later key goals matches
		// no subject in Meetings and leaves the list empty.
		search.getSearchBar().getSearchView().setText("KICK");
		TeampelHost.idle();
		assertEquals(List.of("Kick-off"), names((ListView)search.getView()));
		search.getSearchBar().getSearchView().setText("goals");
		TeampelHost.idle();
		assertEquals(List.of(), names((ListView)search.getView()));

		search.getSearchBar().getSearchView().setText("review");
		TeampelHost.idle();
		TeampelHost.tap(row((ListView)search.getView(), "Design review"));
		// A note opened from the search shows in NoteEditorActivity, with its subject in
		// note_subject_label.
		assertTrue(top() instanceof NoteEditorActivity);
		assertEquals("Design review", ((TextView)top().findViewById(R.id.note_subject_label)).getText().toString());
	}

	// ---- refreshing ----

	@Test
	public void pullingTheCatalogListShowsACatalogMadeOnAnotherDevice() throws Exception
	{
		ZFakeActivity catalogs = TeampelHost.openDrawerItem(mActivity, NoteCatalogListTest.DRAWER_NOTES);
		// The catalog is put straight into the core's data, as if another device had made it. The
		// assert below shows the open list does not show it until it is refreshed.
		JSONObject travel = new JSONObject("{\"handle\":5099,\"manager\":5001,\"parent\":5011,\"id\":39,\"localid\":9,\"name\":\"Travel\"}");
		CoreData.data().getJSONArray("notecatalogs").put(travel);
		assertEquals(List.of("Default catalog", "Ideas", "Meetings"), names(list(catalogs)));

		SwipeRefreshLayout refresh = (SwipeRefreshLayout)catalogs.findViewById(R.id.activity_list_refresh);
		// SwipeRefreshLayout keeps its listener in the private field mListener. The test reads it
		// by reflection and calls onRefresh itself in place of a pull gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The layout is set refreshing first, as a pull would do. The final assert then shows that
		// the refresh turned it off once the reload was done.
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener)listener.get(refresh)).onRefresh();
		TeampelHost.idle();

		assertEquals(List.of("Default catalog", "Ideas", "Meetings", "Travel"), names(list(catalogs)));
		assertFalse(refresh.isRefreshing());
	}

	// ---- a project's notes ----

	@Test
	public void aProjectsNotesOpenFromItsChatWithTheirFoldersAndANewFolderJoinsThem()
	{
		ZFakeActivity notes = openProjectNotes();
		assertEquals("Project notes (2)", title(notes));
		// The folders Specs and Archive come before the note Launch checklist.
		assertEquals(List.of("Specs", "Archive", "Launch checklist"), names(list(notes)));
		// The row's later texts give what is inside: Specs holds no folder and one note, Page
		// layout, as the end of this test shows.
		assertTrue(TeampelHost.texts(row(list(notes), "Specs")).startsWith("Specs | 0 folders, 1 notes"));

		TeampelHost.tap(TeampelHost.titleBarItem(notes, ImageButton.class, null));
		TeampelHost.clickPopupItem("New folder");
		assertTrue(top() instanceof NoteCatalogEditActivity);
		assertEquals("New folder", title(top()));
		((EditText)top().findViewById(R.id.edit)).setText("Drafts");
		TeampelHost.tap(TeampelHost.titleBarItem(top(), Button.class, "Save"));

		// Saving closes the edit screen and returns to the refreshed list, with the new folder
		// first.
		assertEquals(notes, top());
		// the newest folder first
		assertEquals(List.of("Drafts", "Specs", "Archive", "Launch checklist"), names(list(notes)));
		JSONObject drafts = item("notecatalogs", "name", "Drafts");
		// The stored folder has 5002 as its manager, while the personal catalog Travel above used
		// 5001. A nonzero id shows the folder got an id when it was stored.
		assertEquals(5002, drafts.optLong("manager"));
		assertNotEquals(0, drafts.optInt("id"));

		TeampelHost.tap(row(list(notes), "Specs"));
		assertEquals("Specs", title(top()));
		assertEquals(List.of("Page layout"), names(list(top())));
	}

	@Test
	public void aFolderNameThatTheProjectHasIsRefused()
	{
		ZFakeActivity notes = openProjectNotes();
		TeampelHost.tap(TeampelHost.titleBarItem(notes, ImageButton.class, null));
		TeampelHost.clickPopupItem("New folder");
		((EditText)top().findViewById(R.id.edit)).setText("Specs");
		TeampelHost.tap(TeampelHost.titleBarItem(top(), Button.class, "Save"));

		// The name is refused because the project already has a folder called Specs. The edit
		// screen stays on top and the alert shows the name-exists string.
		assertTrue(top() instanceof NoteCatalogEditActivity);
		assertEquals(mActivity.getString(R.string.note_folder_error_nameexists), alertMessage());
	}

	// ---- moving ----

	@Test
	public void aNoteMovedToAnotherCatalogLeavesItsList()
	{
		ZFakeActivity notes = openPersonalCatalog("Meetings");
		// A long press on a note row shows the note's menu as a dialog.
		longPress(row(list(notes), "Kick-off"));
		clickDialogItem("Move");
		assertTrue(top() instanceof NoteCatalogSelListActivity);
		// The catalog picker lists only the other personal catalogs and leaves out Meetings, where
		// the note already is.
		assertEquals(List.of("Default catalog", "Ideas"), names(list(top())));

		// Row 1 is Ideas. After the move, the note is gone from Meetings and its stored catalog is
		// 5013.
		TeampelHost.clickRow(list(top()), 1);
		assertEquals(notes, top());
		assertEquals(List.of("Design review"), names(list(notes)));
		assertEquals(5013, item("notes", "subject", "Kick-off").optLong("catalog"));
		assertEquals(0, item("notes", "subject", "Kick-off").optInt("changed"));
	}

	@Test
	public void aFolderMovesIntoAnotherButNotIntoItselfOrWhereItIs()
	{
		ZFakeActivity notes = openProjectNotes();
		longPress(row(list(notes), "Archive"));
		clickDialogItem("Move");
		// The folder picker starts at a root titled Notes. Its select button is off there, because
		// Archive already sits at the root.
		TeampelFolderSelFakeActivity root = (TeampelFolderSelFakeActivity)top();
		assertEquals("Notes", title(root));
		assertFalse(root.findViewById(R.id.folder_sel_btn).isEnabled());
		// Archive itself is listed but cannot be chosen as its own target.
		assertEquals(List.of("Archive", "Specs"), names(list(root)));

		TeampelHost.clickRow(list(root), 0);
		// Inside Archive the button stays off, since a folder cannot move into itself.
		assertFalse(top().findViewById(R.id.folder_sel_btn).isEnabled());
		TeampelHost.tap(TeampelHost.titleBarItem(top(), Button.class, "Back"));
		// Back at the root, row 1 is Specs, where the select button moves the folder.
		TeampelHost.clickRow(list(root), 1);
		assertEquals("Specs", title(top()));
		TeampelHost.tap(top().findViewById(R.id.folder_sel_btn));

		assertEquals(notes, top());
		assertEquals(List.of("Specs", "Launch checklist"), names(list(notes)));
		// Archive's stored parent becomes 5015. The list of Specs then shows Archive before its
		// note.
		assertEquals(5015, item("notecatalogs", "name", "Archive").optLong("parent"));
		TeampelHost.tap(row(list(notes), "Specs"));
		assertEquals(List.of("Archive", "Page layout"), names(list(top())));
	}

	// ---- pictures ----


	@Test
	public void aPicturePickedFromTheToolBarGoesIntoTheNote() throws Exception
	{
		// The media store serves a 40 by 30 picture to the picker. Its width of 40 is checked
		// again after the picture has gone up with the note and come back down.
		DeviceMediaStore.servePicture("board.png", 40, 30);

		ZFakeActivity notes = openPersonalCatalog("Default catalog");
		NoteEditorTest.EditorPage page = openEditor(notes, "Shopping list");
		ZFakeActivity editor = top();
		View tools = editor.findViewById(R.id.note_tool_bottombar);
		// The tool bar stays hidden until the page has the focus.
		assertEquals(View.GONE, tools.getVisibility());
		focusPage(editor);
		assertEquals(View.VISIBLE, tools.getVisibility());

		// The picture tool shows its choices under the bar, and R.id.picture among them opens the
		// picker.
		TeampelHost.tap(editor.findViewById(R.id.note_tool_picture));
		TeampelHost.tap(editor.getView().findViewById(R.id.picture));
		PicturePickerFakeActivity picker = (PicturePickerFakeActivity)top();
		GridView albums = (GridView)picker.findViewById(R.id.albums);
		// the picker reads the pictures on a thread of its own, which posts them to the main looper
		for (int i = 0; i < 500 && albums.getAdapter().getCount() == 0; i++)
		{
			// Each round sleeps to give the picker's thread time, then idles the main looper.
			// After 500 rounds of 10 ms, about five seconds, the count assert fails.
			Thread.sleep(10);
			TeampelHost.idle();
		}
		assertEquals(1, albums.getAdapter().getCount());
		// The first-click time is static and so shared by every such listener. It is reset before
		// this click, which is made by performItemClick and not by TeampelHost.tap.
		OnOneClickListener.mFirstClickDateTime = null;
		albums.performItemClick(null, 0, 0);
		TeampelHost.idle();
		// The one album opens as the gallery titled Camera.
		GallaryFakeActivity gallery = (GallaryFakeActivity)top();
		assertEquals("Camera", title(gallery));
		GridView pictures = (GridView)gallery.findViewById(R.id.gridView);
		View tile = pictures.getAdapter().getView(0, null, pictures);
		// The first tile is built from the adapter, and its select box is tapped before Done.
		TeampelHost.tap(tile.findViewById(R.id.imgQueueMultiSelected));
		TeampelHost.tap(gallery.findViewById(R.id.done));
		// page.run lets the page take the inserted image and report its html.
		page.run();

		assertEquals(editor, top());
		JSONObject images = CoreData.data().getJSONObject("imagemanager");
		// imagemanager maps each picture's MD5 to a file. Its one key here is the MD5 of the
		// picture just inserted.
		String md5 = images.keys().next();
		// The inserted tag carries the MD5, the file from imagemanager as its src, and alt
		// tp/image.
		assertTrue(page.mHtml, page.mHtml.contains("<img data-md5=\"" + md5 + "\" src=\"" + images.getString(md5) + "\" alt=\"tp/image\">"));
		// Back saves the note and closes the editor. page.run delivers the save, so the stored
		// html then holds the MD5.
		TeampelHost.tap(TeampelHost.titleBarItem(editor, Button.class, "Back"));
		page.run();
		assertTrue(item("notes", "subject", "Shopping list").optString("html").contains("data-md5=\"" + md5 + "\""));

		// it went up with the note: opened again, the picture comes down from the server
		TeampelHost.tap(TeampelHost.titleBarItem(top(), Button.class, "Back"));
		page = openEditor(notes, "Shopping list");
		// clickImage is the page's call for a tapped image. The editor fetches the picture and
		// points its src at a file, and that file decodes 40 pixels wide, as served.
		page.send("clickImage", new JSONObject().put("md5", md5).put("url", images.getString(md5)).put("alt", "tp/image").toString());
		assertEquals(40, BitmapFactory.decodeFile(src(page, md5)).getWidth());
	}

	/** the file that the page shows the image of the MD5 from */
	private static String src(NoteEditorTest.EditorPage page, String md5)
	{
		// Captures the src that directly follows the MD5's data-md5 attribute, in the order the
		// page writes them.
		Matcher src = Pattern.compile("data-md5=\"" + md5 + "\" src=\"([^\"]*)\"").matcher(page.mHtml);
		assertTrue(page.mHtml, src.find());
		return src.group(1);
	}

	/**
	 * The screen is in touch mode, as a device's is once the user touches it: no button keeps the
	 * focus (Robolectric's window starts out of touch mode).
	 */
	private static void touchMode(ZFakeActivity screen) throws Exception
	{
		// getViewRootImpl is hidden from the API, so it is reached by reflection.
		// ensureTouchModeLocally(true) puts the window in touch mode, where a tapped button does
		// not keep the focus.
		Object root = View.class.getMethod("getViewRootImpl").invoke(screen.getView());
		Method ensure = root.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
		ensure.setAccessible(true);
		ensure.invoke(root, true);
		TeampelHost.idle();
	}

	/**
	 * The user taps into the page, which takes the focus as a device's web view does when tapped
	 * (Robolectric's web view takes none).
	 */
	private static void focusPage(ZFakeActivity screen) throws Exception
	{
		WebView view = TeampelHost.find(screen.getView(), WebView.class, null);
		// handleFocusGainInternal is private on View. Calling it gives the web view the focus and
		// runs its focus listeners, which is what shows or keeps hidden the tool bar.
		Method gain = View.class.getDeclaredMethod("handleFocusGainInternal", int.class, Rect.class);
		gain.setAccessible(true);
		gain.invoke(view, View.FOCUS_DOWN, null);
		TeampelHost.idle();
		// Fails here if the focus did not take, rather than at a later visibility assert.
		assertTrue(view.isFocused());
	}

	@Test
	public void aNotesImagesAreDownloadedWhenTappedAndOneTheServerLacksShowsItFailed() throws Exception
	{
		ZFakeActivity notes = openProjectNotes();
		TeampelHost.tap(row(list(notes), "Launch checklist"));
		NoteEditorTest.EditorPage page = new NoteEditorTest.EditorPage(top());
		page.load();
		// Two MD5 values: the server holds a picture for the first and lacks one for the second.
		String held = "7d0f3c2a9b8e4d6f1a2b3c4d5e6f7a8b", lacking = "0e1d2c3b4a5f6e7d8c9b0a1f2e3d4c5b";

		page.send("clickImage", new JSONObject().put("md5", held).put("url", "images/image_loading.gif").put("alt", "tp/image").toString());
		// The first tap shows the loading image through changeImages. It then swaps in the
		// downloaded file, which ends in the MD5 plus .png and is 64 pixels wide.
		assertTrue(page.mScripts.contains("changeImages('" + held + "','images/image_loading.gif')"));
		assertTrue(page.mHtml, page.mHtml.matches(".*data-md5=\"" + held + "\" src=\"/[^\"]*/" + held + ".png\".*"));
		assertEquals(64, BitmapFactory.decodeFile(src(page, held)).getWidth());

		page.send("clickImage", new JSONObject().put("md5", lacking).put("url", "images/image_loading.gif").put("alt", "tp/image").toString());
		// For an MD5 the server lacks, the src becomes the load-failed image.
		assertTrue(page.mHtml, page.mHtml.contains("data-md5=\"" + lacking + "\" src=\"images/image_load_failed.png\""));

		// a downloaded image is not fetched again
		int scripts = page.mScripts.size();
		// Even with a different url, tapping a downloaded MD5 runs no new script, so downloads are
		// known by the MD5.
		page.send("clickImage", new JSONObject().put("md5", held).put("url", "x").put("alt", "tp/image").toString());
		assertEquals(scripts, page.mScripts.size());
	}

	// ---- links ----

	@Test
	public void aNoteLinkInAChatOpensTheNoteOrItsFolderAndAMissingNoteSaysSo()
	{
		// the core registers the handler of the links to notes and passes it their clicks
		PlatformBridge.registerNoteURLHandler();
		// The display text joins Projects, the project's name, Note and the subject.
		// getProjectOfURL reads project 1 from the same link.
		assertEquals("Projects/Website relaunch/Note/Page layout", ApplicationWrapper.getURLDisplayText("teampel_prj_note", "2/1/33/45", null));
		assertEquals(1, ApplicationWrapper.getProjectOfURL("teampel_prj_note", "2/1/33/45"));

		// clickURL returns true when it handles the link, and the note opens in
		// NoteEditorActivity.
		assertTrue(ApplicationWrapper.clickURL("teampel_prj_note", "2/1/33/45"));
		TeampelHost.idle();
		assertTrue(top() instanceof NoteEditorActivity);
		assertEquals("Page layout", ((TextView)top().findViewById(R.id.note_subject_label)).getText().toString());

		// A folder link opens that folder's note list.
		assertTrue(ApplicationWrapper.clickURL("teampel_prj_notefolder", "2/1/34"));
		TeampelHost.idle();
		assertTrue(top() instanceof NoteListActivity);
		assertEquals("Archive", title(top()));

		ZFakeActivity before = top();
		// A note the data lacks leaves the top screen unchanged and shows the deleted message. A
		// link with only two parts is not handled and returns false.
		assertTrue(ApplicationWrapper.clickURL("teampel_prj_note", "2/1/33/99"));
		TeampelHost.idle();
		assertEquals(before, top());
		assertEquals("This note has been deleted.", alertMessage());
		assertFalse(ApplicationWrapper.clickURL("teampel_prj_note", "2/1"));
	}

	@Test
	public void aNoteLinksTextHasAnEmptyProjectNameWhenTheProjectHasNone() throws Exception
	{
		PlatformBridge.registerNoteURLHandler();
		// An empty project name leaves an empty segment between the slashes.
		item("projects", "id", 1).put("name", "");
		assertEquals("Projects//Note/Page layout", ApplicationWrapper.getURLDisplayText("teampel_prj_note", "2/1/33/45", null));
	}

	// ---- the editor's bars ----

	@Test
	public void theEditorsSearchBarCountsTheMatchesAndStepsThroughThem() throws Exception
	{
		ZFakeActivity notes = openPersonalCatalog("Meetings");
		TeampelHost.tap(row(list(notes), "Design review"));
		ZFakeActivity viewer = top();
		NoteEditorTest.EditorPage page = new NoteEditorTest.EditorPage(viewer);
		page.load();
		// Touch mode first, so that, as on a device, the tapped Search button takes no focus.
		touchMode(viewer);
		TeampelHost.tap(TeampelHost.titleBarItem(viewer, Button.class, "Search"));
		// Search puts a keyword field into the title bar and shows the search bar under the page.
		EditText keyword = TeampelHost.find(viewer.getTitleBar().getTitleBarView(), EditText.class, null);
		assertNotNull(keyword);
		View bar = viewer.findViewById(R.id.note_search_bottombar);
		TextView match = (TextView)viewer.findViewById(R.id.note_search_match);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The key S has three matches, and the first is selected.
		keyword.setText("S");
		page.run();
		assertEquals("1 of 3", match.getText().toString());
		// Prev from the first match wraps to the last, 3 of 3, and the page is called with index
		// 2, counting from zero.
		TeampelHost.tap(viewer.findViewById(R.id.note_search_prev));
		page.run();
		assertEquals("3 of 3", match.getText().toString());
		assertEquals("search {\"keyword\":\"S\",\"index\":2}", page.mCalls.get(page.mCalls.size() - 1));
		// Next from the last match wraps back to the first.
		TeampelHost.tap(viewer.findViewById(R.id.note_search_next));
		page.run();
		assertEquals("1 of 3", match.getText().toString());

		keyword.setText("purple");
		page.run();
		assertEquals("No matches", match.getText().toString());
		// With no matches, the next button is off.
		assertFalse(viewer.findViewById(R.id.note_search_next).isEnabled());

		// back closes the search, not the note
		TeampelHost.tap(TeampelHost.titleBarItem(viewer, Button.class, "Back"));
		// Back ends the search: the bar hides, the page gets searchEnd, and the viewer stays on
		// top.
		page.run();
		assertEquals(viewer, top());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("searchEnd ", page.mCalls.get(page.mCalls.size() - 1));
	}

	@Test
	public void theToolBarShowsOnlyWhileEditingAndFormatsTheText() throws Exception
	{
		ZFakeActivity notes = openPersonalCatalog("Meetings");
		TeampelHost.tap(row(list(notes), "Kick-off"));
		ZFakeActivity viewer = top();
		// The read-only viewer is loaded and focused, yet its tool bar stays hidden.
		new NoteEditorTest.EditorPage(viewer).load();
		focusPage(viewer);
		assertEquals(View.GONE, viewer.findViewById(R.id.note_tool_bottombar).getVisibility());

		TeampelHost.tap(TeampelHost.titleBarItem(viewer, ImageButton.class, null));
		TeampelHost.clickPopupItem("Edit");
		ZFakeActivity editor = top();
		NoteEditorTest.EditorPage page = new NoteEditorTest.EditorPage(editor);
		page.load();
		focusPage(editor);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.note_tool_bottombar).getVisibility());
		// Bold and underline each run execCommand on the page's document, in the order tapped, as
		// the last two scripts.
		TeampelHost.tap(editor.findViewById(R.id.note_tool_bold));
		TeampelHost.tap(editor.findViewById(R.id.note_tool_underline));
		page.run();
		assertEquals(List.of("editor.edit.doc.execCommand('bold')", "editor.edit.doc.execCommand('underline')"),
				page.mScripts.subList(page.mScripts.size() - 2, page.mScripts.size()));

		// the picture button opens the picture choices under the bar, and closes them again
		TeampelHost.tap(editor.findViewById(R.id.note_tool_picture));
		// The first tap on the picture tool adds the choices, including takephoto, and a second
		// tap removes them.
		assertNotNull(editor.getView().findViewById(R.id.takephoto));
		TeampelHost.tap(editor.findViewById(R.id.note_tool_picture));
		assertEquals(null, editor.getView().findViewById(R.id.takephoto));
	}

	@Test
	public void aNoteMenuLeftOpenWhenTheActivityIsDestroyedDoesNotStopTheTeardown()
	{
		// The note menu is left showing when the activity is torn down.
		longPress(row(list(openPersonalCatalog("Meetings")), "Kick-off"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Destroying with the dialog still showing must not throw, and the activity must end
		// destroyed.
		mController.pause().stop().destroy();

		assertTrue(mActivity.isDestroyed());
		// A new activity is launched so that stop() in the teardown has a live controller to
		// destroy.
		mController = TeampelHost.launch();
		mActivity = mController.get();
	}
}
