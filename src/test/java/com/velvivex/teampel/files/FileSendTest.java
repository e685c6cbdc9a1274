/*
 * Drives a file send from a chat and checks where the file ends up. Each test logs in as alice and
 * opens a chat from the session list. sendFile taps the chat's buttons, answers the chooser
 * started on the hosting MainActivity with the picked Uri, and lets the main looper run. The chat
 * then hands over to its file list, whose rows are read through FilesScreenTest's list and text
 * helpers. Advancing the main looper clock by two seconds carries a transfer to its end, and stop
 * tears down the controller that logIn launched.
 */
package com.velvivex.teampel.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.filelist.GroupFileListActivity;
import com.velvivex.teampel.filelist.PChatFileListActivity;
import com.velvivex.teampel.group.GroupChatActivity;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.personalchat.TeampelPersonalChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.velvivex.teampel.files.FilesScreenTest.list;
import static com.velvivex.teampel.files.FilesScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a file from a chat: the chat's send-file button, the file picked, the chat's file list
 * with the transfer running to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSendTest
{
	/**
	 * Launched afresh for each test by logIn and torn down by stop; the chats and file lists under
	 * test are fake activities read from the top of its MainActivity.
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
		mController.pause().stop().destroy();
	}

	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	/**
	 * Clicks the given row of the session list on the screen now on top and returns whatever
	 * screen that opens; the tests assert that row 0 is a personal chat and row 1 a group chat.
	 */
	private ZFakeActivity openSession(int position)
	{
		ListView sessions = (ListView)top().findViewById(R.id.sessionlistview);
		TeampelHost.clickRow(sessions, position);
		return top();
	}

	/** taps the chat's send-file button and picks the item */
	private void sendFile(ZFakeActivity chat, Uri picked)
	{
		TeampelHost.tap(chat.findViewById(R.id.inputAdditional));
		TeampelHost.tap(chat.findViewById(R.id.sendfile));
		ShadowActivity real = shadowOf(mActivity);
		// The chooser is started for a result on the real MainActivity, not on the chat, so the
		// picked item has to be delivered back through that activity's shadow.
		ShadowActivity.IntentForResult chooser = real.getNextStartedActivityForResult();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		real.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Lets the result be handled; the asserts that follow expect the chat's file list (or the
		// toast) to be in place already.
		TeampelHost.idle();
	}

	/**
	 * Writes size zero bytes to a file in the cache folder and returns its file Uri, so the picked
	 * item has a local path; 3072 bytes is then shown as 3.0 KB, since 3072 / 1024 = 3.0.
	 */
	private Uri pickedFile(String name, int size) throws Exception
	{
		File picked = new File(mActivity.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(picked))
		{
			out.write(new byte[size]);
		}
		return Uri.fromFile(picked);
	}

	@Test
	public void aFileSentInAPersonalChatRunsInTheChatsFileListAndJoinsItsFiles() throws Exception
	{
		ZFakeActivity chat = openSession(0);
		assertTrue(chat instanceof TeampelPersonalChatActivity);
		sendFile(chat, pickedFile("agenda.txt", 3072));

		ZFakeActivity files = top();
		assertTrue(files instanceof PChatFileListActivity);
		// Row 0 of the transmit list is the section header and row 1 is the file itself.
		ListView transmit = list(files, R.id.pchatfilelist_viewtransmit);
		assertEquals(View.VISIBLE, transmit.getVisibility());
		assertEquals("Transferring (1)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals("agenda.txt", text(transmit, 1, R.id.pcfld_transmit_title));
		assertEquals("3.0 KB", text(transmit, 1, R.id.pcfld_transmit_size));

		// Advances the main looper clock so the transfer finishes; the list is fetched again
		// afterwards because list repopulates the row views from the adapter.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		transmit = list(files, R.id.pchatfilelist_viewtransmit);
		assertEquals("Completed (1)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals(mActivity.getString(R.string.filelist_status_upload), text(transmit, 1, R.id.pcfld_complete_status));

		TeampelHost.tap(files.findViewById(R.id.pchatfilelist_btnhistory));
		ListView history = list(files, R.id.pchatfilelist_viewhistory);
		// The sent file is the last of the history's 5 rows, at index 4.
		assertEquals(5, history.getCount());
		assertEquals("agenda.txt", text(history, 4, R.id.pcfld_complete_title));
	}

	@Test
	public void aFileSentInAGroupChatRunsInTheGroupsFileListAndJoinsItsFiles() throws Exception
	{
		ZFakeActivity chat = openSession(1);
		assertTrue(chat instanceof GroupChatActivity);
		sendFile(chat, pickedFile("colours.txt", 1024));

		ZFakeActivity files = top();
		assertTrue(files instanceof GroupFileListActivity);
		ListView transmit = list(files, R.id.groupfilelist_viewtransmit);
		assertEquals(View.VISIBLE, transmit.getVisibility());
		assertEquals("Transferring (1)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals("colours.txt", text(transmit, 1, R.id.pcfld_transmit_title));

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		transmit = list(files, R.id.groupfilelist_viewtransmit);
		assertEquals("Completed (1)", text(transmit, 0, R.id.filelist_section_text));

		TeampelHost.tap(files.findViewById(R.id.groupfilelist_btnhistory));
		ListView history = list(files, R.id.groupfilelist_viewhistory);
		// Here the history has 6 rows and the sent file is the last, at index 5.
		assertEquals(6, history.getCount());
		assertEquals("colours.txt", text(history, 5, R.id.pcfld_complete_title));
	}

	@Test
	public void aPickedItemWithoutALocalPathIsNotSentFromAChat()
	{
		ZFakeActivity chat = openSession(1);
		// A content Uri has no file path, so the chat shows the invalid-selection toast and stays
		// on top instead of opening the group's file list.
		sendFile(chat, Uri.parse("content://com.example.docs/42"));
		assertEquals(mActivity.getString(R.string.filelist_selectfile_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof GroupChatActivity);
	}

	@Test
	public void aSendingCancelledFromItsMenuEndsCancelledAndDoesNotArrive() throws Exception
	{
		sendFile(openSession(0), pickedFile("draft.txt", 512));
		ZFakeActivity files = top();
		ListView transmit = list(files, R.id.pchatfilelist_viewtransmit);
		// Long-pressing row 1, the running transfer, opens its menu, whose first item is Cancel.
		transmit.getOnItemLongClickListener().onItemLongClick(transmit, transmit.getChildAt(1), 1, 1);
		TeampelHost.idle();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.fileinfo_menu_cancel), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		TeampelHost.idle();

		// Even when cancelled, the transfer moves under Completed with the cancelled status once
		// the clock runs on. The history count is then checked to show that the draft does not
		// join it.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		transmit = list(files, R.id.pchatfilelist_viewtransmit);
		assertEquals("Completed (1)", text(transmit, 0, R.id.filelist_section_text));
		assertEquals(mActivity.getString(R.string.pchat_filelist_canceled), text(transmit, 1, R.id.pcfld_complete_status));
		TeampelHost.tap(files.findViewById(R.id.pchatfilelist_btnhistory));
		assertEquals(3, list(files, R.id.pchatfilelist_viewhistory).getCount());
	}
}
