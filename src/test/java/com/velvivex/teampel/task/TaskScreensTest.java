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
import com.velvivex.teampel.ProcessActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.corestub.ShadowTeampelTaskBridge;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;

import org.json.JSONArray;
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

@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest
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
		// the reminder is the app's one for its process; the next test starts a new core
		TaskReminder.FreeInstance();
	}

	/** The project of the data file, as the project screen hands it to the task screens. */
	private static ProjectData project()
	{
		return ProjectListData.getProjectFromID(1);
	}

	private ZFakeActivity top()
	{
		return mActivity.getTopFakeActivity();
	}

	private ZFakeActivity openFilters()
	{
		mActivity.startFakeActivity(new TaskFiltersActivity(project()));
		TeampelHost.idle();
		return top();
	}

	private static ArrayList<String> texts(ListView list, int id)
	{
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
				OnOneClickListener.mFirstClickDateTime = null;
				shadowOf(list).performItemClick(list.getFirstVisiblePosition() + i);
				TeampelHost.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list, id));
	}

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

	private static void tap(View v)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		v.performClick();
		TeampelHost.idle();
	}

	private static String title(ZFakeActivity screen)
	{
		return ((TextView)screen.getTitleBar().getTitleBarView().findViewById(R.id.title)).getText().toString();
	}

	/** Taps a button of the title bar by its text. */
	private static void tapTitleButton(ZFakeActivity screen, String text)
	{
		tap(find(screen.getTitleBar().getTitleBarView(), text, TextView.class));
	}

	/** Opens the title bar's drop menu and taps the item. */
	private static void dropMenu(ZFakeActivity screen, String item)
	{
		View bar = screen.getTitleBar().getTitleBarView();
		ImageButton menu = null;
		for (View v : all(bar))
			if (v instanceof ImageButton && shadowOf(((ImageButton)v).getDrawable()).getCreatedFromResId() == R.drawable.dropmenu_icon)
				menu = (ImageButton)v;
		tap(menu);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View text = find(popup.getContentView(), item, TextView.class);
		tap((View)text.getParent());
	}

	private static ArrayList<View> all(View view)
	{
		ArrayList<View> views = new ArrayList<View>();
		views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				views.addAll(all(((ViewGroup)view).getChildAt(i)));
		return views;
	}

	private static void ok(Dialog dialog)
	{
		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TeampelHost.idle();
	}

	private static JSONObject task(int taskID)
	{
		JSONArray tasks = CoreData.data().optJSONArray("tasks");
		for (int i = 0; i < tasks.length(); i++)
			if (tasks.optJSONObject(i).optInt("taskid") == taskID)
				return tasks.optJSONObject(i);
		return null;
	}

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
		assertEquals(Arrays.asList("( 2 )", "( 1 )", "( 2 )", "( 1 )", "( 1 )"), texts(list, R.id.filter_counter));

		// a tag lists the tasks that carry it
		tapRow(list, R.id.filter_name, "Blue");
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
		assertEquals(Arrays.asList("Design (1)"), texts(list, R.id.folder_name));
		assertEquals(Arrays.asList("Check the links"), texts(list, R.id.task_name));

		tapRow(list, R.id.folder_name, "Design (1)");
		ZFakeActivity design = top();
		assertTrue(design != root);
		assertEquals(Arrays.asList("*Draft the home page"), texts((ListView)design.findViewById(R.id.folderlist), R.id.task_name));
	}

	@Test
	public void aNewFolderIsCreatedButNotWithoutAName()
	{
		ZFakeActivity filters = openFilters();
		dropMenu(filters, "New folder");
		AlertDialog name = (AlertDialog)ShadowDialog.getLatestDialog();
		ok(name);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("The folder name cannot be empty.", alertText(alert));
		tap(alert.findViewById(R.id.alertbtnok));

		dropMenu(filters, "New folder");
		name = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)name.findViewById(R.id.task_folder_name_input)).setText("Copy");
		ok(name);
		tapRow((ListView)filters.findViewById(R.id.task_filter_list), R.id.filter_name, "All tasks by folder");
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
		assertTrue(top() == property);
		tapTitleButton(property, "Save");

		assertTrue(top() == list);
		assertEquals("All tasks ( 3 )", title(list));
		assertTrue(texts((ListView)list.findViewById(R.id.task_list), R.id.task_name).contains("Write the press note"));
		assertEquals("Write the press note", task(3).optString("name"));
		assertEquals(10001, task(3).optInt("creator"));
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
		assertEquals("80", property(property, "Progress (%)"));

		tapTitleButton(property, "Save");
		AlertDialog log = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)log.findViewById(R.id.task_log_input)).setText("Copy written");
		ok(log);
		assertTrue(top() instanceof TaskListViewActivity);
		assertEquals(80, task(1).optInt("percent"));

		tapRow((ListView)top().findViewById(R.id.task_list), R.id.task_name, "*Draft the home page");
		assertEquals("80", property(top(), "Progress (%)"));
		tapRow((ListView)top().findViewById(R.id.task_propertys), R.id.task_prop_name, "History");
		ArrayList<String> logs = texts((ListView)top().findViewById(R.id.task_log_list), R.id.task_log_content);
		// newest first, then the older log and the creation row
		assertEquals(3, logs.size());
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
		shadowOf(priority).clickOnItem(0);
		ok(priority);
		assertEquals("Low", property(property, "Priority"));

		shadowOf(rows).populateItems();
		tap(dateView(rows, 1));
		DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
		date.updateDate(2025, 11, 31);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TeampelHost.idle();
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(task(1).optLong("end") * 1000);
		end.set(2025, 11, 31);
		assertEquals(DateFormat.getDateInstance().format(end.getTime()), texts(rows, R.id.task_prop_date).get(1));

		tapTitleButton(property, "Save");
		ok(ShadowDialog.getLatestDialog());
		assertTrue(top() instanceof TaskListViewActivity);
		assertEquals("Draft the start page", task(1).optString("name"));
		assertEquals(0, task(1).optInt("priority"));
		assertEquals(end.getTimeInMillis() / 1000, task(1).optLong("end"));
		assertTrue(texts((ListView)top().findViewById(R.id.task_list), R.id.task_name).contains("*Draft the start page"));
	}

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
		for (int i = 0; i < rows.getChildCount() && delete == null; i++)
			delete = rows.getChildAt(i).findViewById(R.id.task_prop_delete);
		tap(delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Delete this task?", alertText(confirm));
		tap(confirm.findViewById(R.id.alertbtnok));

		assertTrue(top() instanceof TaskListViewActivity);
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
		assertEquals(1, task(2).optInt("flag") & 1);

		// the task changes: its notification goes
		ShadowTeampelTaskBridge.remind(1, 2, 2);
		TeampelHost.idle();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		// a tap on a reminder of the task opens it over the current screen
		Intent tap = new Intent(mActivity, ProcessActivity.class)
				.putExtra("com.velvivex.teampel.taskreminder", new TeampelTaskID(1, 1, 10001, 0).getTaskIDStr());
		Robolectric.buildActivity(ProcessActivity.class, tap).setup();
		TeampelHost.idle();
		assertTrue(top() instanceof TaskPropertyActivity);
		assertEquals("Draft the home page", title(top()));
	}

	@Test
	public void aTaskLinkOpensTheTaskAndALinkToAMissingOneSaysSo()
	{
		TeampelTaskURLHandler links = TeampelTaskURLHandler.getInstance();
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
		dropMenu(openFilters(), "New task");
		ZFakeActivity property = top();
		tapTitleButton(property, "Save");
		assertEquals("The subject cannot be empty.", ShadowToast.getTextOfLatestToast());

		ListView rows = (ListView)property.findViewById(R.id.task_propertys);
		tapRow(rows, R.id.task_prop_text_view, "");
		ZFakeActivity subject = top();
		((EditText)subject.findViewById(R.id.task_activity_singleline_text_edit)).setText("   ");
		tapTitleButton(subject, "Save");
		tapTitleButton(property, "Save");
		assertEquals("The subject cannot be empty.", ShadowToast.getTextOfLatestToast());

		tapRow(rows, R.id.task_prop_text_view, "   ");
		subject = top();
		((EditText)subject.findViewById(R.id.task_activity_singleline_text_edit)).setText("Plan the launch");
		tapTitleButton(subject, "Save");
		shadowOf(rows).populateItems();
		tap(dateView(rows, 0));
		DatePickerDialog start = (DatePickerDialog)ShadowDialog.getLatestDialog();
		start.updateDate(2026, 0, 10);
		start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TeampelHost.idle();
		tapTitleButton(property, "Save");
		assertEquals("The end time cannot be earlier than the start time.", ShadowToast.getTextOfLatestToast());

		assertTrue(top() == property);
		assertEquals(2, CoreData.data().optJSONArray("tasks").length());
	}

	@Test
	public void withoutTheRightsATaskOpensReadOnly()
	{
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
		ok(ShadowDialog.getLatestDialog());
		assertEquals(60, task(1).optInt("percent"));

		// a change of the subject is: saving asks first
		property = editProgress(openTaskFromList("*Draft the home page"), 70, 12, 1);
		tapTitleButton(property, "Save");
		Dialog overwrite = ShadowDialog.getLatestDialog();
		assertEquals("Someone else has changed this task. Save your changes over theirs?", alertText(overwrite));
		tap(overwrite.findViewById(R.id.alertbtnok));
		ok(ShadowDialog.getLatestDialog());
		assertEquals(70, task(1).optInt("percent"));

		// a task deleted by someone else is not saved
		property = editProgress(openTaskFromList("*Draft the home page"), 90, 11, 0);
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
}
