/*
 * Tests the Me screen and the screens reached from it under Robolectric. openMe logs in, opens
 * drawer item 0 and keeps it as mMe. The tests click rows of its list to reach a detail screen,
 * the text editors and the head-icon menu. Saves are checked both on screen and in CoreData's user
 * record with userid 1. The head-icon tests answer the pick, capture and crop intents the activity
 * starts through answer. answer takes the next intent started for a result and feeds a result for
 * it back to MainActivity.
 */
package com.velvivex.teampel.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.DeviceMediaStore;
import com.velvivex.teampel.host.TeampelHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeTest
{
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	/**
	 * The Me screen opened from the drawer; it stays below the screens the tests push and shows
	 * their saves once they finish.
	 */
	private ZFakeActivity mMe;

	@Before
	public void openMe()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		// Drawer item 0 is the Me screen.
		mMe = TeampelHost.openDrawerItem(mActivity, 0);
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	private ListView list(ZFakeActivity screen)
	{
		// Each screen in this flow keeps its rows in a ListView with id list, so one helper serves
		// mMe, the detail screen and the rest.
		return (ListView)screen.findViewById(R.id.list);
	}

	@Test
	public void meShowsTheSignedInUsersCard()
	{
		assertTrue(mMe instanceof MeActivity);
		assertEquals("Alice Chen | Making things plain", TeampelHost.rowText(list(mMe), 0));
		assertEquals("Email | alice@example.com", TeampelHost.rowText(list(mMe), 1));
		assertEquals("Department | Design", TeampelHost.rowText(list(mMe), 2));
		assertEquals("Position | Team lead", TeampelHost.rowText(list(mMe), 3));
		assertEquals("Phone | 555-0101", TeampelHost.rowText(list(mMe), 4));
		assertEquals("Mobile | 555-0111", TeampelHost.rowText(list(mMe), 5));
		// no chat history search and no message button on one's own card
		assertEquals(7, list(mMe).getAdapter().getCount());
		assertFalse(TeampelHost.texts(mMe.getContainerView()).contains("message"));
	}

	@Test
	public void editingTheSignatureSavesItAndTheCardShowsIt()
	{
		// Row 0 of the card opens the detail screen, whose row 1 shows the signature.
		TeampelHost.clickRow(list(mMe), 0);
		ZFakeActivity detail = mActivity.getTopFakeActivity();
		assertEquals("Signature | Making things plain", TeampelHost.rowText(list(detail), 1));

		TeampelHost.clickRow(list(detail), 1);
		ZFakeActivity editor = mActivity.getTopFakeActivity();
		assertTrue(editor instanceof EditSignature);
		((EditText)editor.findViewById(R.id.edit)).setText("  Ship it\nsoon ");
		TeampelHost.clickText(editor, "Save");

		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(detail, mActivity.getTopFakeActivity());
		// The saved value loses its leading and trailing spaces, and the line break is removed,
		// not turned into a space: "  Ship it\nsoon " is stored as "Ship itsoon".
		assertEquals("Ship itsoon", CoreData.find("users", "userid", 1).optString("signature"));
		assertEquals("Signature | Ship itsoon", TeampelHost.rowText(list(detail), 1));
		// Finishing the detail screen uncovers mMe, whose row 0 shows the new signature once the
		// looper has run.
		detail.finish();
		TeampelHost.idle();
		assertEquals("Alice Chen | Ship itsoon", TeampelHost.rowText(list(mMe), 0));
	}

	@Test
	public void editingThePhoneAndMobileSavesEachInItsOwnField()
	{
		// Row 4 is the phone row; it opens the editor prefilled with the stored value.
		TeampelHost.clickRow(list(mMe), 4);
		ZFakeActivity editor = mActivity.getTopFakeActivity();
		assertTrue(editor instanceof EditUserInformationActivity);
		assertEquals("555-0101", ((EditText)editor.findViewById(R.id.edit)).getText().toString());
		// Save is disabled while the text is still the loaded value and becomes enabled once it
		// changes.
		assertFalse(TeampelHost.viewWithText(editor, "Save").isEnabled());
		((EditText)editor.findViewById(R.id.edit)).setText("555-0199");
		assertTrue(TeampelHost.viewWithText(editor, "Save").isEnabled());
		TeampelHost.clickText(editor, "Save");
		assertEquals(mMe, mActivity.getTopFakeActivity());
		assertEquals("Phone | 555-0199", TeampelHost.rowText(list(mMe), 4));

		TeampelHost.clickRow(list(mMe), 5);
		editor = mActivity.getTopFakeActivity();
		((EditText)editor.findViewById(R.id.edit)).setText("555-0188");
		TeampelHost.clickText(editor, "Save");
		assertEquals("Mobile | 555-0188", TeampelHost.rowText(list(mMe), 5));
		// The phone field still holds the first save, so saving the mobile number wrote only its
		// own field.
		assertEquals("555-0199", CoreData.find("users", "userid", 1).optString("phone"));
	}

	/** the detail screen's head icon menu, as a tap on its first row shows it */
	private AlertDialog headIconMenu()
	{
		TeampelHost.clickRow(list(mMe), 0);
		// Row 0 of the detail screen is the head icon; tapping it shows the menu as an
		// AlertDialog.
		TeampelHost.clickRow(list(mActivity.getTopFakeActivity()), 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** the picker answers the intent that the app started last */
	private Intent answer(int resultCode, Intent data)
	{
		// getNextStartedActivityForResult removes the intent from the shadow's queue, so
		// successive calls walk through the chain: first the pick, then the crop.
		Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// The result is delivered for the started intent, so MainActivity gets it under that
		// intent's request code.
		shadowOf(mActivity).receiveResult(started, resultCode, data);
		// Runs whatever the result handler posted, such as starting the next intent or saving,
		// before the test goes on.
		TeampelHost.idle();
		return started;
	}

	@Test
	public void aPictureFromTheGalleryCroppedBecomesTheHeadIcon() throws Exception
	{
		TeampelHost.clickMenuItem(headIconMenu(), R.string.me_task_headicon_from_library);
		File picked = new File(mActivity.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Intent pick = answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Choosing the gallery item started an ACTION_PICK intent, which this answer completed
		// with the picked file's URI.
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The crop answers with a 176 by 176 bitmap in the "data" extra.
		Bitmap cropped = Bitmap.createBitmap(176, 176, Bitmap.Config.ARGB_8888);
		Intent crop = answer(Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent's data points at the picked file itself.
		assertEquals(picked.getAbsolutePath(), crop.getData().getPath());

		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		// The user record's icon field holds a file path; a non-empty file there means the icon
		// was written.
		File icon = new File(CoreData.find("users", "userid", 1).optString("icon"));
		assertTrue(icon.length() > 0);
	}


	@Test
	public void aCropAnsweredWithOnlyTheOutputFileBecomesTheHeadIcon() throws Exception
	{
		TeampelHost.clickMenuItem(headIconMenu(), R.string.me_task_headicon_from_library);
		File picked = new File(mActivity.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// peek leaves the crop intent queued, so the answer below can still take it; its
		// EXTRA_OUTPUT URI is where the test writes the cropped PNG.
		Intent crop = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		out = new FileOutputStream(output.getPath());
		Bitmap.createBitmap(176, 176, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// With a null data intent, the only cropped image is the one in the output file.
		answer(Activity.RESULT_OK, null);

		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		File icon = new File(CoreData.find("users", "userid", 1).optString("icon"));
		assertTrue(icon.length() > 0);
	}

	@Test
	public void aCancelledPhotoOrCropSetsNoHeadIcon()
	{
		DeviceMediaStore.serve();
		TeampelHost.clickMenuItem(headIconMenu(), R.string.me_task_headicon_from_camera);
		// The camera item starts ACTION_IMAGE_CAPTURE, and here it is cancelled.
		Intent capture = answer(Activity.RESULT_CANCELED, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Drains every intent still queued and checks that none of them is a crop, so a cancelled
		// capture started no crop.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(mActivity).getNextStartedActivityForResult()) != null;)
			assertFalse("com.android.camera.action.CROP".equals(started.intent.getAction()));

		// The detail screen is still on top, so its row 0 opens the menu again.
		TeampelHost.clickRow(list(mActivity.getTopFakeActivity()), 0);
		TeampelHost.clickMenuItem(ShadowAlertDialog.getLatestAlertDialog(), R.string.me_task_headicon_from_camera);
		// This time the capture succeeds and the crop is cancelled; the icon field stays unset,
		// which optString reads as "".
		answer(Activity.RESULT_OK, null);
		Intent crop = answer(Activity.RESULT_CANCELED, null);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("", CoreData.find("users", "userid", 1).optString("icon"));
	}

	@Test
	public void aHeadIconMenuLeftOpenWhenTheActivityIsDestroyedDoesNotStopTheTeardown()
	{
		// The menu is still showing when the controller runs the lifecycle down to destroy; the
		// test only needs the activity to reach the destroyed state.
		assertTrue(headIconMenu().isShowing());
		mController.pause().stop().destroy();

		assertTrue(mActivity.isDestroyed());
		// A new activity is launched because stop runs after every test and needs a controller
		// that has not been destroyed yet.
		mController = TeampelHost.launch();
		mActivity = mController.get();
	}
}
