/*
 * Robolectric tests of the settings screen. Before each test the main activity is launched, a user
 * is logged in and the settings screen is opened from the drawer. Each test then opens one
 * settings row, works its widgets and checks both what is shown and what the core stub holds under
 * "settings" or "accounts". The helpers open a row and return whichever fake activity is then on
 * top, read the stored settings afresh, and find the switch of a list row. After each test the
 * controller is paused, stopped and destroyed, so no activity outlives it.
 */
package com.velvivex.teampel.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.login.LoginFakeActivity;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Controller of the hosting MainActivity, kept so that teardown can drive its lifecycle
	 * through to destroy.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	/**
	 * The settings screen as opened in setup; the password test checks that it is on top again
	 * after a successful change.
	 */
	private ZFakeActivity mSettings;

	@Before
	public void openSettings()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		// Drawer item 8 opens the settings screen here. The tests address its rows by index: 0 new
		// message alerts, 1 change password, 2 font size, 3 default task, 4 about.
		mSettings = TeampelHost.openDrawerItem(mActivity, 8);
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	private ListView settingsList()
	{
		return (ListView)mSettings.findViewById(R.id.settinglistview);
	}

	private ZFakeActivity open(int row)
	{
		// Returns the fake activity that is on top after the click, which is the screen the row
		// opened; callers check or cast its type.
		TeampelHost.clickRow(settingsList(), row);
		return mActivity.getTopFakeActivity();
	}

	private static JSONObject settings()
	{
		// The object is read again on every call, so assertions see what the last click saved;
		// optJSONObject gives null if the key is absent.
		return CoreData.data().optJSONObject("settings");
	}

	private static Switch switchOf(ListView list, int row)
	{
		// populateItems makes the shadow list lay out its rows so that getChildAt returns a view;
		// the row view is found anew on each call.
		shadowOf(list).populateItems();
		return (Switch)list.getChildAt(row).findViewById(R.id.setting_item_checkbox);
	}

	@Test
	public void newMessageSwitchesShowAndSaveTheSettings()
	{
		ZFakeActivity alerts = open(0);
		assertTrue(alerts instanceof NewMessageFakeActivity);
		ListView list = (ListView)alerts.findViewById(R.id.newmessagelistview);
		// Starting stored state: notices and sound on (rows 0 and 2), vibration off (row 3).
		assertTrue(switchOf(list, 0).isChecked());
		assertTrue(switchOf(list, 2).isChecked());
		assertFalse(switchOf(list, 3).isChecked());

		switchOf(list, 2).performClick();
		switchOf(list, 3).performClick();
		// Idling runs the pending main-looper work before the saved values are read: sound is now
		// off and vibration on.
		TeampelHost.idle();
		assertFalse(settings().optBoolean("playsound"));
		assertTrue(settings().optBoolean("shake"));

		switchOf(list, 0).performClick();
		TeampelHost.idle();
		// Turning notices off is saved both in the core data and in the static SettingWrapper
		// flag.
		assertFalse(settings().optBoolean("newnotify"));
		assertFalse(SettingWrapper.sMessageNewNotify);
		// with notices off, sound and vibration keep their values and cannot be switched
		assertFalse(switchOf(list, 2).isClickable());
		assertTrue(switchOf(list, 3).isChecked());
	}

	@Test
	public void fontSizeIsChosenAndShownInTheSettingsList()
	{
		// The row joins its label and the current choice with " | "; before any choice the size
		// follows the system.
		assertEquals("Chat font size | System size", TeampelHost.rowText(settingsList(), 2));
		ZFakeActivity fontSize = open(2);
		ListView list = (ListView)fontSize.findViewById(R.id.fontsizelistview);
		TeampelHost.clickRow(list, 3);
		assertFalse(settings().optBoolean("fontbysystem"));
		// Row 3 of the font size list stores ChatFontSize_Big, and picking an explicit size also
		// clears fontbysystem.
		assertEquals(SettingWrapper.ChatFontSize_Big, settings().optInt("fontsize"));
		shadowOf(list).populateItems();
		// Only the chosen row shows its check image.
		assertTrue(list.getChildAt(3).findViewById(R.id.fontsize_item_img).isShown());
		assertFalse(list.getChildAt(0).findViewById(R.id.fontsize_item_img).isShown());

		fontSize.finish();
		// Finishing the font size screen and idling lets the settings list redraw row 2 with the
		// new size.
		TeampelHost.idle();
		assertEquals("Chat font size | Big", TeampelHost.rowText(settingsList(), 2));
	}

	@Test
	public void defaultTaskReminderAndMailAreSaved()
	{
		ZFakeActivity task = open(3);
		ListView list = (ListView)task.findViewById(R.id.default_task_prop);
		assertEquals("Reminder | " + mActivity.getString(R.string.task_reminder_none), TeampelHost.rowText(list, 0));
		// no reminder: no mail either
		assertFalse(switchOf(list, 1).isEnabled());

		TeampelHost.clickRow(list, 0);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// Item 5 of the reminder dialog is the one-hour choice, saved as 60 in "reminder" with
		// "reminderex" 0; it is applied only after the positive button is pressed.
		shadowOf(dialog).clickOnItem(5);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TeampelHost.idle();
		assertEquals(60, settings().optInt("reminder"));
		assertEquals(0, settings().optInt("reminderex"));
		assertEquals("Reminder | " + mActivity.getString(R.string.task_reminder_before_1hour), TeampelHost.rowText(list, 0));

		// Once a reminder is set the mail switch is enabled, and one click stores reminderbymail
		// as 1.
		assertTrue(switchOf(list, 1).isEnabled());
		switchOf(list, 1).performClick();
		assertEquals(1, settings().optInt("reminderbymail"));
	}

	@Test
	public void hiddenProjectEventsAreSavedAndTheCallersLabelFollows()
	{
		TextView label = new TextView(mActivity);
		// The hide-project-events screen is given a caller's label and started directly on top of
		// settings; its "show" radio starts checked.
		mSettings.startFakeActivity(new SettingHidePrjEventActivity(label));
		TeampelHost.idle();
		ZFakeActivity screen = mActivity.getTopFakeActivity();
		assertTrue(((android.widget.RadioButton)screen.findViewById(R.id.hideprjevent_show)).isChecked());

		// Choosing hide saves the flag and rewrites the caller's label at once, with no idle
		// needed.
		TeampelHost.clickText(screen, mActivity.getString(R.string.setting_hideprjevent_hidetip));
		assertTrue(settings().optBoolean("hideprjevent"));
		assertEquals("Hide project events", label.getText().toString());
	}

	@Test
	public void changePasswordRefusesAWrongCurrentPasswordAndSavesTheNewOne()
	{
		ZFakeActivity change = open(1);
		EditText oldPwd = (EditText)change.findViewById(R.id.changepwd_oldpwd_edit);
		EditText newPwd = (EditText)change.findViewById(R.id.changepwd_newpwd_edit);
		EditText confirm = (EditText)change.findViewById(R.id.changepwd_confirmnewpwd_edit);

		// Three failing saves are tried in order: a wrong current password, an empty new password
		// and a mismatched confirmation. Each shows its own toast, and the stored account password
		// stays unchanged.
		oldPwd.setText("wrong");
		newPwd.setText("new-pw");
		confirm.setText("new-pw");
		TeampelHost.clickText(change, "Save");
		assertEquals("The current password is wrong.", ShadowToast.getTextOfLatestToast());

		oldPwd.setText("alice-pw");
		newPwd.setText("");
		TeampelHost.clickText(change, "Save");
		assertEquals("Enter a new password.", ShadowToast.getTextOfLatestToast());

		newPwd.setText("new-pw");
		confirm.setText("new-pv");
		TeampelHost.clickText(change, "Save");
		assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
		assertEquals("alice-pw", CoreData.find("accounts", "account", "alice").optString("password"));

		confirm.setText("new-pw");
		// A matching save shows a success toast, returns to settings and updates both the stored
		// account and the password that ApplicationWrapper holds.
		TeampelHost.clickText(change, "Save");
		assertEquals("The password was changed.", ShadowToast.getTextOfLatestToast());
		assertEquals(mSettings, mActivity.getTopFakeActivity());
		assertEquals("new-pw", CoreData.find("accounts", "account", "alice").optString("password"));
		assertEquals("new-pw", ApplicationWrapper.GetUserPassword());
	}

	@Test
	public void aboutShowsTheVersionsAndTheLicence()
	{
		ZFakeActivity about = open(4);
		// The about screen's texts are joined with " | " in layout order: app version, server
		// version, then the licence holder and the licence dates.
		assertEquals("Version 1.0 | Server version 3.2.1 | Licensed to: Example Works"
				+ " | Licence starts: 2026-01-01 | Licence ends: 2027-12-31",
				TeampelHost.texts(about.getView()));
	}

	@Test
	public void logoutAsksAndThenBringsTheLoginScreenBack()
	{
		TeampelHost.clickText(mSettings, "Log out");
		// Log out asks first; the dialog's msg view holds the confirm string.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.setting_logout_confirm),
				((TextView)confirm.findViewById(R.id.msg)).getText().toString());
		// Resets the static first-click time kept by OnOneClickListener before the OK tap, which
		// follows the earlier "Log out" tap.
		OnOneClickListener.mFirstClickDateTime = null;
		confirm.findViewById(R.id.alertbtnok).performClick();
		TeampelHost.idle();
		// After confirming and idling, the login screen is on top and reports being offline.
		assertTrue(mActivity.getTopFakeActivity() instanceof LoginFakeActivity);
		assertFalse(LoginFakeActivity.isOnline());
	}
}
