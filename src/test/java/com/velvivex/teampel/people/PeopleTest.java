/*
 * Tests the people screen reached from drawer row 2 after alice logs in. It covers browsing from
 * the team list into a team's members, a member's card and its detail list, and the search screen.
 * Each test starts from the screen opened in openPeople, clicks rows with TeampelHost.clickRow,
 * and then reads the new top fake activity with TeampelHost.rowText.
 */
package com.velvivex.teampel.people;

import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.me.MeActivity;
import com.velvivex.teampel.vcard.VCardMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest
{
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	/**
	 * The people screen opened before each test; tests go deeper from it and read each new screen
	 * from the activity's top.
	 */
	private ZFakeActivity mPeople;

	@Before
	public void openPeople()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		mPeople = TeampelHost.openDrawerItem(mActivity, 2);
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	/**
	 * The team list and a team's member list both use this id, so one helper reads either screen.
	 */
	private static ListView list(ZFakeActivity screen)
	{
		return (ListView)screen.findViewById(R.id.people_list);
	}

	@Test
	public void peopleBrowsesTheTeamsToTheirMembers()
	{
		assertTrue(mPeople instanceof PeopleActivity);
		assertEquals("Example Works", mPeople.getTitle());
		// Two teams at the root, each row showing its name followed by a bracketed pair of
		// numbers.
		assertEquals(2, list(mPeople).getAdapter().getCount());
		assertEquals("Design (2/2)", TeampelHost.rowText(list(mPeople), 0));
		assertEquals("Engineering (0/1)", TeampelHost.rowText(list(mPeople), 1));

		TeampelHost.clickRow(list(mPeople), 0);
		ZFakeActivity design = mActivity.getTopFakeActivity();
		assertEquals("Design", design.getTitle());
		assertEquals("Alice Chen | Making things plain", TeampelHost.rowText(list(design), 0));
		assertEquals("Bob Li", TeampelHost.rowText(list(design), 1));
	}

	@Test
	public void aMembersCardShowsTheirFieldsAndOnesOwnRowOpensMe()
	{
		TeampelHost.clickRow(list(mPeople), 0);
		ZFakeActivity design = mActivity.getTopFakeActivity();
		// Row 1 of Design is Bob Li, so his card opens.
		TeampelHost.clickRow(list(design), 1);
		ZFakeActivity card = mActivity.getTopFakeActivity();
		assertTrue(card instanceof VCardMainActivity);
		assertEquals("Bob Li", card.getTitle());
		ListView fields = (ListView)card.findViewById(R.id.list);
		assertEquals("Email | bob@example.com", TeampelHost.rowText(fields, 1));
		assertEquals("Position | Designer", TeampelHost.rowText(fields, 3));
		assertEquals("Mobile | 555-0112", TeampelHost.rowText(fields, 5));
		assertEquals("Search chat history", TeampelHost.rowText(fields, 7));
		assertTrue(TeampelHost.texts(card.getContainerView()).contains("Send message"));
		// Row 0 of the card opens a further list with his name and account.
		TeampelHost.clickRow(fields, 0);
		ZFakeActivity detail = mActivity.getTopFakeActivity();
		ListView more = (ListView)detail.findViewById(R.id.list);
		assertEquals("Name | Bob Li", TeampelHost.rowText(more, 2));
		assertEquals("Account | bob", TeampelHost.rowText(more, 3));
		detail.finish();
		TeampelHost.idle();

		// With the detail and the card closed, the Design list is on top again; its row 0 is alice
		// herself, which opens MeActivity instead of a card.
		card.finish();
		TeampelHost.idle();
		TeampelHost.clickRow(list(design), 0);
		assertTrue(mActivity.getTopFakeActivity() instanceof MeActivity);
	}

	@Test
	public void searchFindsUsersByNameOrAccount()
	{
		TeampelHost.clickText(mPeople, "Search");
		ZFakeActivity search = mActivity.getTopFakeActivity();
		assertTrue(search instanceof SearchActivity);
		ListView results = (ListView)search.getView();
		// The search screen starts with no results until text is typed.
		assertEquals(0, results.getAdapter().getCount());

		EditText text = (EditText)search.getContainerView().findViewById(R.id.search);
		// "li" appears in both Alice and Bob Li, giving two rows; "carol" then narrows the results
		// to one.
		text.setText("li");
		TeampelHost.idle();
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Alice Chen | Making things plain", TeampelHost.rowText(results, 0));
		assertEquals("Bob Li", TeampelHost.rowText(results, 1));

		text.setText("carol");
		TeampelHost.idle();
		assertEquals(1, results.getAdapter().getCount());
		// Carol's result opens a screen titled with her name, not the Me screen that alice's own
		// row opens.
		TeampelHost.clickRow(results, 0);
		assertEquals("Carol Wu", mActivity.getTopFakeActivity().getTitle());
		assertFalse(mActivity.getTopFakeActivity() instanceof MeActivity);
	}
}
