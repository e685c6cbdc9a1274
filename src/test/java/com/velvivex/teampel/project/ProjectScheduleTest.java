/*
 * Tests the schedule screen of a project that alice manages, and the screens it opens for dates,
 * times and earlier projects. Every route starts at the project list from drawer row 1 and goes
 * through the project's information screen to its schedule row. The tests check what the screens
 * show and what lands in CoreData's stored project after OK. Pickers are set directly and left
 * with back, after which the schedule screen must show the picked value. Alerts are read through
 * their msg view and closed through their OK button.
 */
package com.velvivex.teampel.project;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectScheduleTest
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

	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	private void back()
	{
		mActivity.onBackPressed();
		TeampelHost.idle();
	}

	/** the information screen of the project that the signed-in user manages */
	private ProjectInformationActivity openInformation()
	{
		// Row 1 of the project list is the project alice manages; its title-bar button and popup
		// item lead to the information screen.
		ProjectListActivity projects = (ProjectListActivity)TeampelHost.openDrawerItem(mActivity, 1);
		TeampelHost.clickRow(projects.mList, 1);
		TeampelHost.tap(TeampelHost.titleBarButton(top(), -1));
		TeampelHost.clickPopupItem(mActivity.getString(R.string.prj_info));
		return (ProjectInformationActivity)top();
	}

	private ProjectInfoScheduleActivity openSchedule()
	{
		// Row 3 of the information list is the schedule, the row that shows the progress
		// percentage.
		TeampelHost.clickRow((ListView)openInformation().findViewById(R.id.list), 3);
		return (ProjectInfoScheduleActivity)top();
	}

	private static String text(ZFakeActivity screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static String dialogMessage()
	{
		// Reads the msg view of the latest dialog, so that dialog must use a layout that has one.
		return ((TextView)ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.msg)).getText().toString();
	}

	/** taps the OK button of the alert that shows */
	private static void closeAlert()
	{
		TeampelHost.tap(ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.alertbtnok));
	}

	private static JSONObject project(int id)
	{
		return CoreData.find("projects", "id", id);
	}

	/** opens the date screen of the row and picks the date */
	private void pickDate(ZFakeActivity schedule, int row, int year, int month, int day)
	{
		// Tapping the row must open the date screen; leaving it with back is what carries the
		// picked date to the schedule screen.
		TeampelHost.tap(schedule.findViewById(row));
		assertTrue(top() instanceof ProjectInfoScheduleDateActivity);
		((DatePicker)top().findViewById(R.id.prjscedule_date)).updateDate(year, month, day);
		back();
	}

	@Test
	public void aManagerEditsTheScheduleAndSendsIt()
	{
		ProjectInfoScheduleActivity schedule = openSchedule();
		View ok = TeampelHost.titleBarButton(schedule, -1);
		// OK starts disabled; after the edits below it must be enabled.
		assertFalse(ok.isEnabled());

		((SeekBar)schedule.findViewById(R.id.prjschedule_percent_bar)).setProgress(60);
		assertEquals("60%", text(schedule, R.id.prjschedule_progress_value));
		((EditText)schedule.findViewById(R.id.prjschedule_workdays_days)).setText("30");
		((Switch)schedule.findViewById(R.id.prjschedule_marker_switch)).setChecked(false);
		// DatePicker months count from 0, so year 2025, month 11, day 5 shows as 2025-12-05.
		pickDate(schedule, R.id.prjschedule_begindate_row, 2025, 11, 5);
		assertEquals("2025-12-05", text(schedule, R.id.prjschedule_begindate_value));
		TeampelHost.tap(schedule.findViewById(R.id.prjschedule_begintime_row));
		assertTrue(top() instanceof ProjectInfoScheduleTimeActivity);
		TimePicker time = (TimePicker)top().findViewById(R.id.prjscedule_time);
		// Hour 9 and minute 30 show as 09:30, each padded to two digits.
		time.setCurrentHour(9);
		time.setCurrentMinute(30);
		back();
		assertEquals("09:30", text(schedule, R.id.prjschedule_begintime_value));

		assertTrue(ok.isEnabled());
		TeampelHost.tap(ok);
		// After a successful send the schedule screen closes back to the information screen, whose
		// row 3 now ends with the new percentage.
		assertEquals(mActivity.getString(R.string.project_schedule_success), ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof ProjectInformationActivity);
		assertTrue(TeampelHost.rowText((ListView)top().findViewById(R.id.list), 3).endsWith(" | 60%"));
		JSONObject sent = project(1).optJSONObject("schedule");
		assertEquals(60, sent.optInt("progress"));
		assertEquals(30, sent.optInt("workdays"));
		assertFalse(sent.optBoolean("marker"));
		// begin is scaled by 1000000 before formatting, as every NativeFormatTime call in these
		// tests is, and must read back as the picked date and time.
		assertEquals("2025-12-05 09:30", JavaNativeWrapper.NativeFormatTime(sent.optLong("begin") * 1000000, "%Y-%m-%d %H:%M"));
	}

	@Test
	public void anEndBeforeTheBeginIsRefusedAndLeavingUnsentKeepsTheSchedule()
	{
		ProjectInfoScheduleActivity schedule = openSchedule();
		((SeekBar)schedule.findViewById(R.id.prjschedule_percent_bar)).setProgress(90);
		// Month 10 is November, so the end date becomes 2025-11-01, which must fall before the
		// begin date.
		pickDate(schedule, R.id.prjschedule_enddate_row, 2025, 10, 1);
		TeampelHost.tap(TeampelHost.titleBarButton(schedule, -1));
		assertEquals(mActivity.getString(R.string.project_schedule_timeinvalid), dialogMessage());
		// The alert leaves the schedule screen on top and nothing is sent.
		assertEquals(schedule, top());
		closeAlert();

		// Leaving with back and no OK keeps the stored schedule: progress stays 40 instead of the
		// 90 set above, end keeps its stored value, and no scheduleclone key is left on the
		// project.
		back();
		assertTrue(top() instanceof ProjectInformationActivity);
		JSONObject kept = project(1).optJSONObject("schedule");
		assertEquals(40, kept.optInt("progress"));
		assertEquals(1767225600, kept.optLong("end"));
		assertFalse(project(1).has("scheduleclone"));
	}

	@Test
	public void anEarlierProjectIsAddedButNotItselfNorOneThatFollowsIt() throws Exception
	{
		ProjectInfoScheduleActivity schedule = openSchedule();
		TeampelHost.tap(schedule.findViewById(R.id.prjschedule_prev_row));
		ZFakeActivity prev = top();
		assertTrue(prev instanceof ProjectInfoSchedulePrevActivity);
		ListView prevList = (ListView)prev.findViewById(R.id.prjschedule_prev);
		// With no earlier projects, the list's single row shows the empty text.
		assertEquals(mActivity.getString(R.string.project_scheprev_null), TeampelHost.rowText(prevList, 0));

		TeampelHost.tap(TeampelHost.titleBarButton(prev, -1));
		ZFakeActivity add = top();
		assertTrue(add instanceof ProjectInfoScheduleAddPrevActivity);
		TeampelHost.tap(add.findViewById(R.id.prjaddprev_row));
		ProjectListActivity picker = (ProjectListActivity)top();
		// Picker row 1 is this project itself, refused with the self message.
		TeampelHost.clickRow(picker.mList, 1);
		assertEquals(mActivity.getString(R.string.project_scheprev_self), dialogMessage());
		closeAlert();
		// Row 0 is the Clients folder; its row 0 is Mobile app, project 2, refused with the loop
		// message while project 2's stored schedule still links the other way.
		TeampelHost.clickRow(picker.mList, 0);
		ProjectListActivity folder = (ProjectListActivity)top();
		TeampelHost.clickRow(folder.mList, 0);
		assertEquals(mActivity.getString(R.string.project_scheprev_loop), dialogMessage());
		assertEquals(folder, top());
		closeAlert();

		// the link the other way is gone from the server
		project(2).getJSONObject("schedule").put("prev", new JSONArray());
		// With project 2's prev list emptied, the same row is accepted and the picker closes back
		// to the add screen.
		TeampelHost.clickRow(folder.mList, 0);
		assertEquals(add, top());
		assertEquals("Mobile app", text(add, R.id.prjaddprev_value));
		// The prjprev_ss control picks the link type: the row then shows project_scheprev_ss and
		// the stored link has type 1.
		TeampelHost.tap(add.findViewById(R.id.prjprev_ss));
		TeampelHost.tap(TeampelHost.titleBarButton(add, -1));

		assertEquals(prev, top());
		// The result is unused; the call comes before getChildAt(0), which needs the row views in
		// place.
		TeampelHost.rowText(prevList, 0);
		View row = prevList.getChildAt(0);
		assertEquals("Mobile app", ((TextView)row.findViewById(R.id.prjprev_title)).getText().toString());
		assertEquals("25%", ((TextView)row.findViewById(R.id.prjprev_percent)).getText().toString());
		assertEquals(mActivity.getString(R.string.project_scheprev_ss), ((TextView)row.findViewById(R.id.prjprev_type)).getText().toString());
		// The schedule screen's count of earlier projects is now 1.
		assertEquals("1", text(schedule, R.id.prjschedule_prev_value));

		// Back on the schedule screen, whose OK sends the new link to stored project 1.
		back();
		TeampelHost.tap(TeampelHost.titleBarButton(schedule, -1));
		JSONObject link = project(1).getJSONObject("schedule").getJSONArray("prev").getJSONObject(0);
		assertEquals(2, link.getInt("id"));
		assertEquals(1, link.getInt("type"));
	}

	@Test
	public void anEarlierProjectDeletedFromItsMenuLeavesTheList() throws Exception
	{
		// Before the screens open, project 1 gets one earlier project, project 2 with type 0, so
		// the list starts with Mobile app.
		project(1).getJSONObject("schedule").put("prev", new JSONArray("[{\"id\": 2, \"type\": 0}]"));
		TeampelHost.tap(openSchedule().findViewById(R.id.prjschedule_prev_row));
		ListView prevList = (ListView)top().findViewById(R.id.prjschedule_prev);
		assertTrue(TeampelHost.rowText(prevList, 0).startsWith("Mobile app"));
		// Deleting from the long-press menu empties the list, so its row shows the empty text
		// again.
		TeampelHost.clickMenuItem(TeampelHost.longPressRow(prevList, 0), R.string.prjprevitem_menu_delete);
		assertEquals(mActivity.getString(R.string.project_scheprev_null), TeampelHost.rowText(prevList, 0));
	}
}
