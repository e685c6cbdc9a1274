package com.velvivex.teampel.me;

import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeTest
{
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private ZFakeActivity mMe;

	@Before
	public void openMe()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		mMe = TeampelHost.openDrawerItem(mActivity, 0);
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	private ListView list(ZFakeActivity screen)
	{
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
		assertEquals("Ship itsoon", CoreData.find("users", "userid", 1).optString("signature"));
		assertEquals("Signature | Ship itsoon", TeampelHost.rowText(list(detail), 1));
		detail.finish();
		TeampelHost.idle();
		assertEquals("Alice Chen | Ship itsoon", TeampelHost.rowText(list(mMe), 0));
	}

	@Test
	public void editingThePhoneAndMobileSavesEachInItsOwnField()
	{
		TeampelHost.clickRow(list(mMe), 4);
		ZFakeActivity editor = mActivity.getTopFakeActivity();
		assertTrue(editor instanceof EditUserInformationActivity);
		assertEquals("555-0101", ((EditText)editor.findViewById(R.id.edit)).getText().toString());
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
		assertEquals("555-0199", CoreData.find("users", "userid", 1).optString("phone"));
	}
}
