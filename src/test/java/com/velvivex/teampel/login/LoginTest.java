/*
 * Drives the login screen of MainActivity under Robolectric. Each test gets a fresh controller
 * from TeampelHost.launch in start and tears it down in stop. The tests fill the four login fields
 * through type and click through clickLogin. They then check the online state, the saved account
 * and login data, the toast text and which fake activity is on top. clickLogin clears
 * OnOneClickListener's static first-click time before each click and runs the main looper after
 * it, so what the click posted has happened before the assertions.
 */
package com.velvivex.teampel.login;

import android.widget.Button;
import android.widget.EditText;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.host.TeampelHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	/**
	 * Controller of the running MainActivity; savedLoginFillsThePasswordAndLogsInAtTheNextStart
	 * replaces it with a newly built one, so stop tears down whichever is current.
	 */
	private ActivityController<MainActivity> mController;

	@Before
	public void start()
	{
		mController = TeampelHost.launch();
	}

	@After
	public void stop()
	{
		// Runs the activity through pause, stop and destroy in lifecycle order; one test also
		// calls this itself mid-test before building a second activity.
		mController.pause().stop().destroy();
	}

	private EditText edit(int id)
	{
		// Looks the view up on the current activity each time, so the helper still works after
		// mController is replaced.
		return (EditText)mController.get().findViewById(id);
	}

	/**
	 * Only sets text and runs no looper; the button-enabled test reads the button state right
	 * after this returns.
	 */
	private void type(String ip, String port, String account, String password)
	{
		edit(R.id.login_edit_ip).setText(ip);
		edit(R.id.login_edit_port).setText(port);
		edit(R.id.login_edit_account).setText(account);
		edit(R.id.login_edit_password).setText(password);
	}

	private void clickLogin()
	{
		// The first-click time is a static field shared by every click and every test, so it is
		// cleared to keep an earlier click from counting against this one.
		OnOneClickListener.mFirstClickDateTime = null;
		mController.get().findViewById(R.id.login_btn_login).performClick();
		// Runs the work queued on the main looper, so the login the click started is finished
		// before the asserts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void logsInWithTheAccountOfTheServer()
	{
		// Right after launch, before any login, the login screen is the top fake activity.
		assertTrue(MainActivity.mInstance.getTopFakeActivity() instanceof LoginFakeActivity);

		type("localhost", "8000", "alice", "alice-pw");
		clickLogin();

		assertTrue(LoginFakeActivity.isOnline());
		assertEquals("alice", ApplicationWrapper.GetUserAccount());
		// the login is saved, with the password, for the next start
		assertEquals("alice-pw", ApplicationWrapper.GetLoginInfo("alice").getStringValue("pwd"));
		// The saved root address keeps the port as an int, parsed from the typed text "8000".
		assertEquals(8000, ApplicationWrapper.GetRootIPPort().getIntValue("port"));
	}

	@Test
	public void wrongPasswordShowsItsError()
	{
		type("localhost", "8000", "alice", "wrong");
		clickLogin();

		// A failed login keeps the user offline, shows the password error as a toast and leaves
		// the login screen on top.
		assertFalse(LoginFakeActivity.isOnline());
		assertEquals(mController.get().getString(R.string.login_err_password), ShadowToast.getTextOfLatestToast());
		assertTrue(MainActivity.mInstance.getTopFakeActivity() instanceof LoginFakeActivity);

		type("localhost", "8000", "bob", "bob-pw");
		clickLogin();
		// An account the server doesn't have gives its own toast, not the wrong-password one.
		assertEquals(mController.get().getString(R.string.login_err_accountnoexist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginButtonIsEnabledOnlyWithEveryFieldValid()
	{
		Button login = (Button)mController.get().findViewById(R.id.login_btn_login);

		type("localhost", "8000", "", "alice-pw");
		// An empty account keeps the button disabled even with the other fields filled.
		assertFalse(login.isEnabled());

		type("localhost", "0", "alice", "alice-pw");
		// Port "0" counts as invalid.
		assertFalse(login.isEnabled());

		type("localhost", "8000", "alice", "alice-pw");
		assertTrue(login.isEnabled());
	}

	@Test
	public void savedLoginFillsThePasswordAndLogsInAtTheNextStart()
	{
		type("localhost", "8000", "alice", "alice-pw");
		clickLogin();
		MainActivity.mInstance.doLogout();
		// Runs what doLogout posted before the state is checked.
		shadowOf(getMainLooper()).idle();
		assertFalse(LoginFakeActivity.isOnline());
		assertTrue(MainActivity.mInstance.getTopFakeActivity() instanceof LoginFakeActivity);

		// typing a saved account brings its password back
		edit(R.id.login_edit_account).setText("alice");
		assertEquals("alice-pw", edit(R.id.login_edit_password).getText().toString());

		// The first activity is torn down, and a new one built with setup() runs through create,
		// start and resume; after TeampelHost.idle the saved login has brought it online without
		// any typing.
		stop();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		TeampelHost.idle();
		assertTrue(LoginFakeActivity.isOnline());
	}
}
