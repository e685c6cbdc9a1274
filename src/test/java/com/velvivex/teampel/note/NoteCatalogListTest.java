/*
 * Tests the personal notes screen, reached through drawer item DRAWER_NOTES after logging in. rows
 * reads each catalog row as its name and note count, and row, longClickRow and saveName build on
 * it. They find a catalog by name, open its menu and type a name into the edit screen. catalog
 * looks records up in CoreData to check what reached the data. NoteEditorTest reuses DRAWER_NOTES
 * and rows to reach a catalog's notes.
 */
package com.velvivex.teampel.note;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal notes screen: its catalogs, and creating, renaming and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteCatalogListTest
{
	/** the notes item of the drawer menu */
	static final int DRAWER_NOTES = 3;

	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	/**
	 * The catalog screen opened from the drawer; the recreate test swaps in the one from the new
	 * activity.
	 */
	private ZFakeActivity mScreen;

	@Before
	public void openPersonalNotes()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		mScreen = TeampelHost.openDrawerItem(mActivity, DRAWER_NOTES);
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	/**
	 * The rows of the catalog list as "name (notes)".
	 */
	static List<String> rows(ZFakeActivity screen)
	{
		ListView list = (ListView)screen.findViewById(R.id.activity_list);
		// populateItems makes the ListView create its row views, so getChildAt returns them.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// The count text carries its own parentheses, as expected rows such as "Ideas (0)"
			// show; the name and count are joined by one space.
			rows.add(((TextView)row.findViewById(R.id.catalog_name)).getText() + " "
					+ ((TextView)row.findViewById(R.id.catalog_note_count)).getText());
		}
		return rows;
	}

	private int row(String name)
	{
		List<String> rows = rows(mScreen);
		// Matching the name plus " (" keeps "Meetings" from matching a row such as "Meetings plan
		// (1)".
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(name + " ("))
				return i;
		// Fails with every row listed, so the message shows what the list held.
		throw new AssertionError(name + " not in " + rows);
	}

	private void longClickRow(String name)
	{
		ListView list = (ListView)mScreen.findViewById(R.id.activity_list);
		int position = row(name);
		// Calls the list's long-click listener directly with the row's view, position and id,
		// rather than long-clicking the row view.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		TeampelHost.idle();
	}

	private String title(ZFakeActivity screen)
	{
		// Reads the text of the title bar's title view, which holds the catalog count.
		return ((TextView)screen.getTitleBar().getTitleBarView().findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Types the name into the catalog edit screen on top and taps Save.
	 */
	private void saveName(String name)
	{
		ZFakeActivity edit = mActivity.getTopFakeActivity();
		// The edit screen must be on top before anything is typed.
		assertTrue(edit instanceof NoteCatalogEditActivity);
		EditText editor = (EditText)edit.findViewById(R.id.edit);
		editor.setText(name);
		TeampelHost.tap(TeampelHost.titleBarItem(edit, Button.class, "Save"));
	}

	private static JSONObject catalog(String name)
	{
		// Looks the catalog up in the stub data by its name field; the tests read id, changed and
		// state from the record.
		return CoreData.find("notecatalogs", "name", name);
	}

	@Test
	public void theScreenListsTheCatalogsOfTheDataFile()
	{
		assertTrue(mScreen instanceof NoteCatalogListActivity);
		// The title counts notes across all catalogs: 1 + 0 + 2 = 3.
		assertEquals("Notes (3)", title(mScreen));
		assertEquals(List.of("Default catalog (1)", "Ideas (0)", "Meetings (2)"), rows(mScreen));
	}

	@Test
	public void aNewCatalogShowsInTheListAndReachesTheServer()
	{
		// The title bar's ImageButton, found without text, opens the popup that holds "New
		// catalog".
		TeampelHost.tap(TeampelHost.titleBarItem(mScreen, ImageButton.class, null));
		TeampelHost.clickPopupItem("New catalog");
		saveName("Travel");

		assertEquals(mScreen, mActivity.getTopFakeActivity());
		assertEquals(List.of("Default catalog (1)", "Ideas (0)", "Meetings (2)", "Travel (0)"), rows(mScreen));
		// A nonzero id and a changed value of 0 are what the test takes as the catalog having
		// reached the server.
		assertNotEquals(0, catalog("Travel").optInt("id"));
		assertEquals(0, catalog("Travel").optInt("changed"));
	}

	@Test
	public void aNameThatTheListHasIsRefused()
	{
		// Number of catalogs in the data before the attempt; it must be the same afterwards.
		int catalogs = CoreData.data().optJSONArray("notecatalogs").length();
		TeampelHost.tap(TeampelHost.titleBarItem(mScreen, ImageButton.class, null));
		TeampelHost.clickPopupItem("New catalog");
		saveName("Ideas");

		// The refused name keeps the edit screen open behind the alert.
		assertTrue(mActivity.getTopFakeActivity() instanceof NoteCatalogEditActivity);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("A catalog with this name already exists.",
				((TextView)alert.getWindow().findViewById(R.id.msg)).getText().toString());
		assertEquals(catalogs, CoreData.data().optJSONArray("notecatalogs").length());
	}

	@Test
	public void renamingACatalogShowsItsNewName()
	{
		longClickRow("Meetings");
		// Item 1 of the catalog menu renames and item 0 deletes, as the tests below use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TeampelHost.idle();
		// The rename editor opens prefilled with the current name.
		assertEquals("Meetings", ((EditText)mActivity.getTopFakeActivity().findViewById(R.id.edit)).getText().toString());
		saveName("Team meetings");

		assertEquals(List.of("Default catalog (1)", "Ideas (0)", "Team meetings (2)"), rows(mScreen));
		assertEquals(31, catalog("Team meetings").optInt("id"));
	}

	@Test
	public void anEmptyCatalogIsDeletedAtOnce()
	{
		longClickRow("Ideas");
		// An empty catalog is removed without a prompt; the data keeps its record, marked with
		// state GoNoteState_Deleted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TeampelHost.idle();

		assertEquals(List.of("Default catalog (1)", "Meetings (2)"), rows(mScreen));
		assertEquals(TeampelNoteWrapper.GoNoteState_Deleted, catalog("Ideas").optInt("state"));
	}

	@Test
	public void aCatalogWithNotesIsDeletedOnlyOnceTheUserAgrees()
	{
		longClickRow("Meetings");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TeampelHost.idle();
		// Deleting a catalog that has notes shows a confirm prompt, and the list stays as it was
		// until the prompt is answered.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the catalog \"Meetings\" and the notes in it?",
				((TextView)prompt.getWindow().findViewById(R.id.msg)).getText().toString());
		assertEquals(List.of("Default catalog (1)", "Ideas (0)", "Meetings (2)"), rows(mScreen));

		// Confirming removes the catalog, and the title count drops from 3 to 1 with its two
		// notes.
		TeampelHost.tap(prompt.getWindow().findViewById(R.id.alertbtnok));
		assertEquals(List.of("Default catalog (1)", "Ideas (0)"), rows(mScreen));
		assertEquals("Notes (1)", title(mScreen));
	}

	@Test
	public void aCatalogMenuShownWhenTheScreenIsRecreatedClosesAndTheCatalogsStay()
	{
		longClickRow("Meetings");
		// Recreates the activity while the menu opened by the long click is still up.
		mController.recreate();
		mActivity = mController.get();
		TeampelHost.idle();

		// The top fake activity has to be read again from the new MainActivity.
		mScreen = mActivity.getTopFakeActivity();
		assertTrue(mScreen instanceof NoteCatalogListActivity);
		assertEquals(List.of("Default catalog (1)", "Ideas (0)", "Meetings (2)"), rows(mScreen));
		// No fragment with the menu's tag is left in the new activity.
		assertEquals(null, mActivity.getFragmentManager().findFragmentByTag("note.cataloglist.menu"));
	}
}
