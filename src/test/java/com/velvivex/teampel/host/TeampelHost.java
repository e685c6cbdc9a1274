package com.velvivex.teampel.host;

import android.content.Intent;
import android.widget.EditText;

import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.ProcessActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.ShadowApplicationWrapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: it launches the launcher activity as a device does, starts the activity that
 * the launcher asks for, and lets the main looper run.
 */
public class TeampelHost
{
	/**
	 * The app as a user starts it, on a new core and server.
	 */
	public static ActivityController<MainActivity> launch()
	{
		ShadowApplicationWrapper.reset();
		ProcessActivity launcher = Robolectric.buildActivity(ProcessActivity.class).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return main;
	}

	public static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Types the server address, port, account and password into the login screen and taps Log in.
	 */
	public static void logIn(MainActivity activity, String account, String password)
	{
		((EditText)activity.findViewById(R.id.login_edit_ip)).setText("localhost");
		((EditText)activity.findViewById(R.id.login_edit_port)).setText("8000");
		((EditText)activity.findViewById(R.id.login_edit_account)).setText(account);
		((EditText)activity.findViewById(R.id.login_edit_password)).setText(password);
		OnOneClickListener.mFirstClickDateTime = null;
		activity.findViewById(R.id.login_btn_login).performClick();
		idle();
	}
}
