/*
 * Tests the documents screen of project 1. It covers listing, creating, renaming, moving and
 * deleting folders and files, uploading and downloading, links to documents, search, forwarding
 * and the thumbnail view. Each test logs in as alice and starts on a ProjectDocListActivity for
 * that project; stop tears everything down and resets the static view mode. Title-bar buttons and
 * popup entries are found by walking the view tree with views, and dialog text is read with
 * alertMessage. Assertions read both the screen, through FilesScreenTest's list and text, and the
 * JSON from CoreData.data() through documentsNamed, which shows whether a change reached the core.
 */
package com.velvivex.teampel.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFolderSelFakeActivity;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.filelist.PChatFileListActivity;
import com.velvivex.teampel.filelist.TeampelFileListActivity;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectDocInfoActivity;
import com.velvivex.teampel.project.ProjectDocListActivity;
import com.velvivex.teampel.project.ProjectDocListSearchActivity;
import com.velvivex.teampel.project.ProjectFileEditFakeActivity;
import com.velvivex.teampel.project.ProjectFileFolderCreateFakeActivity;
import com.velvivex.teampel.project.ProjectFileThumbnailView;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.imageview.GUIDrawable;
import com.velvivex.teampel.imageview.GUIImageWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.velvivex.teampel.files.FilesScreenTest.list;
import static com.velvivex.teampel.files.FilesScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectDocumentsTest
{
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void openDocuments()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		// the documents of project 1, as the project chat's menu opens them
		mActivity.startFakeActivity(new ProjectDocListActivity(new ProjectData(1, 1)));
		TeampelHost.idle();
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
		// the view mode is kept for the whole run of the app
		ProjectDocListActivity.gprjectFileViewMode = 0;
	}

	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	/**
	 * Clears the one-click time, clicks, and idles so that whatever the click starts has run
	 * before the next assert.
	 */
	private static void click(View view)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		view.performClick();
		TeampelHost.idle();
	}

	private static void clickRow(ListView list, int row)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(list).performItemClick(row);
		TeampelHost.idle();
	}

	/**
	 * Adds the view and then every descendant, depth first in child order, so that a title bar or
	 * popup can be searched for a button or item.
	 */
	private static void views(View view, List<View> into)
	{
		into.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				views(((ViewGroup)view).getChildAt(i), into);
	}

	/** the item of the title bar's add menu */
	private void addMenu(int item)
	{
		// The loop keeps the last ImageButton of the title bar in that order and uses it as the
		// add button; if there is none, addButton stays null and the click fails.
		List<View> all = new ArrayList<View>();
		views(top().getTitleBar().getTitleBarView(), all);
		View addButton = null;
		for (View view : all)
			if (view instanceof ImageButton)
				addButton = view;
		click(addButton);
		// The add menu is a PopupWindow, read back from the application's shadow as the latest one
		// shown.
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		List<View> items = new ArrayList<View>();
		List<View> popupViews = new ArrayList<View>();
		views(popup.getContentView(), popupViews);
		// Each entry of the popup is a view with id dropmenu_layout. As the tests use them, item 0
		// picks a file to upload and item 1 creates a folder.
		for (View view : popupViews)
			if (view.getId() == R.id.dropmenu_layout)
				items.add(view);
		click(items.get(item));
	}

	private void createFolder(String name)
	{
		// Item 1 of the add menu opens the folder-create screen, whose name field is then filled.
		addMenu(1);
		assertTrue(top() instanceof ProjectFileFolderCreateFakeActivity);
		((EditText)top().findViewById(R.id.edit)).setText(name);
		List<View> all = new ArrayList<View>();
		views(top().getTitleBar().getTitleBarView(), all);
		// The save button is found by its text among the title bar's buttons; after the click, the
		// loop carries on over the views it had already collected.
		for (View view : all)
			if (view instanceof Button && ((Button)view).getText().toString().equals(mActivity.getString(R.string.save)))
				click(view);
	}

	private static String alertMessage()
	{
		// Reads the message of the latest dialog from its msg view.
		return ((TextView)ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.msg)).getText().toString();
	}

	private static int documentsNamed(String name)
	{
		int count = 0;
		// Counts the entries of the core's projectfiles array whose name equals the given name
		// exactly, so a result of 2 would mean a duplicate.
		JSONArray documents = CoreData.data().optJSONArray("projectfiles");
		for (int i = 0; i < documents.length(); i++)
			if (documents.optJSONObject(i).optString("name").equals(name))
				count++;
		return count;
	}

	@Test
	public void theDocumentsShowFoldersThenFilesAndAFolderOpens()
	{
		assertEquals("Documents", top().getTitle());
		ListView documents = list(top(), R.id.doc_list);
		// Folders come before files: Designs is at row 0 and brief.docx at row 1.
		assertEquals(2, documents.getCount());
		assertEquals("Designs", text(documents, 0, R.id.title));
		// A folder's detail line joins its item count with a name, as in "1 items Alice Chen".
		assertEquals("1 items Alice Chen", text(documents, 0, R.id.detail));
		assertEquals("brief.docx", text(documents, 1, R.id.title));

		// Opening a folder pushes another ProjectDocListActivity, titled with the folder's name.
		clickRow(documents, 0);
		assertTrue(top() instanceof ProjectDocListActivity);
		assertEquals("Designs", top().getTitle());
		ListView content = list(top(), R.id.doc_list);
		assertEquals(1, content.getCount());
		assertEquals("home.png", text(content, 0, R.id.title));
	}

	@Test
	public void aNewFolderIsCreatedAndShows()
	{
		createFolder("Minutes");
		assertTrue(top() instanceof ProjectDocListActivity);
		// Minutes is in the core once and sorts after Designs but before the file, giving 3 rows.
		assertEquals(1, documentsNamed("Minutes"));
		ListView documents = list(top(), R.id.doc_list);
		assertEquals(3, documents.getCount());
		assertEquals("Designs", text(documents, 0, R.id.title));
		assertEquals("Minutes", text(documents, 1, R.id.title));
	}

	@Test
	public void aBadOrTakenFolderNameIsRefusedBeforeTheServerHearsOfIt()
	{
		// A slash makes the name invalid: the alert shows and the create screen stays on top.
		createFolder("a/b");
		assertTrue(top() instanceof ProjectFileFolderCreateFakeActivity);
		assertEquals(mActivity.getString(R.string.project_error_filename_invalid),
				alertMessage());
		ShadowDialog.getLatestDialog().dismiss();
		// The alert and the create screen are closed so that the next createFolder starts again
		// from the documents list, whose title bar addMenu searches.
		top().finish();
		TeampelHost.idle();

		createFolder("Designs");
		assertTrue(top() instanceof ProjectFileFolderCreateFakeActivity);
		assertEquals(mActivity.getString(R.string.project_error_fileres_folderalreadyexist),
				alertMessage());
		// Neither refusal reached the core: there is no a/b entry and still only one Designs.
		assertEquals(0, documentsNamed("a/b"));
		assertEquals(1, documentsNamed("Designs"));
	}

	@Test
	public void theInfoOfADocumentShowsAndItsDownloadRunsInTheFileList()
	{
		ListView documents = list(top(), R.id.doc_list);
		// Clicking the filemain view inside row 1 opens the info screen of brief.docx.
		click(documents.getChildAt(1).findViewById(R.id.filemain));
		ZFakeActivity info = top();
		assertTrue(info instanceof ProjectDocInfoActivity);
		assertEquals("brief.docx", ((TextView)info.findViewById(R.id.filename)).getText().toString());
		assertEquals("40.00KB", ((TextView)info.findViewById(R.id.filesize)).getText().toString());
		assertEquals("Alice Chen", ((TextView)info.findViewById(R.id.sender)).getText().toString());

		// Download hands over to the Files screen, on its project list, with the transfer running.
		click(info.findViewById(R.id.btnDownload));
		ZFakeActivity files = top();
		assertTrue(files instanceof TeampelFileListActivity);
		ListView project = list(files, R.id.filelist_view);
		assertEquals(View.VISIBLE, project.getVisibility());
		assertEquals("Transferring (1)", text(project, 0, R.id.filelist_section_text));
		assertEquals("brief.docx", text(project, 1, R.id.fltransmit_title));

		// Two seconds on the main looper clock finish the transfer; the project list then has 3
		// rows, the Completed header and two completed entries.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		project = list(files, R.id.filelist_view);
		assertEquals(3, project.getCount());
		assertEquals("Completed (2)", text(project, 0, R.id.filelist_section_text));

		// the Files screen opens on the project list only while a new transfer is unseen
		files.finish();
		TeampelHost.idle();
		mActivity.startFakeActivity(new TeampelFileListActivity());
		TeampelHost.idle();
		assertEquals(View.VISIBLE, top().findViewById(R.id.filelist_personalfiles).getVisibility());
		assertEquals(View.GONE, top().findViewById(R.id.filelist_view).getVisibility());
	}

	@Test
	public void aPickedFileUploadsWithItsProgressAndThenShowsInTheFolder() throws Exception
	{
		File picked = new File(mActivity.getCacheDir(), "plan.txt");
		try (FileOutputStream out = new FileOutputStream(picked))
		{
			out.write(new byte[2048]);
		}
		addMenu(0);
		ShadowActivity real = shadowOf(mActivity);
		ShadowActivity.IntentForResult chooser = real.getNextStartedActivityForResult();
		assertNotNull(chooser);
		real.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TeampelHost.idle();

		ZFakeActivity files = top();
		assertTrue(files instanceof TeampelFileListActivity);
		ListView project = list(files, R.id.filelist_view);
		assertEquals(View.VISIBLE, project.getVisibility());
		assertEquals("Transferring (1)", text(project, 0, R.id.filelist_section_text));
		assertEquals("plan.txt", text(project, 1, R.id.fltransmit_title));
		assertEquals("2.0 KB", text(project, 1, R.id.fltransmit_size));

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second into the 2048-byte upload, the speed line reads 20 followed by the speed unit
		// string.
		assertEquals("20" + mActivity.getString(R.string.filelist_speed_unit), text(project, 1, R.id.fltransmit_speed));

		// Another second finishes the upload, and the core now holds exactly one plan.txt.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		project = list(files, R.id.filelist_view);
		assertEquals("Completed (2)", text(project, 0, R.id.filelist_section_text));
		assertEquals(1, documentsNamed("plan.txt"));

		// Closing the Files screen returns to the documents list, where plan.txt sorts after
		// brief.docx as the third row.
		files.finish();
		TeampelHost.idle();
		assertTrue(top() instanceof ProjectDocListActivity);
		ListView documents = list(top(), R.id.doc_list);
		assertEquals(3, documents.getCount());
		assertEquals("plan.txt", text(documents, 2, R.id.title));
	}

	@Test
	public void aLinkToAMissingDocumentOrFolderSaysSo()
	{
		// the core registers the handler of the links to documents and passes it their clicks
		PlatformBridge.registerFileURLHandler();
		// clickURL returns true because the registered handler takes this link type. In "1/99" the
		// second number is the document, as with 12 below; no such document exists, so an alert
		// shows instead of a screen.
		assertTrue(ApplicationWrapper.clickURL("teampel_prj_file", "1/99"));
		TeampelHost.idle();
		assertEquals(mActivity.getString(R.string.filelist_error_filenotexist), alertMessage());
		// The alert is dismissed so that alertMessage reads the next one.
		ShadowDialog.getLatestDialog().dismiss();
		TeampelHost.idle();

		// document 12 is a file, not a folder
		assertTrue(ApplicationWrapper.clickURL("teampel_prj_folder", "1/12"));
		TeampelHost.idle();
		assertEquals(mActivity.getString(R.string.filelist_error_foldernotexist), alertMessage());
	}

	@Test
	public void aPickedItemWithoutALocalPathIsNotSent()
	{
		addMenu(0);
		ShadowActivity real = shadowOf(mActivity);
		// A content Uri has no local path, so only the invalid-selection toast shows. The
		// documents list stays on top, and the core's project transfer list keeps its single
		// entry.
		real.receiveResult(real.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.docs/42")));
		TeampelHost.idle();
		assertEquals(mActivity.getString(R.string.filelist_selectfile_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof ProjectDocListActivity);
		assertEquals(1, CoreData.data().optJSONObject("files").optJSONArray("project").length());
	}

	@Test
	public void aLinkToADocumentOpensItsInfoAndALinkToAFolderItsDocuments()
	{
		PlatformBridge.registerFileURLHandler();
		// Document 13 is home.png, sent by Bob Li, so its info screen opens; folder 11 is Designs,
		// which opens on its documents.
		assertTrue(ApplicationWrapper.clickURL("teampel_prj_file", "1/13"));
		TeampelHost.idle();
		ZFakeActivity info = top();
		assertTrue(info instanceof ProjectDocInfoActivity);
		assertEquals("home.png", ((TextView)info.findViewById(R.id.filename)).getText().toString());
		assertEquals("Bob Li", ((TextView)info.findViewById(R.id.sender)).getText().toString());
		info.finish();
		TeampelHost.idle();

		assertTrue(ApplicationWrapper.clickURL("teampel_prj_folder", "1/11"));
		TeampelHost.idle();
		assertTrue(top() instanceof ProjectDocListActivity);
		assertEquals("Designs", top().getTitle());
		ListView content = list(top(), R.id.doc_list);
		assertEquals(1, content.getCount());
		assertEquals("home.png", text(content, 0, R.id.title));
	}

	/**
	 * Native graphics mode gives real bitmap pixels, which the pixel checks below need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theThumbnailViewShowsAPicturesThumbnailOnceItIsDownloaded()
	{
		clickRow(list(top(), R.id.doc_list), 0);
		ZFakeActivity designs = top();
		assertEquals("Designs", designs.getTitle());
		// the file's icon while the thumbnail downloads
		OnOneClickListener.mFirstClickDateTime = null;
		// Title-bar button 1 switches to the thumbnail view. performClick is called without idle
		// so that the row is seen before the thumbnail download has run.
		TeampelHost.titleBarButton(designs, 1).performClick();
		ListView content = list(designs, R.id.doc_list);
		assertEquals("home.png", text(content, 0, R.id.thumbnailtitle));
		ProjectFileThumbnailView thumbnail = (ProjectFileThumbnailView)content.getChildAt(0).findViewById(R.id.thumbnailicon);
		assertTrue(!(thumbnail.getDrawable() instanceof GUIDrawable));

		TeampelHost.idle();
		content = list(designs, R.id.doc_list);
		thumbnail = (ProjectFileThumbnailView)content.getChildAt(0).findViewById(R.id.thumbnailicon);
		// After idling, the icon is a GUIDrawable built from the downloaded picture.
		assertTrue(thumbnail.getDrawable() instanceof GUIDrawable);
		Bitmap picture = GUIImageWrapper.getPlatformBitmap(((GUIDrawable)thumbnail.getDrawable()).getNativeGUIImage(), 0);
		// The centre pixel of the picture is opaque. Drawing the view into a bitmap of its own
		// size gives the same colour at its centre, so the picture is what the view draws.
		assertEquals(255, Color.alpha(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
		Bitmap cell = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
		thumbnail.draw(new Canvas(cell));
		assertEquals(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2), cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2));

		// back to the list view: the file's icon again
		click(TeampelHost.titleBarButton(designs, 1));
		content = list(designs, R.id.doc_list);
		assertEquals("home.png", text(content, 0, R.id.title));
	}

	@Test
	public void theSearchListsTheDocumentsWhoseNamesHoldTheText()
	{
		// Title-bar button 0 opens the search screen.
		click(TeampelHost.titleBarButton(top(), 0));
		ProjectDocListSearchActivity search = (ProjectDocListSearchActivity)top();
		search.getSearchBar().getSearchView().setText("O");
		TeampelHost.idle();
		ListView results = (ListView)search.getView();
		shadowOf(results).populateItems();
		// "O" matches brief.docx and home.png, whose names hold a lower-case o, but not Designs.
		// So the match ignores case and reaches into folders.
		assertEquals(2, results.getCount());
		assertEquals("brief.docx", text(results, 0, R.id.title));
		assertEquals("home.png", text(results, 1, R.id.title));
	}

	@Test
	public void aDocumentForwardedToBobIsAmongTheFilesOfHisChat()
	{
		// Forward on brief.docx, row 1, opens a session chooser.
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(top(), R.id.doc_list), 1), R.string.fileinfo_menu_forward);
		ListView sessions = list(top(), R.id.choose_sesion_list);
		int bob = 0;
		// Steps through the sessions until a row's text contains Bob Li.
		while (!TeampelHost.rowText(sessions, bob).contains("Bob Li"))
			bob++;
		TeampelHost.clickRow(sessions, bob);

		// Opens a personal chat's file list by the number given; its history should now end with
		// brief.docx, at row 4 of 5.
		mActivity.startFakeActivity(new PChatFileListActivity(10002));
		TeampelHost.idle();
		ListView history = list(top(), R.id.pchatfilelist_viewhistory);
		assertEquals(5, history.getCount());
		assertEquals("brief.docx", text(history, 4, R.id.pcfld_complete_title));
	}

	/**
	 * Clicks the title-bar button whose text is the save string, the same way createFolder does.
	 */
	private void tapSave()
	{
		List<View> all = new ArrayList<View>();
		views(top().getTitleBar().getTitleBarView(), all);
		for (View view : all)
			if (view instanceof Button && ((Button)view).getText().toString().equals(mActivity.getString(R.string.save)))
				click(view);
	}

	@Test
	public void aDocumentRenamedFromItsMenuShowsItsNewName()
	{
		AlertDialog menu = TeampelHost.longPressRow(list(top(), R.id.doc_list), 1);
		// The long-press menu is titled with the list's title, Documents.
		assertEquals("Documents", shadowOf(menu).getTitle().toString());
		TeampelHost.clickMenuItem(menu, R.string.note_menu_rename);
		assertTrue(top() instanceof ProjectFileEditFakeActivity);
		((EditText)top().findViewById(R.id.edit)).setText("brief-v2.docx");
		tapSave();

		assertTrue(top() instanceof ProjectDocListActivity);
		assertEquals(mActivity.getString(R.string.project_file_rename_ok), ShadowToast.getTextOfLatestToast());
		// The rename is checked three ways: by a toast, on screen, and in the core, where the new
		// name appears once.
		assertEquals("brief-v2.docx", text(list(top(), R.id.doc_list), 1, R.id.title));
		assertEquals(1, documentsNamed("brief-v2.docx"));
	}

	@Test
	public void aDocumentMovedFromItsMenuIsInTheChosenFolder()
	{
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(top(), R.id.doc_list), 1), R.string.note_menu_move);
		assertTrue(top() instanceof TeampelFolderSelFakeActivity);
		// The select button stays disabled until a folder is opened; the list offers the one
		// folder there is, Designs.
		assertFalse(top().findViewById(R.id.folder_sel_btn).isEnabled());
		ListView folders = list(top(), R.id.folder_sel_list);
		assertEquals(1, folders.getCount());
		clickRow(folders, 0);
		assertEquals("Designs", top().getTitle());
		// Selecting moves brief.docx into Designs and returns to the documents list, whose class
		// is checked exactly.
		click(top().findViewById(R.id.folder_sel_btn));

		assertEquals(ProjectDocListActivity.class, top().getClass());
		ListView documents = list(top(), R.id.doc_list);
		assertEquals(1, documents.getCount());
		assertEquals("Designs", text(documents, 0, R.id.title));
		clickRow(documents, 0);
		// Designs now holds both home.png and brief.docx.
		assertEquals(2, list(top(), R.id.doc_list).getCount());
	}

	@Test
	public void aFolderDeletedFromItsMenuGoesWithWhatItHolds()
	{
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(top(), R.id.doc_list), 0), R.string.note_menu_delete);
		// The confirmation names the folder; its ok button deletes the folder.
		assertEquals(String.format(mActivity.getString(R.string.project_documents_delete_confirm), "Designs"), alertMessage());
		click(ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.alertbtnok));

		assertEquals(mActivity.getString(R.string.project_file_deletefolder_ok), ShadowToast.getTextOfLatestToast());
		ListView documents = list(top(), R.id.doc_list);
		assertEquals(1, documents.getCount());
		assertEquals("brief.docx", text(documents, 0, R.id.title));
		// home.png, which was inside Designs, is gone from the core as well.
		assertEquals(0, documentsNamed("home.png"));
	}

	@Test
	public void aMemberWhoDoesNotManageTheProjectDeletesNeitherOthersFilesNorFullFolders() throws Exception
	{
		// Sets role 0 on the first member of project 1 in the core data before any menu is built.
		CoreData.find("projects", "id", 1).getJSONArray("members").getJSONObject(0).put("role", 0);
		ListView documents = list(top(), R.id.doc_list);
		AlertDialog menu = TeampelHost.longPressRow(documents, 0);
		// The menu of Designs, a folder that holds a file, offers no Delete.
		assertEquals(-1, Arrays.asList(shadowOf(menu).getItems()).indexOf(mActivity.getString(R.string.note_menu_delete)));
		menu.dismiss();
		TeampelHost.idle();

		clickRow(documents, 0);
		// Inside Designs, the menu of home.png, Bob Li's file, offers neither Delete nor Rename.
		menu = TeampelHost.longPressRow(list(top(), R.id.doc_list), 0);
		assertEquals(-1, Arrays.asList(shadowOf(menu).getItems()).indexOf(mActivity.getString(R.string.note_menu_delete)));
		assertEquals(-1, Arrays.asList(shadowOf(menu).getItems()).indexOf(mActivity.getString(R.string.note_menu_rename)));
		menu.dismiss();
		TeampelHost.idle();
	}

	@Test
	public void aFolderAddedWhileTheDocumentsWaitToOpenShowsOnceTheyOpen()
	{
		// The controller is paused while the screen is started and the folder is created on the
		// project's root, then resumed. Once resumed, the list must show Queued, which sorts
		// between Designs and brief.docx.
		mController.pause();
		ProjectData project = new ProjectData(1, 1);
		mActivity.startFakeActivity(new ProjectDocListActivity(project));
		ProjectListData.createFileFolder(project.getRootFolder().getZnFile(), "Queued");
		TeampelHost.idle();

		mController.resume();
		TeampelHost.idle();
		assertTrue(top() instanceof ProjectDocListActivity);
		ListView documents = list(top(), R.id.doc_list);
		assertEquals(3, documents.getCount());
		assertEquals("Queued", text(documents, 1, R.id.title));
	}

	@Test
	public void aFileMenuLeftOpenWhenTheActivityIsDestroyedDoesNotStopTheTeardown()
	{
		// The menu is still showing when the activity is destroyed, and the teardown must finish
		// anyway.
		assertTrue(TeampelHost.longPressRow(list(top(), R.id.doc_list), 1).isShowing());
		mController.pause().stop().destroy();

		assertTrue(mActivity.isDestroyed());
		// A fresh controller is launched so that stop has a live activity to pause, stop and
		// destroy.
		mController = TeampelHost.launch();
		mActivity = mController.get();
	}
}
