/*
 * Robolectric tests drive the task screens through the main activity's stack of fake screens,
 * against a stub core whose JSON data the tests both read and change. Before each test the host is
 * launched and a user signed in, and after each test the activity is torn down and the reminder
 * instance freed. Helpers find views by id or text, tap list rows, title bar buttons and popup
 * items, and answer dialogs, then idle the host so queued work has run before anything is
 * asserted. Assertions check both what the screens show and what the stub data holds once a save
 * has gone through.
 */
package com.velvivex.teampel.task;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.ProcessActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchBar;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.corestub.ShadowTeampelTaskBridge;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.login.LoginFakeActivity;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test begins at the main screen with the same user signed in and the stub data as loaded,
 * so task and folder ids such as 1, 2 and 3 refer to that data.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest
{
	/**
	 * The controller of the main activity that hosts every screen; tests that close or recreate
	 * the app replace it, and stop() tears down whichever one is current.
	 */
	private ActivityController<MainActivity> mController;
	/**
	 * All lookups go through this activity via top(), so it must be read again after the
	 * controller is recreated or relaunched, or they would use the old instance.
	 */
	private MainActivity mActivity;

	/**
	 * Signs in the same user before each test; that user's id appears as 10001 in the stored data,
	 * as the creator of a new task and the key of the rights entry.
	 */
	@Before
	public void logIn()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	/**
	 * Runs after each test, and can run twice on different controllers when a test calls it itself
	 * to end the process.
	 */
	@After
	public void stop()
	{
		// Takes the activity down through its lifecycle, so the next test's launch starts from
		// nothing.
		mController.pause().stop().destroy();
		// the reminder is the app's one for its process; the next test starts a new core
		TaskReminder.FreeInstance();
	}

	/** The project of the data file, as the project screen hands it to the task screens. */
	private static ProjectData project()
	{
		// Project id 1 is the project the filters screen is built for in every test.
		return ProjectListData.getProjectFromID(1);
	}

	/**
	 * The screen on top of the main activity's fake-screen stack; tests compare it by identity to
	 * see whether a tap pushed or popped a screen.
	 */
	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	private ZFakeActivity openFilters()
	{
		// Pushes a filters screen straight onto the stack, without the project screens, and idles
		// so it is laid out before the caller reads it.
		mActivity.startFakeActivity(new TaskFiltersActivity(project()));
		TeampelHost.idle();
		return top();
	}

	/**
	 * Collects, in row order, the text of the view with the given id in each row; rows lacking it
	 * or where it is not a TextView are skipped, so the result can be shorter than the row count.
	 */
	private static ArrayList<String> texts(ListView list, int id)
	{
		// Robolectric does not lay out list rows by itself; populating them creates the child
		// views read below, and calling it again refreshes them after the adapter changed.
		shadowOf(list).populateItems();
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView)
				texts.add(((TextView)v).getText().toString());
		}
		return texts;
	}

	/** Taps the row whose view of the id shows the text. */
	private void tapRow(ListView list, int id, String text)
	{
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView && ((TextView)v).getText().toString().equals(text))
			{
				// Clears the static first-click time the one-click listener keeps, so every tap
				// the test makes starts from the same state.
				OnOneClickListener.mFirstClickDateTime = null;
				// Child index i is counted from the first visible row, so the adapter position is
				// the first visible position plus i; for an unscrolled list that is just i.
				shadowOf(list).performItemClick(list.getFirstVisiblePosition() + i);
				TeampelHost.idle();
				return;
			}
		}
		// A missing row fails with the texts that were found, e.g. "no row Blue in [All tasks, My
		// tasks]".
		throw new AssertionError("no row " + text + " in " + texts(list, id));
	}

	/**
	 * Depth-first in pre-order: a view is tested before its children, and the first one of the
	 * type matches, but when text is non-null only a TextView whose text equals it exactly; null
	 * if none.
	 */
	private static View find(View view, String text, Class<?> type)
	{
		if (type.isInstance(view) && (text == null || (view instanceof TextView && ((TextView)view).getText().toString().equals(text))))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				View found = find(((ViewGroup)view).getChildAt(i), text, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Clears the one-click time, clicks, then idles so posted work such as a pushed screen or a
	 * shown dialog has happened before the next assertion.
	 */
	private static void tap(View v)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		v.performClick();
		TeampelHost.idle();
	}

	/**
	 * Reads the title bar's title, which list screens show with their count, e.g. "My tasks ( 1
	 * )".
	 */
	private static String title(ZFakeActivity screen)
	{
		return ((TextView)screen.getTitleBar().getTitleBarView().findViewById(R.id.title)).getText().toString();
	}

	/** Taps a button of the title bar by its text. */
	private static void tapTitleButton(ZFakeActivity screen, String text)
	{
		// Title bar buttons are TextViews and are matched by their label; a missing label passes
		// null to tap, and the test fails there.
		tap(find(screen.getTitleBar().getTitleBarView(), text, TextView.class));
	}

	/** Opens the title bar's drop menu and taps the item. */
	private static void dropMenu(ZFakeActivity screen, String item)
	{
		View bar = screen.getTitleBar().getTitleBarView();
		ImageButton menu = null;
		// Keeps the last ImageButton in pre-order whose drawable was made from the drop-menu icon;
		// if none matches, tap gets null and the test fails.
		for (View v : all(bar))
			if (v instanceof ImageButton && shadowOf(((ImageButton)v).getDrawable()).getCreatedFromResId() == R.drawable.dropmenu_icon)
				menu = (ImageButton)v;
		tap(menu);
		// The menu opens as a popup window, which the application's shadow records; the latest one
		// is the menu just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View text = find(popup.getContentView(), item, TextView.class);
		// The item's row, not its label, handles the click, so the label's parent is tapped.
		tap((View)text.getParent());
	}

	/**
	 * Flattens the tree in pre-order: the view itself first, then each child's subtree in child
	 * order.
	 */
	private static ArrayList<View> all(View view)
	{
		ArrayList<View> views = new ArrayList<View>();
		views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				views.addAll(all(((ViewGroup)view).getChildAt(i)));
		return views;
	}

	/**
	 * Presses the positive button and idles; a dialog that is not an AlertDialog fails the cast.
	 */
	private static void ok(Dialog dialog)
	{
		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TeampelHost.idle();
	}

	/**
	 * Reads the task straight from the stub core's data by scanning "tasks" for a matching
	 * "taskid"; null means there is no such task, which the delete tests rely on.
	 */
	private static JSONObject task(int taskID)
	{
		JSONArray tasks = CoreData.data().optJSONArray("tasks");
		for (int i = 0; i < tasks.length(); i++)
			if (tasks.optJSONObject(i).optInt("taskid") == taskID)
				return tasks.optJSONObject(i);
		return null;
	}

	/**
	 * The usual path to a task: the filter row pushes a task list, and a row of that list pushes
	 * the task's properties screen.
	 */
	private TaskPropertyActivity openTask(String filter, String name)
	{
		ZFakeActivity filters = openFilters();
		tapRow((ListView)filters.findViewById(R.id.task_filter_list), R.id.filter_name, filter);
		tapRow((ListView)top().findViewById(R.id.task_list), R.id.task_name, name);
		return (TaskPropertyActivity)top();
	}

	/** The value a property row shows, by the row's label. */
	private static String property(ZFakeActivity screen, String label)
	{
		// Scans the property rows for the label; rows without a name view, such as the subject
		// row, are skipped, and a label that is not found fails the test.
		ListView list = (ListView)screen.findViewById(R.id.task_propertys);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView name = (TextView)list.getChildAt(i).findViewById(R.id.task_prop_name);
			if (name != null && name.getText().toString().equals(label))
				return ((TextView)list.getChildAt(i).findViewById(R.id.task_prop_value)).getText().toString();
		}
		throw new AssertionError("no property " + label);
	}

	@Test
	public void filtersShowTheFiltersAndTheTagsThatHoldTasksWithTheirCounts()
	{
		ListView list = (ListView)openFilters().findViewById(R.id.task_filter_list);
		assertEquals(Arrays.asList("All tasks", "My tasks", "All tasks by folder", "Favorites", "Blue"), texts(list, R.id.filter_name));
		// One count per row in the same order as the names above, each in the form "( n )".
		assertEquals(Arrays.asList("( 2 )", "( 1 )", "( 2 )", "( 1 )", "( 1 )"), texts(list, R.id.filter_counter));

		// a tag lists the tasks that carry it
		tapRow(list, R.id.filter_name, "Blue");
		// The tag's task list titles itself with the tag name and its count.
		assertEquals("Blue ( 1 )", title(top()));
		assertEquals(Arrays.asList("Check the links"), texts((ListView)top().findViewById(R.id.task_list), R.id.task_name));
	}

	@Test
	public void aFilterListsItsTasksAndATaskOpensItsProperties()
	{
		ZFakeActivity filters = openFilters();
		tapRow((ListView)filters.findViewById(R.id.task_filter_list), R.id.filter_name, "My tasks");
		ZFakeActivity list = top();
		assertTrue(list instanceof TaskListViewActivity);
		assertEquals("My tasks ( 1 )", title(list));
		// the signed-in user's own tasks are starred
		assertEquals(Arrays.asList("*Draft the home page"), texts((ListView)list.findViewById(R.id.task_list), R.id.task_name));

		tapRow((ListView)list.findViewById(R.id.task_list), R.id.task_name, "*Draft the home page");
		ZFakeActivity property = top();
		assertTrue(property instanceof TaskPropertyActivity);
		// The properties title is the plain name, without the star the list puts before the user's
		// own tasks.
		assertEquals("Draft the home page", title(property));
		assertEquals("40", property(property, "Progress (%)"));
		assertEquals("Alice Chen", property(property, "Assignee"));
	}

	@Test
	public void theFolderFilterShowsTheFoldersAndTheirTasks()
	{
		ZFakeActivity filters = openFilters();
		tapRow((ListView)filters.findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks by folder");
		ZFakeActivity root = top();
		assertTrue(root instanceof TaskFolderViewActivity);
		ListView list = (ListView)root.findViewById(R.id.folderlist);
		// The root folder view shows folders and loose tasks in one list, each folder with its
		// task count in parentheses.
		assertEquals(Arrays.asList("Design (1)"), texts(list, R.id.folder_name));
		assertEquals(Arrays.asList("Check the links"), texts(list, R.id.task_name));

		tapRow(list, R.id.folder_name, "Design (1)");
		ZFakeActivity design = top();
		// Opening a folder pushes a new folder view instead of refilling the root one.
		assertTrue(design != root);
		assertEquals(Arrays.asList("*Draft the home page"), texts((ListView)design.findViewById(R.id.folderlist), R.id.task_name));
	}

	@Test
	public void aNewFolderIsCreatedButNotWithoutAName()
	{
		ZFakeActivity filters = openFilters();
		dropMenu(filters, "New folder");
		// OK with the name field left empty is refused with an alert and no folder is made.
		AlertDialog name = (AlertDialog)ShadowDialog.getLatestDialog();
		ok(name);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("The folder name cannot be empty.", alertText(alert));
		// The app's alert has its own OK view, tapped directly instead of through an AlertDialog
		// button.
		tap(alert.findViewById(R.id.alertbtnok));

		dropMenu(filters, "New folder");
		name = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)name.findViewById(R.id.task_folder_name_input)).setText("Copy");
		ok(name);
		tapRow((ListView)filters.findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks by folder");
		// The new folder holds no tasks yet, so it is listed as "Copy (0)".
		assertTrue(texts((ListView)top().findViewById(R.id.folderlist), R.id.folder_name).contains("Copy (0)"));
	}

	@Test
	public void aNewTaskIsCreatedAndListed()
	{
		ZFakeActivity filters = openFilters();
		tapRow((ListView)filters.findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks");
		ZFakeActivity list = top();
		dropMenu(list, "New task");
		ZFakeActivity property = top();
		assertEquals("New task", title(property));

		ListView rows = (ListView)property.findViewById(R.id.task_propertys);
		// The subject row is the one that holds the text view; it is clicked by child index, which
		// equals its position while the list is not scrolled.
		shadowOf(rows).populateItems();
		// the subject row opens the subject editor
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).findViewById(R.id.task_prop_text_view) != null)
			{
				OnOneClickListener.mFirstClickDateTime = null;
				shadowOf(rows).performItemClick(i);
				TeampelHost.idle();
				break;
			}
		ZFakeActivity subject = top();
		((EditText)subject.findViewById(R.id.task_activity_singleline_text_edit)).setText("Write the press note");
		tapTitleButton(subject, "Save");
		// Saving the subject pops its editor and returns to the same properties screen object.
		assertTrue(top() == property);
		tapTitleButton(property, "Save");

		assertTrue(top() == list);
		// The data held two tasks, so the new one brings the count to 3, is stored with taskid 3,
		// and has the signed-in user as its creator.
		assertEquals("All tasks ( 3 )", title(list));
		assertTrue(texts((ListView)list.findViewById(R.id.task_list), R.id.task_name).contains("Write the press note"));
		assertEquals("Write the press note", task(3).optString("name"));
		assertEquals(10001, task(3).optInt("creator"));
	}

	@Test
	public void aTaskCreatedWithALogIsEditedAndSaved()
	{
		tapRow((ListView)openFilters().findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks");
		dropMenu(top(), "New task");
		ZFakeActivity property = top();
		// A new task's subject is empty, so its row is found by the empty text.
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_text_view, "");
		((EditText)top().findViewById(R.id.task_activity_singleline_text_edit)).setText("Write the press note");
		tapTitleButton(top(), "Save");
		// Setting a progress makes the save ask for a log entry, which is filled in and confirmed
		// below.
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Progress (%)");
		AlertDialog percent = (AlertDialog)ShadowDialog.getLatestDialog();
		((SeekBar)percent.findViewById(R.id.task_cur_percent)).setProgress(20);
		ok(percent);
		tapTitleButton(property, "Save");
		AlertDialog log = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)log.findViewById(R.id.task_log_input)).setText("Started");
		ok(log);

		// After the save the task list is on top again, so the new task is opened from it.
		property = openTaskFromList("Write the press note");
		tapTitleButton(property, "Edit");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_text_view, "Write the press note");
		((EditText)top().findViewById(R.id.task_activity_singleline_text_edit)).setText("Write the press release");
		tapTitleButton(top(), "Save");
		tapTitleButton(property, "Save");
		// Saving the edited task shows a dialog that OK confirms before the list comes back.
		ok(ShadowDialog.getLatestDialog());
		assertTrue(top() instanceof TaskListViewActivity);
		assertEquals("Write the press release", task(3).optString("name"));
		assertTrue(texts((ListView)top().findViewById(R.id.task_list), R.id.task_name).contains("Write the press release"));
	}

	@Test
	public void changingTheProgressShowsTheNewValueAndLogsIt()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapTitleButton(property, "Edit");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Progress (%)");
		AlertDialog percent = (AlertDialog)ShadowDialog.getLatestDialog();
		((SeekBar)percent.findViewById(R.id.task_cur_percent)).setProgress(80);
		ok(percent);
		// The row shows the new value before anything is saved.
		assertEquals("80", property(property, "Progress (%)"));

		tapTitleButton(property, "Save");
		AlertDialog log = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)log.findViewById(R.id.task_log_input)).setText("Copy written");
		ok(log);
		assertTrue(top() instanceof TaskListViewActivity);
		// Only after the log dialog's OK does the stored task hold the new percent.
		assertEquals(80, task(1).optInt("percent"));

		tapRow((ListView)top().findViewById(R.id.task_list), R.id.task_name, "*Draft the home page");
		assertEquals("80", property(top(), "Progress (%)"));
		tapRow((ListView)top().findViewById(R.id.task_propertys), R.id.task_prop_name, "History");
		ArrayList<String> logs = texts((ListView)top().findViewById(R.id.task_log_list), R.id.task_log_content);
		// newest first, then the older log and the creation row
		assertEquals(3, logs.size());
		// The newest entry holds both the log text and the new percent; the entry itself serves as
		// the assertion message.
		assertTrue(logs.get(0), logs.get(0).contains("Copy written") && logs.get(0).contains("80"));
	}

	@Test
	public void changingTheSubjectPriorityAndEndDateShowsTheNewValues()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapTitleButton(property, "Edit");
		ListView rows = (ListView)property.findViewById(R.id.task_propertys);
		tapRow(rows, R.id.task_prop_text_view, "Draft the home page");
		ZFakeActivity subject = top();
		((EditText)subject.findViewById(R.id.task_activity_singleline_text_edit)).setText("Draft the start page");
		tapTitleButton(subject, "Save");
		assertTrue(texts(rows, R.id.task_prop_text_view).contains("Draft the start page"));

		tapRow(rows, R.id.task_prop_name, "Priority");
		AlertDialog priority = (AlertDialog)ShadowDialog.getLatestDialog();
		// Item 0 of the priority choices is stored as priority 0 and shown as Low.
		shadowOf(priority).clickOnItem(0);
		ok(priority);
		assertEquals("Low", property(property, "Priority"));

		shadowOf(rows).populateItems();
		// The second date row is the end date; the first is the start.
		tap(dateView(rows, 1));
		DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
		// Calendar months count from zero, so month index 11 is the last month of the year.
		date.updateDate(2025, 11, 31);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TeampelHost.idle();
		// The expected end starts from the stored end, converted from seconds to milliseconds, and
		// has only its year, month and day replaced, so the time of day carried over is the same
		// on both sides.
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(task(1).optLong("end") * 1000);
		end.set(2025, 11, 31);
		// The end row shows the date in the default date format.
		assertEquals(DateFormat.getDateInstance().format(end.getTime()), texts(rows, R.id.task_prop_date).get(1));

		tapTitleButton(property, "Save");
		ok(ShadowDialog.getLatestDialog());
		assertTrue(top() instanceof TaskListViewActivity);
		assertEquals("Draft the start page", task(1).optString("name"));
		assertEquals(0, task(1).optInt("priority"));
		// The stored end is in seconds, so the expected milliseconds are divided by 1000 before
		// comparing.
		assertEquals(end.getTimeInMillis() / 1000, task(1).optLong("end"));
		assertTrue(texts((ListView)top().findViewById(R.id.task_list), R.id.task_name).contains("*Draft the start page"));
	}

	/**
	 * Counts only the rows that have a date view and returns the index-th of them, 0 for the first
	 * such row and 1 for the second; null if there are fewer.
	 */
	private static View dateView(ListView rows, int index)
	{
		int found = 0;
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			View date = rows.getChildAt(i).findViewById(R.id.task_prop_date);
			if (date != null && found++ == index)
				return date;
		}
		return null;
	}

	@Test
	public void aDeletedTaskLeavesTheList()
	{
		TaskPropertyActivity property = openTask("All tasks", "Check the links");
		ListView rows = (ListView)property.findViewById(R.id.task_propertys);
		shadowOf(rows).populateItems();
		View delete = null;
		// The loop stops at the first row that carries a delete view.
		for (int i = 0; i < rows.getChildCount() && delete == null; i++)
			delete = rows.getChildAt(i).findViewById(R.id.task_prop_delete);
		tap(delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Delete this task?", alertText(confirm));
		tap(confirm.findViewById(R.id.alertbtnok));

		assertTrue(top() instanceof TaskListViewActivity);
		// Two tasks minus the deleted one leaves a count of 1, and task 2 is gone from the stored
		// data.
		assertEquals("All tasks ( 1 )", title(top()));
		assertEquals(Arrays.asList("*Draft the home page"), texts((ListView)top().findViewById(R.id.task_list), R.id.task_name));
		assertEquals(null, task(2));
	}

	@Test
	public void commentsListAndANewCommentIsAdded()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Comments");
		ZFakeActivity comments = top();
		assertTrue(comments instanceof TaskCommentsActivity);
		ListView list = (ListView)comments.findViewById(R.id.task_comment_list);
		assertEquals(Arrays.asList("Looks good so far"), texts(list, R.id.task_comment_detail));

		((EditText)comments.findViewById(R.id.task_comment_input)).setText("Ship it");
		// Sending appends the comment at the end of the list, clears the input, and stores it with
		// the task, whose comment count goes from 1 to 2.
		tap(comments.findViewById(R.id.task_comment_send));
		assertEquals(Arrays.asList("Looks good so far", "Ship it"), texts(list, R.id.task_comment_detail));
		assertEquals("", ((EditText)comments.findViewById(R.id.task_comment_input)).getText().toString());
		assertEquals(2, task(1).optJSONArray("comments").length());
	}

	@Test
	public void aReminderIsNotifiedAndItsTapOpensTheTaskUntilItIsDismissed()
	{
		// logged in, the core tells of a reminder that falls due: a notification with the task's name
		ShadowTeampelTaskBridge.remind(1, 2, 4);
		TeampelHost.idle();
		NotificationManager manager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Check the links", shadowOf(notification).getContentText());
		// Bit 0 of the stored task's flag is set once the reminder has come in.
		assertEquals(1, task(2).optInt("flag") & 1);

		// the task changes: its notification goes
		ShadowTeampelTaskBridge.remind(1, 2, 2);
		TeampelHost.idle();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		// a tap on a reminder of the task opens it over the current screen
		Intent tap = new Intent(mActivity, ProcessActivity.class)
				.putExtra("com.velvivex.teampel.taskreminder", new TeampelTaskID(1, 1, 10001, 0).getTaskIDStr());
		// The intent carries the task's id string under the reminder extra; setup runs the process
		// activity through its start, after which the task is open over the current screen.
		Robolectric.buildActivity(ProcessActivity.class, tap).setup();
		TeampelHost.idle();
		assertTrue(top() instanceof TaskPropertyActivity);
		assertEquals("Draft the home page", title(top()));
	}

	@Test
	public void aReminderTappedJustBeforeTheMainScreenIsRecreatedStillOpensItsTask()
	{
		Intent tap = new Intent(mActivity, ProcessActivity.class)
				.putExtra("com.velvivex.teampel.taskreminder", new TeampelTaskID(1, 1, 10001, 0).getTaskIDStr());
		// Only create is run before the main activity is recreated; the task must still open on
		// the new instance, which is why mActivity is read again.
		Robolectric.buildActivity(ProcessActivity.class, tap).create();
		mController.recreate();
		mActivity = mController.get();
		TeampelHost.idle();
		assertTrue(top() instanceof TaskPropertyActivity);
		assertEquals("Draft the home page", title(top()));
	}

	@Test
	public void inViewModeTheStartDateOpensNoDateDialogEvenWithTheDeleteRight()
	{
		ListView rows = (ListView)openTask("All tasks", "*Draft the home page").findViewById(R.id.task_propertys);
		shadowOf(rows).populateItems();
		Dialog before = ShadowDialog.getLatestDialog();
		tap(dateView(rows, 0));
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	@Test
	public void aReminderTappedAfterTheAppWasClosedOpensItsTaskAfterTheLogin()
	{
		ShadowTeampelTaskBridge.remind(1, 2, 4);
		TeampelHost.idle();
		NotificationManager manager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is a PendingIntent; its shadow gives back the Intent
		// it wraps, which is used below to relaunch the app.
		Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// the app is closed, its process ends
		stop();

		mController = TeampelHost.launch(tap);
		mActivity = mController.get();
		// Relaunched with that intent, the app shows the login first and opens the task only after
		// the user signs in.
		assertTrue(top() instanceof LoginFakeActivity);
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		assertTrue(top() instanceof TaskPropertyActivity);
		assertEquals("Check the links", title(top()));
	}

	@Test
	public void aTaskLinkOpensTheTaskAndALinkToAMissingOneSaysSo()
	{
		TeampelTaskURLHandler links = TeampelTaskURLHandler.getInstance();
		// onClickURL returns true for both link kinds whether or not the target exists; a missing
		// target is reported with a toast.
		assertTrue(links.onClickURL("teampel_prj_task", "2/1/9"));
		TeampelHost.idle();
		assertEquals("The task could not be found.", ShadowToast.getTextOfLatestToast());
		assertTrue(links.onClickURL("teampel_prj_taskfolder", "2/1/9"));
		TeampelHost.idle();
		assertEquals("The folder could not be found.", ShadowToast.getTextOfLatestToast());

		assertTrue(links.onClickURL("teampel_prj_task", "2/1/1"));
		TeampelHost.idle();
		assertTrue(top() instanceof TaskPropertyActivity);
		assertEquals("Draft the home page", title(top()));
		// the open has completed: the next link is taken
		int toasts = ShadowToast.shownToastCount();
		assertTrue(links.onClickURL("teampel_prj_task", "2/1/8"));
		TeampelHost.idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void aTaskWithoutSubjectOrEndingBeforeItStartsIsNotSent()
	{
		// Save with no subject is refused with a toast, and the properties screen stays.
		dropMenu(openFilters(), "New task");
		ZFakeActivity property = top();
		tapTitleButton(property, "Save");
		assertEquals("The subject cannot be empty.", ShadowToast.getTextOfLatestToast());

		ListView rows = (ListView)property.findViewById(R.id.task_propertys);
		tapRow(rows, R.id.task_prop_text_view, "");
		ZFakeActivity subject = top();
		((EditText)subject.findViewById(R.id.task_activity_singleline_text_edit)).setText("   ");
		// A subject of only spaces is refused the same way as an empty one.
		tapTitleButton(subject, "Save");
		tapTitleButton(property, "Save");
		assertEquals("The subject cannot be empty.", ShadowToast.getTextOfLatestToast());

		// The subject row now shows the three spaces, so it is found by that text.
		tapRow(rows, R.id.task_prop_text_view, "   ");
		subject = top();
		((EditText)subject.findViewById(R.id.task_activity_singleline_text_edit)).setText("Plan the launch");
		tapTitleButton(subject, "Save");
		shadowOf(rows).populateItems();
		tap(dateView(rows, 1));
		DatePickerDialog end = (DatePickerDialog)ShadowDialog.getLatestDialog();
		// An end date far in the past, before the new task's start, must be refused.
		end.updateDate(2000, 0, 10);
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TeampelHost.idle();
		tapTitleButton(property, "Save");
		assertEquals("The end time cannot be earlier than the start time.", ShadowToast.getTextOfLatestToast());

		assertTrue(top() == property);
		// None of the refused saves reached the core: the data still holds its two tasks.
		assertEquals(2, CoreData.data().optJSONArray("tasks").length());
	}

	@Test
	public void withoutTheRightsATaskOpensReadOnly()
	{
		// Rights are kept per user id string; removing the signed-in user's entry leaves the task
		// read-only, with no Edit or Save button and no delete view.
		CoreData.data().optJSONObject("taskrights").remove("10001");
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		View bar = property.getTitleBar().getTitleBarView();
		assertEquals(null, find(bar, "Edit", TextView.class));
		assertEquals(null, find(bar, "Save", TextView.class));
		ListView rows = (ListView)property.findViewById(R.id.task_propertys);
		shadowOf(rows).populateItems();
		for (int i = 0; i < rows.getChildCount(); i++)
			assertEquals(null, rows.getChildAt(i).findViewById(R.id.task_prop_delete));

		// in view mode the progress row opens no dialog
		Dialog before = ShadowDialog.getLatestDialog();
		tapRow(rows, R.id.task_prop_name, "Progress (%)");
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	@Test
	public void anotherUsersChangeIsConfirmedBeforeItIsOverwrittenAndADeletedTaskIsNotSaved()
	{
		// the core tells of a change to the open task: one of its group (1024) is no conflict
		TaskPropertyActivity property = editProgress(openTask("All tasks", "*Draft the home page"), 60, 12, 1024);
		tapTitleButton(property, "Save");
		// A change only in the same group needs no confirmation, so the save goes through with
		// just the usual dialog.
		ok(ShadowDialog.getLatestDialog());
		assertEquals(60, task(1).optInt("percent"));

		// a change of the subject is: saving asks first
		property = editProgress(openTaskFromList("*Draft the home page"), 70, 12, 1);
		tapTitleButton(property, "Save");
		Dialog overwrite = ShadowDialog.getLatestDialog();
		assertEquals("Someone else has changed this task. Save your changes over theirs?", alertText(overwrite));
		// Accepting the overwrite still leads to the usual save dialog, which is confirmed next.
		tap(overwrite.findViewById(R.id.alertbtnok));
		ok(ShadowDialog.getLatestDialog());
		assertEquals(70, task(1).optInt("percent"));

		// a task deleted by someone else is not saved
		property = editProgress(openTaskFromList("*Draft the home page"), 90, 11, 0);
		// Change 11 with no fields is treated as a deletion: the save is dropped, the list comes
		// back, and the 70 stored before is kept.
		tapTitleButton(property, "Save");
		Dialog deleted = ShadowDialog.getLatestDialog();
		assertEquals("Someone else has deleted this task.", alertText(deleted));
		tap(deleted.findViewById(R.id.alertbtnok));
		assertTrue(top() instanceof TaskListViewActivity);
		assertEquals(70, task(1).optInt("percent"));
	}

	/** Edits the progress after the core told the screen of another user's change. */
	private TaskPropertyActivity editProgress(TaskPropertyActivity property, int progress, int change, int fields)
	{
		// Edit comes first so the notice arrives while the screen is editing; only change and
		// fields vary between calls, and 10002 is the other user's id.
		tapTitleButton(property, "Edit");
		property.onDataNotify(0, 1, change, 1, false, 10002, 0, fields);
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Progress (%)");
		AlertDialog percent = (AlertDialog)ShadowDialog.getLatestDialog();
		((SeekBar)percent.findViewById(R.id.task_cur_percent)).setProgress(progress);
		ok(percent);
		return property;
	}

	private static String alertText(Dialog alert)
	{
		// The app's own alerts show their message in the view with id msg, not in the platform
		// message view that the folder delete dialog uses.
		return ((TextView)alert.findViewById(R.id.msg)).getText().toString();
	}

	private TaskPropertyActivity openTaskFromList(String name)
	{
		tapRow((ListView)top().findViewById(R.id.task_list), R.id.task_name, name);
		return (TaskPropertyActivity)top();
	}

	@Test
	public void aBlankCommentIsNotSent()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Comments");
		ZFakeActivity comments = top();
		((EditText)comments.findViewById(R.id.task_comment_input)).setText("  ");
		tap(comments.findViewById(R.id.task_comment_send));
		assertEquals(1, texts((ListView)comments.findViewById(R.id.task_comment_list), R.id.task_comment_detail).size());
		assertEquals(1, task(1).optJSONArray("comments").length());
	}

	// ---- the task screens from the project chat, and the task's details ----

	/** Opens the project's chat from the session list. */
	private ZFakeActivity openProjectChat()
	{
		// The project chat is expected at position 2 of the session list.
		TeampelHost.clickRow((ListView)top().findViewById(R.id.sessionlistview), 2);
		return top();
	}

	@Test
	public void theProjectChatsMenuOpensTheTaskFilters()
	{
		ZFakeActivity chat = openProjectChat();
		// The chat's title bar button opens a popup, and its Tasks item pushes the filters screen.
		TeampelHost.tap(TeampelHost.titleBarButton(chat, -1));
		TeampelHost.clickPopupItem("Tasks");
		assertTrue(top() instanceof TaskFiltersActivity);
		assertTrue(texts((ListView)top().findViewById(R.id.task_filter_list), R.id.filter_name).contains("My tasks"));
	}

	@Test
	public void aTaskEventInTheChatOpensItsTaskOrFolder()
	{
		ZFakeActivity chat = openProjectChat();
		// the core tells of a click on an event of a task (400), then of a folder (403)
		PlatformBridge.OnClickTaskEvent(1, 1, 400, 0);
		TeampelHost.idle();
		assertTrue(top() instanceof TaskPropertyActivity);
		assertEquals("Draft the home page", title(top()));

		// Closes every screen above the chat, so the folder event opens over the chat and not over
		// the task.
		mActivity.finishFakeActivitiesAbove(chat, true);
		TeampelHost.idle();
		PlatformBridge.OnClickTaskEvent(1, 1, 403, 0);
		TeampelHost.idle();
		assertTrue(top() instanceof TaskFolderViewActivity);
		assertEquals(Arrays.asList("*Draft the home page"), texts((ListView)top().findViewById(R.id.folderlist), R.id.task_name));
	}

	/** Long-presses the row whose view of the id shows the text. */
	private static void longPress(ListView list, int id, String text)
	{
		// Like tapRow, but calls the list's long-click listener directly, with child index i as
		// both position and id, then idles so the option dialog it opens is shown.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView && ((TextView)v).getText().toString().equals(text))
			{
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
				TeampelHost.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list, id));
	}

	/** Taps the option of the text in the option list shown last. */
	private static void option(String text)
	{
		// Each option row is matched on its whole text as TeampelHost.texts joins it, and the
		// matching item of the dialog's list is clicked.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		ListView options = dialog.getListView();
		shadowOf(options).populateItems();
		for (int i = 0; i < options.getChildCount(); i++)
			if (TeampelHost.texts(options.getChildAt(i)).equals(text))
			{
				shadowOf(dialog).clickOnItem(i);
				TeampelHost.idle();
				return;
			}
		throw new AssertionError("no option " + text);
	}

	private ZFakeActivity openFolders()
	{
		tapRow((ListView)openFilters().findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks by folder");
		return top();
	}

	@Test
	public void aFolderIsRenamedAndDeletedWithItsTasks()
	{
		ListView list = (ListView)openFolders().findViewById(R.id.folderlist);
		longPress(list, R.id.folder_name, "Design (1)");
		option("Rename folder");
		AlertDialog name = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)name.findViewById(R.id.task_folder_name_input)).setText("Layouts");
		ok(name);
		// Renaming keeps the task count in the label.
		assertEquals(Arrays.asList("Layouts (1)"), texts(list, R.id.folder_name));

		longPress(list, R.id.folder_name, "Layouts (1)");
		option("Delete folder");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Delete this folder?", ((TextView)confirm.findViewById(android.R.id.message)).getText().toString());
		ok(confirm);
		// Deleting the folder removes it from the list and also removes its task, id 1, from the
		// data.
		assertEquals(Arrays.asList(), texts(list, R.id.folder_name));
		assertEquals(null, task(1));
	}

	/** Another member makes the folder "Archive" under the root. */
	private static void addArchiveFolder()
	{
		// JSONObject.put throws the checked JSONException; it is rethrown unchecked so callers
		// need no throws clause.
		try
		{
			// Folder 2 under parent 0 is appended to the end of taskfolders, which the
			// deleted-folder test relies on when it removes the last entry.
			CoreData.data().optJSONArray("taskfolders").put(new JSONObject().put("prjid", 1).put("folderid", 2)
					.put("name", "Archive").put("parent", 0).put("creator", 10002));
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aTaskAndAFolderAreMovedToTheFolderPicked()
	{
		addArchiveFolder();
		ZFakeActivity root = openFolders();
		ListView list = (ListView)root.findViewById(R.id.folderlist);

		longPress(list, R.id.task_name, "Check the links");
		option("Move to folder");
		// the picker lists the folders under the root, where the task is now
		assertEquals(Arrays.asList("Design", "Archive"), texts((ListView)top().findViewById(R.id.folder_sel_list), R.id.folder_sel_name));
		// Move here stays disabled until a folder is picked.
		assertTrue(!top().findViewById(R.id.folder_sel_btn).isEnabled());
		tapRow((ListView)top().findViewById(R.id.folder_sel_list), R.id.folder_sel_name, "Design");
		TeampelHost.clickText(top(), "Move here");
		assertTrue(top() == root);
		// The task now sits in folder 1, so the root lists no loose tasks and the Design count
		// rises to 2.
		assertEquals(1, task(2).optInt("folder"));
		assertEquals(Arrays.asList(), texts(list, R.id.task_name));

		// a folder is not offered itself to move into
		longPress(list, R.id.folder_name, "Design (2)");
		option("Move folder");
		assertEquals(Arrays.asList("Archive"), texts((ListView)top().findViewById(R.id.folder_sel_list), R.id.folder_sel_name));
		tapRow((ListView)top().findViewById(R.id.folder_sel_list), R.id.folder_sel_name, "Archive");
		TeampelHost.clickText(top(), "Move here");
		assertEquals(Arrays.asList("Archive (1)"), texts(list, R.id.folder_name));
		// Design, folder 1, now has Archive, folder 2, as its parent, so the root lists only
		// Archive.
		assertEquals(2, CoreData.find("taskfolders", "folderid", 1).optInt("parent"));
	}

	@Test
	public void aTaskIsTaggedFromItsTagList()
	{
		TaskPropertyActivity property = openTask("All tasks", "Check the links");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Tags");
		ZFakeActivity tags = top();
		assertTrue(tags instanceof TaskTagListActivity);
		ListView list = (ListView)tags.findViewById(R.id.tags_list);
		tapRow(list, R.id.tag_item_name, "Orange");
		tapTitleButton(tags, "Save");
		assertTrue(top() == property);
		// Strips one leading and one trailing comma before splitting, so a stored ",2,3," gives 2
		// and 3; after the tap the task carries two tags.
		assertEquals(Arrays.asList("2", "3"), Arrays.asList(task(2).optString("tags").replaceAll("^,|,$", "").split(",")));
	}

	@Test
	public void theReminderDialogSetsTheTasksReminder()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapTitleButton(property, "Edit");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Reminder");
		AlertDialog reminder = (AlertDialog)ShadowDialog.getLatestDialog();
		// Choice 5 of the reminder list; the stored value is compared through indexToReminderValue
		// instead of a fixed number.
		shadowOf(reminder).clickOnItem(5);
		ok(reminder);
		assertEquals("1 hour before the start", property(property, "Reminder"));

		tapTitleButton(property, "Save");
		ok(ShadowDialog.getLatestDialog());
		assertEquals(TeampelTask.indexToReminderValue(5), task(1).optInt("reminder"));
		// Reopening the task from the list reads the stored value back into the same label.
		assertEquals("1 hour before the start", property(openTaskFromList("*Draft the home page"), "Reminder"));
	}

	@Test
	public void theSearchFindsTasksByNameOrAssigneeAndOpensThem()
	{
		tapRow((ListView)openFilters().findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks");
		tapTitleButton(top(), "Search");
		ZFakeActivity search = top();
		assertTrue(search instanceof SearchChildrenTaskViewActivity);
		ListView list = (ListView)search.findViewById(R.id.task_list);
		EditText query = ((TeampelFakeSearchBar)search.getTitleBar()).getSearchView();
		// Matching ignores case: upper-case LINKS finds the task whose name is in lower case.
		query.setText("LINKS");
		assertEquals(Arrays.asList("Check the links"), texts(list, R.id.task_name));
		// the assignee's name
		query.setText("alice");
		assertEquals(Arrays.asList("*Draft the home page"), texts(list, R.id.task_name));
		query.setText("nothing like it");
		assertEquals(Arrays.asList(), texts(list, R.id.task_name));

		// A query for the other user finds the task assigned to that user, and its row opens the
		// task.
		query.setText("bob");
		tapRow(list, R.id.task_name, "Check the links");
		assertTrue(top() instanceof TaskPropertyActivity);
		assertEquals("Check the links", title(top()));
	}

	@Test
	public void chosenSubtasksShowUnderTheirParentTask()
	{
		tapRow((ListView)openFilters().findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks");
		ZFakeActivity list = top();
		ListView tasks = (ListView)list.findViewById(R.id.task_list);
		// A task's long-press options include choosing and viewing its subtasks.
		longPress(tasks, R.id.task_name, "*Draft the home page");
		option("Choose subtasks");
		ZFakeActivity choose = top();
		assertTrue(choose instanceof SelectChildTaskActivity);
		ListView candidates = (ListView)choose.findViewById(R.id.tasks_list);
		// Only the other task is offered as a candidate, never the parent itself.
		assertEquals(Arrays.asList("Check the links"), texts(candidates, R.id.childtask_item_name));
		tapRow(candidates, R.id.childtask_item_name, "Check the links");
		tapTitleButton(choose, "Save");
		assertTrue(top() == list);
		assertEquals(1, task(2).optInt("parent"));
		// Once it is a child, the task is no longer listed at the top level of All tasks.
		assertEquals(Arrays.asList("*Draft the home page"), texts(tasks, R.id.task_name));

		longPress(tasks, R.id.task_name, "*Draft the home page");
		option("View subtasks");
		ZFakeActivity children = top();
		assertTrue(children instanceof TaskChildrenViewActivity);
		assertEquals(Arrays.asList("Check the links"), texts((ListView)children.findViewById(R.id.task_list), R.id.task_name));
		tapRow((ListView)children.findViewById(R.id.task_list), R.id.task_name, "Check the links");
		assertEquals("Check the links", title(top()));
	}

	@Test
	public void aDependencyIsAddedItsTypeChangedAndSavedWithTheTask()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapTitleButton(property, "Edit");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "Dependencies");
		ZFakeActivity dependents = top();
		assertTrue(dependents instanceof TaskDependentsListActivity);
		tapTitleButton(dependents, "Add");
		ZFakeActivity add = top();
		// The add button pushes the list of tasks that can be dependencies; tapping one returns to
		// the add screen with that task chosen.
		tap(add.findViewById(R.id.task_dependent_add_btn));
		ListView available = (ListView)top().findViewById(R.id.task_dependents_list);
		assertEquals(Arrays.asList("Check the links"), texts(available, R.id.task_dependent_name));
		tapRow(available, R.id.task_dependent_name, "Check the links");
		assertTrue(top() == add);
		assertEquals(Arrays.asList("Check the links"), texts((ListView)add.findViewById(R.id.task_dependents_list), R.id.task_dependent_name));
		tap(add.findViewById(R.id.dependent_type_btn_ss));
		tapTitleButton(add, "OK");

		assertTrue(top() == dependents);
		ListView list = (ListView)dependents.findViewById(R.id.task_dependents_list);
		// The type row shows the percent and then the type name, here with four spaces between
		// them.
		assertEquals(Arrays.asList("100%    Start to start (SS)"), texts(list, R.id.task_dependent_type));
		tapRow(list, R.id.task_dependent_name, "Check the links");
		ZFakeActivity modify = top();
		assertTrue(modify instanceof TaskDependentsModifyActivity);
		tap(modify.findViewById(R.id.dependent_type_btn_ff));
		tapTitleButton(modify, "OK");
		assertEquals(Arrays.asList("100%    Finish to finish (FF)"), texts(list, R.id.task_dependent_type));

		// Going back from the dependency list hands the count to the properties screen, which
		// shows it as 1.
		dependents.onBackPressed();
		TeampelHost.idle();
		assertEquals("1", property(property, "Dependencies"));
		tapTitleButton(property, "Save");
		ok(ShadowDialog.getLatestDialog());
		// The stored deps string is parsed back to check that the dependency on task 2 kept the
		// type chosen last.
		ArrayList<TeampelTaskDependent> saved = TeampelTask.ParseDependents(task(1).optString("deps"));
		assertEquals(1, saved.size());
		assertEquals(2, saved.get(0).GetDepID());
		assertEquals("FF", TeampelTaskDependent.TypeToTypeStr(saved.get(0).GetDepType()));
	}

	/** The clickable view of the row of the top screen's list that shows the text. */
	private View clickableRow(String text)
	{
		// Takes the first ListView in the top screen's view and the first TextView in it with
		// exactly the text.
		ListView list = TeampelHost.find(top().getView(), ListView.class, null);
		shadowOf(list).populateItems();
		View row = TeampelHost.find(list, TextView.class, text);
		// Walks up from the label to its nearest clickable ancestor, the view that takes the tap.
		while (!row.isClickable())
			row = (View)row.getParent();
		return row;
	}

	@Test
	public void aFileReferenceIsAddedAndSavedWithTheTask()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapTitleButton(property, "Edit");
		tapRow((ListView)property.findViewById(R.id.task_propertys), R.id.task_prop_name, "References");
		ZFakeActivity references = top();
		assertTrue(references instanceof TaskReferenceActivity);
		dropMenu(references, "Add a file");
		// the project's documents, to pick from
		tap(clickableRow("brief.docx"));

		assertTrue(top() == references);
		ListView list = (ListView)references.findViewById(R.id.task_reference_list);
		assertEquals(Arrays.asList("brief.docx"), texts(list, R.id.task_reference_name));
		// the same file is not referred to twice
		dropMenu(references, "Add a file");
		tap(clickableRow("brief.docx"));
		// The duplicate is refused with an alert, and the list still holds one entry.
		assertEquals("This item is already referenced.", alertText(ShadowDialog.getLatestDialog()));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.alertbtnok));
		assertEquals(Arrays.asList("brief.docx"), texts(list, R.id.task_reference_name));
		references.onBackPressed();
		TeampelHost.idle();
		assertEquals("1", property(property, "References"));
		tapTitleButton(property, "Save");
		ok(ShadowDialog.getLatestDialog());
		// The stored reference holds the file id 12, not its name.
		assertEquals(12, task(1).optJSONArray("refs").optJSONObject(0).optInt("id"));

		// the server's name of the file shows when the task is opened again
		try
		{
			// Renames the file only in the stub's project files; the reopened task shows the new
			// name, so the name is read from the project's files and not from the task.
			CoreData.find("projectfiles", "fileid", 12).put("name", "brief-v2.docx");
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		tapRow((ListView)openTaskFromList("*Draft the home page").findViewById(R.id.task_propertys), R.id.task_prop_name, "References");
		assertEquals(Arrays.asList("brief-v2.docx"), texts((ListView)top().findViewById(R.id.task_reference_list), R.id.task_reference_name));
	}

	@Test
	public void theAssigneeIsPickedFromTheMembersAndParticipantsBySearch()
	{
		TaskPropertyActivity property = openTask("All tasks", "*Draft the home page");
		tapTitleButton(property, "Edit");
		ListView rows = (ListView)property.findViewById(R.id.task_propertys);
		tapRow(rows, R.id.task_prop_name, "Assignee");
		ZFakeActivity members = top();
		assertTrue(members instanceof TaskUserListActivity);
		ListView users = (ListView)members.findViewById(R.id.task_user_list);
		// The assignee picker lists the members in this order.
		assertEquals(Arrays.asList("Alice Chen", "Bob Li"), texts(users, R.id.title));
		tapRow(users, R.id.title, "Bob Li");
		tapTitleButton(members, "Save");
		assertTrue(top() == property);
		assertEquals("Bob Li", property(property, "Assignee"));

		// the assignee is no candidate to take part
		tapRow(rows, R.id.task_prop_name, "Participants");
		ZFakeActivity attendees = top();
		// With the other user now the assignee, only the signed-in user is left as a participant
		// candidate.
		assertEquals(Arrays.asList("Alice Chen"), texts((ListView)attendees.findViewById(R.id.task_user_list), R.id.title));
		tapTitleButton(attendees, "Search");
		ZFakeActivity search = top();
		assertTrue(search instanceof TaskUserSearchActivity);
		EditText query = TeampelHost.find(search.getTitleBar().getTitleBarView(), EditText.class, null);
		query.setText("bob");
		// The search screen's view is itself the result list.
		ListView found = (ListView)search.getView();
		// The assignee is not found by search either.
		assertEquals(Arrays.asList(), texts(found, R.id.title));
		query.setText("ali");
		tapRow(found, R.id.title, "Alice Chen");
		// Back from the search keeps the pick in the participants screen, and Save then applies
		// it.
		search.onBackPressed();
		TeampelHost.idle();
		tapTitleButton(attendees, "Save");
		assertEquals("Alice Chen", property(property, "Participants"));

		tapTitleButton(property, "Save");
		ok(ShadowDialog.getLatestDialog());
		// The assignee is stored by user id under executer, and the participants as an attendee
		// list of ids.
		assertEquals(10002, task(1).optInt("executer"));
		assertEquals(Arrays.asList(10001), TeampelTask.ParseAttendees(task(1).optString("attendees")));
	}

	@Test
	public void aTaskIsNotMovedIntoAFolderDeletedMeanwhileNorWithoutTheRight()
	{
		addArchiveFolder();
		ListView list = (ListView)openFolders().findViewById(R.id.folderlist);
		longPress(list, R.id.task_name, "Check the links");
		option("Move to folder");
		tapRow((ListView)top().findViewById(R.id.folder_sel_list), R.id.folder_sel_name, "Archive");
		// another member deletes the folder while it is open
		JSONArray folders = CoreData.data().optJSONArray("taskfolders");
		// Removes the last folder entry, the Archive folder that addArchiveFolder appended, while
		// the picker still offers it.
		folders.remove(folders.length() - 1);
		TeampelHost.clickText(top(), "Move here");
		assertEquals("The folder no longer exists.", alertText(ShadowDialog.getLatestDialog()));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.alertbtnok));
		// The refused move leaves the task in the root, folder 0.
		assertEquals(0, task(2).optInt("folder"));

		// With the rights entry gone, even a move into an existing folder is refused and the task
		// stays where it was.
		CoreData.data().optJSONObject("taskrights").remove("10001");
		longPress(list, R.id.task_name, "Check the links");
		option("Move to folder");
		tapRow((ListView)top().findViewById(R.id.folder_sel_list), R.id.folder_sel_name, "Design");
		TeampelHost.clickText(top(), "Move here");
		assertEquals("You do not have permission to do this.", alertText(ShadowDialog.getLatestDialog()));
		assertEquals(0, task(2).optInt("folder"));
	}
}
