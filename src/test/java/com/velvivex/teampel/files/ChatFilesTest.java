/*
 * Checks the file lists of group and personal chats against the data CoreData holds: downloading,
 * accepting or refusing offered files, forwarding, deleting and opening them. Every test starts
 * logged in as alice from logIn(). It reaches a file list through a PlatformBridge call, through a
 * PChatFileListActivity started directly, or through a chat's title bar, then rereads the rows
 * with the list and text helpers of FilesScreenTest. The lists hold section header rows, so each
 * file row sits after its section. Downloads are checked as completed after the main looper is
 * advanced two seconds.
 */
package com.velvivex.teampel.files;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.ChooseSessionFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.filelist.GroupFileListActivity;
import com.velvivex.teampel.filelist.PChatFileListActivity;
import com.velvivex.teampel.host.TeampelHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import android.app.AlertDialog;
import com.velvivex.teampel.personalchat.TeampelPersonalChatActivity;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static com.velvivex.teampel.files.FilesScreenTest.list;
import static com.velvivex.teampel.files.FilesScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest
{
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void logIn()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		// Logging in here means every test starts on the session list with alice's data.
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	@Test
	public void aGroupFileDownloadsFromTheGroupsFileList()
	{
		// the core opens the group's file list when a file message of the group is tapped
		PlatformBridge.OnClickGroupFile(1, "gc1");
		TeampelHost.idle();
		ZFakeActivity files = mActivity.getTopFakeActivity();
		assertTrue(files instanceof GroupFileListActivity);
		ListView history = list(files, R.id.groupfilelist_viewhistory);
		assertEquals(View.VISIBLE, history.getVisibility());
		// The history list is shown first, with four rows: a day section at row 0, palette.png at
		// row 1 with an enabled download button, and a file at row 3 whose button is disabled.
		assertEquals(4, history.getCount());
		assertEquals("2025-12-15", text(history, 0, R.id.filelist_section_text));
		assertEquals("palette.png", text(history, 1, R.id.pcfld_complete_title));
		assertTrue(history.getChildAt(1).findViewById(R.id.pcfld_waitrecv_down).isEnabled());
		assertFalse(history.getChildAt(3).findViewById(R.id.pcfld_waitrecv_down).isEnabled());

		OnOneClickListener.mFirstClickDateTime = null;
		history.getChildAt(1).findViewById(R.id.pcfld_waitrecv_down).performClick();
		TeampelHost.idle();
		// Tapping download switches to the transfer list, which shows a Transferring section of
		// one with palette.png below it.
		ListView transmit = list(files, R.id.groupfilelist_viewtransmit);
		assertEquals(View.VISIBLE, transmit.getVisibility());
		assertEquals("Transferring (1)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals("palette.png", text(transmit, 1, R.id.pcfld_transmit_title));

		// Advances the main looper two seconds of Robolectric time, after which the transfer is
		// reported as Completed.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		transmit = list(files, R.id.groupfilelist_viewtransmit);
		assertEquals("Completed (1)", text(transmit, 0, R.id.filelist_section_text));
		OnOneClickListener.mFirstClickDateTime = null;
		files.findViewById(R.id.groupfilelist_btnhistory).performClick();
		TeampelHost.idle();
		history = list(files, R.id.groupfilelist_viewhistory);
		// Back on history, the downloaded file's button is disabled, the same state row 3 had from
		// the start.
		assertFalse(history.getChildAt(1).findViewById(R.id.pcfld_waitrecv_down).isEnabled());
	}

	@Test
	public void aFileOfAPersonalChatDownloadsFromTheChatsFileList()
	{
		// the file button of the chat with Bob Li opens the chat's file list
		mActivity.startFakeActivity(new PChatFileListActivity(10002));
		TeampelHost.idle();
		ZFakeActivity files = mActivity.getTopFakeActivity();
		ListView history = list(files, R.id.pchatfilelist_viewhistory);
		assertEquals(View.VISIBLE, history.getVisibility());
		// Three rows, with row 2 being sketch.png of 300KB and not yet downloaded.
		assertEquals(3, history.getCount());
		assertEquals("sketch.png", text(history, 2, R.id.pcfld_complete_title));
		assertEquals("300KB", text(history, 2, R.id.pcfld_complete_size));
		assertTrue(history.getChildAt(2).findViewById(R.id.pcfld_waitrecv_down).isEnabled());

		OnOneClickListener.mFirstClickDateTime = null;
		history.getChildAt(2).findViewById(R.id.pcfld_waitrecv_down).performClick();
		TeampelHost.idle();
		ListView transmit = list(files, R.id.pchatfilelist_viewtransmit);
		assertEquals(View.VISIBLE, transmit.getVisibility());
		assertEquals("sketch.png", text(transmit, 1, R.id.pcfld_transmit_title));

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		transmit = list(files, R.id.pchatfilelist_viewtransmit);
		assertEquals("Completed (1)", text(transmit, 0, R.id.filelist_section_text));
		OnOneClickListener.mFirstClickDateTime = null;
		files.findViewById(R.id.pchatfilelist_btnhistory).performClick();
		TeampelHost.idle();
		history = list(files, R.id.pchatfilelist_viewhistory);
		assertFalse(history.getChildAt(2).findViewById(R.id.pcfld_waitrecv_down).isEnabled());
	}

	/** the chat with Carol Wu, from her card in the group chat */
	private ZFakeActivity openChatWithCarol()
	{
		// Row 1 is the Design team chat. The head icon of its first message opens Carol Wu's card,
		// and the card's button opens the personal chat with her.
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.sessionlistview);
		TeampelHost.clickRow(sessions, 1);
		ListView messages = list(mActivity.getTopFakeActivity(), R.id.message_list);
		TeampelHost.tap(messages.getChildAt(0).findViewById(R.id.headicon));
		TeampelHost.tap(mActivity.getTopFakeActivity().findViewById(R.id.button));
		ZFakeActivity chat = mActivity.getTopFakeActivity();
		assertTrue(chat instanceof TeampelPersonalChatActivity);
		assertEquals("Carol Wu", chat.getTitle());
		return chat;
	}

	@Test
	public void aWaitingFileIsAcceptedFromTheChatsFileButtonAndJoinsTheFiles()
	{
		ZFakeActivity chat = openChatWithCarol();
		View fileButton = chat.getTitleBar().getTitleBarView().findViewById(R.id.id_button_filelist);
		// The red dot beside the file button shows while files wait to be received from her.
		assertEquals(View.VISIBLE, chat.getTitleBar().getTitleBarView().findViewById(R.id.id_button_reddot).getVisibility());
		TeampelHost.tap(fileButton);

		ZFakeActivity files = mActivity.getTopFakeActivity();
		assertTrue(files instanceof PChatFileListActivity);
		ListView transmit = list(files, R.id.pchatfilelist_viewtransmit);
		assertEquals(View.VISIBLE, transmit.getVisibility());
		// The file list opens on the transfer view: a section Waiting to receive (2), then two
		// files, with wiring.pdf of 90KB at row 1.
		assertEquals(3, transmit.getCount());
		assertEquals("Waiting to receive (2)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals("wiring.pdf", text(transmit, 1, R.id.pcfld_waitrecv_title));
		assertEquals("90KB", text(transmit, 1, R.id.pcfld_waitrecv_size));

		TeampelHost.tap(transmit.getChildAt(1).findViewById(R.id.pcfld_waitrecv_down));
		transmit = list(files, R.id.pchatfilelist_viewtransmit);
		// Accepting row 1 leaves one waiting file in rows 0 and 1, and adds a Transferring section
		// at row 2 with wiring.pdf at row 3.
		assertEquals("Waiting to receive (1)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals("Transferring (1)", text(transmit, 2, R.id.filelist_section_text));
		assertEquals("wiring.pdf", text(transmit, 3, R.id.pcfld_transmit_title));

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		transmit = list(files, R.id.pchatfilelist_viewtransmit);
		// After two seconds the section at row 2 reads Completed (1), and the file's status is the
		// download string.
		assertEquals("Completed (1)", text(transmit, 2, R.id.filelist_section_text));
		assertEquals(mActivity.getString(R.string.filelist_status_download), text(transmit, 3, R.id.pcfld_complete_status));
		TeampelHost.tap(files.findViewById(R.id.pchatfilelist_btnhistory));
		ListView history = list(files, R.id.pchatfilelist_viewhistory);
		// History now has a section and wiring.pdf, whose download button is disabled.
		assertEquals(2, history.getCount());
		assertEquals("wiring.pdf", text(history, 1, R.id.pcfld_complete_title));
		assertFalse(history.getChildAt(1).findViewById(R.id.pcfld_waitrecv_down).isEnabled());

		// the received file opens in a viewer
		TeampelHost.clickRow(history, 1);
		// getNextStartedActivity returns the intent that the click started: ACTION_VIEW on a path
		// ending in /files/wiring.pdf.
		android.content.Intent view = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().getPath().endsWith("/files/wiring.pdf"));
	}

	@Test
	public void aRefusedWaitingFileEndsIgnoredAndTheRedDotGoesWhenNoneWaits()
	{
		ZFakeActivity chat = openChatWithCarol();
		TeampelHost.tap(chat.getTitleBar().getTitleBarView().findViewById(R.id.id_button_filelist));
		ZFakeActivity files = mActivity.getTopFakeActivity();
		for (int refused = 0; refused < 2; refused++)
		{
			ListView transmit = list(files, R.id.pchatfilelist_viewtransmit);
			// Each pass long-presses row 1, the first file still waiting. Two passes refuse both
			// waiting files.
			transmit.getOnItemLongClickListener().onItemLongClick(transmit, transmit.getChildAt(1), 1, 1);
			TeampelHost.idle();
			// The menu is read through the adapter of its list view; item 0 must be the ignore
			// entry, and it is clicked through the shadow of that list view.
			AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
			assertEquals(mActivity.getString(R.string.fileinfo_menu_ignore), menu.getListView().getAdapter().getItem(0).toString());
			shadowOf(menu.getListView()).performItemClick(0);
			TeampelHost.idle();
		}
		ListView transmit = list(files, R.id.pchatfilelist_viewtransmit);
		// With nothing left waiting, the list is a Completed (2) section followed by both files,
		// each marked ignored.
		assertEquals(3, transmit.getCount());
		assertEquals("Completed (2)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals(mActivity.getString(R.string.pchat_filelist_ignored), text(transmit, 1, R.id.pcfld_complete_status));
		assertEquals(mActivity.getString(R.string.pchat_filelist_ignored), text(transmit, 2, R.id.pcfld_complete_status));

		// Closing the file list returns to the chat, whose red dot is GONE now that no file waits.
		files.finish();
		TeampelHost.idle();
		assertEquals(View.GONE, chat.getTitleBar().getTitleBarView().findViewById(R.id.id_button_reddot).getVisibility());
	}

	/** the group chat's file list of the Design team, on its history */
	private ZFakeActivity groupFiles()
	{
		// Opens the Design team's file list through the same bridge call used in
		// aGroupFileDownloadsFromTheGroupsFileList; the list starts on history.
		PlatformBridge.OnClickGroupFile(1, "gc1");
		TeampelHost.idle();
		return mActivity.getTopFakeActivity();
	}

	/** taps the session of the chooser that has the title */
	private void choose(String title)
	{
		ZFakeActivity chooser = mActivity.getTopFakeActivity();
		assertTrue(chooser instanceof ChooseSessionFakeActivity);
		ListView sessions = (ListView)chooser.findViewById(R.id.choose_sesion_list);
		shadowOf(sessions).populateItems();
		// Scans the populated rows for the title among each row's texts and clicks the first
		// match. With no match, the AssertionError fails the test.
		for (int i = 0; i < sessions.getChildCount(); i++)
			if (TeampelHost.texts(sessions.getChildAt(i)).contains(title))
			{
				TeampelHost.clickRow(sessions, i);
				return;
			}
		throw new AssertionError("no session " + title);
	}

	@Test
	public void aGroupFileForwardedToAPersonalChatIsAmongThatChatsFiles()
	{
		ZFakeActivity files = groupFiles();
		AlertDialog menu = TeampelHost.longPressRow(list(files, R.id.groupfilelist_viewhistory), 3);
		// Row 3 of history is build-log.txt, as Bob Li's list shows below, and its menu holds
		// exactly Share, Forward and Delete.
		assertEquals("[Share, Forward, Delete]", Arrays.toString(shadowOf(menu).getItems()));
		TeampelHost.clickMenuItem(menu, R.string.fileinfo_menu_forward);
		choose("Bob Li");

		// After forwarding, the same file list object is on top again, so no chat was opened.
		assertTrue(mActivity.getTopFakeActivity() == files);
		mActivity.startFakeActivity(new PChatFileListActivity(10002));
		TeampelHost.idle();
		ListView history = list(mActivity.getTopFakeActivity(), R.id.pchatfilelist_viewhistory);
		// Bob Li's list grows from three rows to four, with build-log.txt last.
		assertEquals(4, history.getCount());
		assertEquals("build-log.txt", text(history, 3, R.id.pcfld_complete_title));
	}

	@Test
	public void aGroupFileDeletedFromItsMenuLeavesTheList()
	{
		ZFakeActivity files = groupFiles();
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(files, R.id.groupfilelist_viewhistory), 3), R.string.fileinfo_menu_delete);

		ListView history = list(files, R.id.groupfilelist_viewhistory);
		// The group holds two files, as the next test checks in the data. Deleting the file at row
		// 3 also removes row 2, which leaves a section and palette.png.
		assertEquals(2, history.getCount());
		assertEquals("palette.png", text(history, 1, R.id.pcfld_complete_title));
	}

	@Test
	public void aFileIsNotForwardedIntoItsOwnGroupNorDeletedWithoutANetwork()
	{
		ZFakeActivity files = groupFiles();
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(files, R.id.groupfilelist_viewhistory), 3), R.string.fileinfo_menu_forward);
		choose("Design team");
		// Choosing the file's own group shows the forward-to-myself toast, stays on the file list,
		// and keeps two group files in the data.
		assertEquals(mActivity.getString(R.string.chat_messagebox_err_forward_to_myself), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.getTopFakeActivity() == files);
		assertEquals(2, CoreData.data().optJSONObject("files").optJSONArray("groupchat").length());

		ConnectivityManager net = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(net).setActiveNetworkInfo(null);
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(list(files, R.id.groupfilelist_viewhistory), 3), R.string.fileinfo_menu_delete);
		// Offline, delete changes nothing: all four history rows remain.
		assertEquals(4, list(files, R.id.groupfilelist_viewhistory).getCount());
	}
}
