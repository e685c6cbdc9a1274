/*
 * Tests the organization user picker on its own. The picker is started on top of the logged-in
 * MainActivity with user 2 already chosen, and its listener copies the final choice into mChosen.
 * The single test toggles people by browsing a team and by searching, and follows the confirm
 * button's count. It then checks what the listener receives and that the picker has closed.
 */
package com.velvivex.teampel.people;

import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.user.TeampelUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectOrganizationUsersTest
{
	private ActivityController<MainActivity> mController;
	/**
	 * Stays null until the listener runs, which the test checks does not happen before confirm.
	 */
	private ArrayList<TeampelUser> mChosen = null;

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	@Test
	public void usersAreToggledByBrowsingAndSearchingAndHandedBackOnConfirm()
	{
		mController = TeampelHost.launch();
		MainActivity activity = mController.get();
		TeampelHost.logIn(activity, "alice", "alice-pw");
		// The picker starts with user 2, Bob Li, already chosen.
		ArrayList<TeampelUser> input = new ArrayList<TeampelUser>();
		input.add(new TeampelUser(2));
		activity.startFakeActivity(new SelectOrgnizationUsersActivity(input, false,
				new SelectOrgnizationUsersActivity.OrganizationUserSelectListener() {
					@Override
					public void OnOrganizationUserSelected(ArrayList<TeampelUser> users)
					{
						mChosen = new ArrayList<TeampelUser>(users);
					}
				}));
		TeampelHost.idle();
		ZFakeActivity select = activity.getTopFakeActivity();
		ListView tree = (ListView)select.findViewById(R.id.listview_origin);
		assertEquals("Select people", select.getTitle());
		assertEquals("Design (2/2)", TeampelHost.rowText(tree, 0));

		TeampelHost.clickRow(tree, 0);
		assertEquals("Design", select.getTitle());
		// Row 1 is Bob, chosen from the input, so this click unchooses him and the button drops to
		// plain OK; row 0, Alice, then brings it to OK(1).
		TeampelHost.clickRow(tree, 1);
		TeampelHost.viewWithText(select, "OK");
		TeampelHost.clickRow(tree, 0);
		TeampelHost.viewWithText(select, "OK(1)");

		// Back inside the picker returns from the team to the root level instead of closing the
		// picker.
		select.onBackPressed();
		TeampelHost.idle();
		assertEquals("Select people", select.getTitle());

		((EditText)select.findViewById(R.id.searchtext)).setText("wu");
		TeampelHost.idle();
		ListView found = (ListView)select.findViewById(R.id.listview_searchresult);
		assertEquals(1, found.getAdapter().getCount());
		TeampelHost.clickRow(found, 0);
		assertNull(mChosen);

		TeampelHost.clickText(select, "OK(2)");
		// Confirm hands back Alice first and Carol second, and the picker is no longer on top.
		assertEquals(2, mChosen.size());
		assertEquals("Alice Chen", mChosen.get(0).getShowName());
		assertEquals("Carol Wu", mChosen.get(1).getShowName());
		assertTrue(activity.getTopFakeActivity() != select);
	}
}
