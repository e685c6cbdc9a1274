package com.velvivex.teampel.host;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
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

	/**
	 * Taps the drawer item at the position and returns the screen it opens.
	 */
	public static ZFakeActivity openDrawerItem(MainActivity activity, int position)
	{
		ListView drawer = (ListView)activity.getTopFakeActivity().findViewById(R.id.left_drawer);
		clickRow(drawer, position);
		return activity.getTopFakeActivity();
	}

	/**
	 * Taps the row of the list at the position.
	 */
	public static void clickRow(ListView list, int position)
	{
		shadowOf(list).populateItems();
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(list).performItemClick(position);
		idle();
	}

	/**
	 * The texts of the row of the list at the position, joined by " | ".
	 */
	public static String rowText(ListView list, int position)
	{
		shadowOf(list).populateItems();
		return texts(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	/**
	 * The texts of the view and the views in it, joined by " | ".
	 */
	public static String texts(View view)
	{
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text)
	{
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			text.append(text.length() > 0 ? " | " : "").append(((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collect(((ViewGroup)view).getChildAt(i), text);
	}

	/**
	 * Taps the view of the screen (title bar included) that shows the text.
	 */
	public static void clickText(ZFakeActivity screen, String text)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		viewWithText(screen, text).performClick();
		idle();
	}

	/**
	 * The view of the screen (title bar included) that shows the text.
	 */
	public static View viewWithText(ZFakeActivity screen, String text)
	{
		View view = find(screen.getContainerView(), text);
		if (view == null)
			throw new AssertionError("no \"" + text + "\" in " + texts(screen.getContainerView()));
		return view;
	}

	private static View find(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView)view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				View found = find(((ViewGroup)view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
