/*
 * Tests the Files screen reached from the drawer: its personal, project and group lists, searching
 * them, opening a received file or folder, and the long-press menus. Each test logs in as alice,
 * and openFiles clicks drawer item 7 and checks that the Files screen is on top. The static list
 * and text helpers are also imported by FileSendTest and ProjectDocumentsTest. list repopulates a
 * ListView's rows from its adapter and text reads a TextView out of one row, so list must be
 * called again after anything changes the adapter. The click helpers here clear
 * OnOneClickListener.mFirstClickDateTime before clicking and then call TeampelHost.idle, so the
 * click's effects run before the asserts.
 */
package com.velvivex.teampel.files;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.GOpenFolderActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;
import com.velvivex.teampel.filelist.GrpFileSearchActivity;
import com.velvivex.teampel.filelist.PclFileSearchActivity;
import com.velvivex.teampel.filelist.PrjFileSearchActivity;
import com.velvivex.teampel.filelist.TeampelFileListActivity;
import com.velvivex.teampel.host.TeampelHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesScreenTest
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

	private ZFakeActivity openFiles()
	{
		// populateItems is needed before the click so the drawer has row views to click; row 7 is
		// the entry the test expects to open the Files screen.
		ListView drawer = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		// Cleared right before each simulated click, here and in the other click helpers, so no
		// time left by an earlier click is in place when this one is made.
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(drawer).performItemClick(7);
		TeampelHost.idle();
		ZFakeActivity files = mActivity.getTopFakeActivity();
		assertTrue(files instanceof TeampelFileListActivity);
		return files;
	}

	/**
	 * Package-private and static so the other test classes in this package can import it; getCount
	 * on the result counts every adapter row, section headers included.
	 */
	static ListView list(ZFakeActivity screen, int id)
	{
		ListView list = (ListView)screen.findViewById(id);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Reads the text of the view with the given id inside the view of that row; the row must have
	 * been populated through list first, or getChildAt gives null.
	 */
	static String text(ListView list, int row, int id)
	{
		return ((TextView)list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private void tap(ZFakeActivity screen, int id)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		screen.findViewById(id).performClick();
		TeampelHost.idle();
	}

	@Test
	public void theFilesScreenShowsThePersonalProjectAndGroupLists()
	{
		ZFakeActivity files = openFiles();
		ListView personal = list(files, R.id.filelist_personalfiles);
		// The personal list holds review-notes.pdf at row 0 and the Mockups folder at row 1, which
		// the later tests open and delete.
		assertEquals(2, personal.getCount());
		assertEquals("review-notes.pdf", text(personal, 0, R.id.pclcomplete_title));
		// The size line joins the size and the sender's name, as in "120KB Bob Li".
		assertEquals("120KB Bob Li", text(personal, 0, R.id.pclcomplete_size));

		tap(files, R.id.filelist_btnproject);
		ListView project = list(files, R.id.filelist_view);
		assertEquals(android.view.View.VISIBLE, project.getVisibility());
		assertEquals(2, project.getCount());
		// The project list counts 2 rows: the Completed header and brief.docx.
		assertEquals("Completed (1)", text(project, 0, R.id.filelist_section_text));
		assertEquals("brief.docx", text(project, 1, R.id.flcomplete_title));

		tap(files, R.id.filelist_btngroup);
		ListView group = list(files, R.id.filelist_groupfiles);
		assertEquals(android.view.View.VISIBLE, group.getVisibility());
		// Switching to the group list hides the project list again.
		assertEquals(android.view.View.GONE, project.getVisibility());
		assertEquals(1, group.getCount());
		assertEquals("build-log.txt", text(group, 0, R.id.pclcomplete_title));
	}

	@Test
	public void aReceivedFolderOpensOnItsLocalFiles()
	{
		ZFakeActivity files = openFiles();
		ListView personal = list(files, R.id.filelist_personalfiles);
		// the core keeps the received folder under the user's data folder
		File folder = new File(ApplicationWrapper.GetUserDataPath(), "files/Mockups");
		// The folder must already exist; home.png is deleted first so that createNewFile returns
		// true even if the file was left there before.
		assertTrue(folder.isDirectory());
		new File(folder, "home.png").delete();
		try
		{
			assertTrue(new File(folder, "home.png").createNewFile());
		}
		catch (java.io.IOException e)
		{
			// The checked IOException is rethrown as an AssertionError so the test fails with it.
			throw new AssertionError(e);
		}

		OnOneClickListener.mFirstClickDateTime = null;
		// Row 1 is the Mockups folder; opening it lists the files found on disk, here only
		// home.png.
		shadowOf(personal).performItemClick(1);
		TeampelHost.idle();
		ZFakeActivity opened = mActivity.getTopFakeActivity();
		assertTrue(opened instanceof GOpenFolderActivity);
		ListView content = list(opened, R.id.openfolder_view);
		assertEquals(1, content.getCount());
		assertEquals("home.png", text(content, 0, R.id.openfolder_title));
	}

	/** taps the title bar's Search, which searches the list shown */
	private TeampelFakeSearchActivity search(ZFakeActivity files)
	{
		// The Search entry is found by its title text; which search screen opens depends on the
		// list shown, as the next test checks.
		TeampelHost.clickText(files, mActivity.getString(R.string.search));
		return (TeampelFakeSearchActivity)mActivity.getTopFakeActivity();
	}

	/**
	 * Types text into the search field, lets the filter run, then populates the result rows of the
	 * search screen's own list view.
	 */
	private static ListView type(TeampelFakeSearchActivity search, String text)
	{
		search.getSearchBar().getSearchView().setText(text);
		TeampelHost.idle();
		ListView results = (ListView)search.getView();
		shadowOf(results).populateItems();
		return results;
	}

	@Test
	public void thePersonalSearchFindsFilesByNameAndSaysWhenNoneMatch()
	{
		TeampelFakeSearchActivity search = search(openFiles());
		assertTrue(search instanceof PclFileSearchActivity);
		// An empty query lists nothing, not every file.
		assertEquals(0, type(search, "").getCount());

		// "MOCK" finds Mockups, so the match ignores case.
		ListView results = type(search, "MOCK");
		assertEquals(1, results.getCount());
		assertEquals("Mockups", text(results, 0, R.id.pclcomplete_title));

		results = type(search, "budget");
		assertEquals(1, results.getCount());
		// With no match the list holds one row, the no-files message, so getCount is 1 rather than
		// 0.
		assertEquals(mActivity.getString(R.string.filelist_nofiles), text(results, 0, R.id.nofiles_text));
	}

	@Test
	public void theSearchFollowsTheProjectOrGroupListShown()
	{
		ZFakeActivity files = openFiles();
		tap(files, R.id.filelist_btnproject);
		TeampelFakeSearchActivity search = search(files);
		assertTrue(search instanceof PrjFileSearchActivity);
		ListView results = type(search, "brief");
		assertEquals(2, results.getCount());
		assertEquals("Completed (1)", text(results, 0, R.id.filelist_section_text));
		assertEquals("brief.docx", text(results, 1, R.id.flcomplete_title));
		// The project search is closed before switching lists, so the next search opens from the
		// Files screen.
		search.finish();
		TeampelHost.idle();

		tap(files, R.id.filelist_btngroup);
		search = search(files);
		assertTrue(search instanceof GrpFileSearchActivity);
		results = type(search, "log");
		assertEquals(1, results.getCount());
		assertEquals("build-log.txt", text(results, 0, R.id.pclcomplete_title));
		// brief.docx is a project file, so the group search for it gives only the no-files row.
		assertEquals(1, type(search, "brief").getCount());
		assertEquals(mActivity.getString(R.string.filelist_nofiles), text(results, 0, R.id.nofiles_text));
	}

	@Test
	public void aReceivedFileOpensInAViewerAndOneWithoutItsLocalCopySaysSo()
	{
		ZFakeActivity files = openFiles();
		TeampelHost.clickRow(list(files, R.id.filelist_personalfiles), 0);
		// Opening a file starts an ACTION_VIEW intent on the real MainActivity, with the file's
		// MIME type and its path under the user data folder.
		Intent view = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(new File(ApplicationWrapper.GetUserDataPath(), "files/review-notes.pdf").getAbsolutePath(),
				view.getData().getPath());
		assertTrue(new File(view.getData().getPath()).isFile());

		tap(files, R.id.filelist_btngroup);
		TeampelHost.clickRow(list(files, R.id.filelist_groupfiles), 0);
		// build-log.txt has no local copy, so a toast appears, no intent is started and the Files
		// screen stays on top.
		assertEquals(mActivity.getString(R.string.filelist_error_filenotexist), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
		assertTrue(mActivity.getTopFakeActivity() == files);
	}

	@Test
	public void aReceivedFileIsSharedFromItsMenu()
	{
		ZFakeActivity files = openFiles();
		AlertDialog menu = TeampelHost.longPressRow(list(files, R.id.filelist_personalfiles), 0);
		// A file's menu offers Share and Delete; the folder in the next test offers only Delete.
		assertEquals("[Share, Delete]", Arrays.toString(shadowOf(menu).getItems()));
		TeampelHost.clickMenuItem(menu, R.string.fileinfo_menu_share);

		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and the file travels as the
		// EXTRA_STREAM Uri.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(new File(ApplicationWrapper.GetUserDataPath(), "files/review-notes.pdf").getAbsolutePath(),
				((Uri)share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void aFileDeletedFromItsMenuLeavesTheList()
	{
		ZFakeActivity files = openFiles();
		AlertDialog menu = TeampelHost.longPressRow(list(files, R.id.filelist_personalfiles), 1);
		assertEquals("[Delete]", Arrays.toString(shadowOf(menu).getItems()));
		// Deleting row 1, the Mockups folder, leaves review-notes.pdf alone in the list.
		TeampelHost.clickMenuItem(menu, R.string.fileinfo_menu_delete);

		ListView personal = list(files, R.id.filelist_personalfiles);
		assertEquals(1, personal.getCount());
		assertEquals("review-notes.pdf", text(personal, 0, R.id.pclcomplete_title));
	}

	@Test
	public void aFileMenuShownWhenTheScreenIsRecreatedClosesAndTheFilesStay()
	{
		TeampelHost.longPressRow(list(openFiles(), R.id.filelist_personalfiles), 0);
		// Recreating replaces the MainActivity, so mActivity is fetched again. The menu shown
		// under the tag "filelist.menu" must then be gone, with the Files screen still on top.
		mController.recreate();
		mActivity = mController.get();
		TeampelHost.idle();

		assertTrue(mActivity.getTopFakeActivity() instanceof TeampelFileListActivity);
		assertEquals(null, mActivity.getFragmentManager().findFragmentByTag("filelist.menu"));
	}

	@Test
	public void aFolderMenuShownWhenTheScreenIsRecreatedClosesAndTheFolderStays() throws Exception
	{
		ListView personal = list(openFiles(), R.id.filelist_personalfiles);
		// home.png is created in Mockups so that the opened folder has a row to long-press.
		new File(ApplicationWrapper.GetUserDataPath(), "files/Mockups/home.png").createNewFile();
		TeampelHost.clickRow(personal, 1);
		TeampelHost.longPressRow(list(mActivity.getTopFakeActivity(), R.id.openfolder_view), 0);
		mController.recreate();
		mActivity = mController.get();
		TeampelHost.idle();

		assertTrue(mActivity.getTopFakeActivity() instanceof GOpenFolderActivity);
		assertEquals(null, mActivity.getFragmentManager().findFragmentByTag("folderlist.menu"));
	}
}
