package com.velvivex.teampel.host;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.ProcessActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.ShadowApplicationWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
	 * Taps the item of the drawer menu at the position and returns the screen that it opens.
	 */
	public static ZFakeActivity openDrawerItem(MainActivity activity, int position)
	{
		clickListItem((ListView)activity.getTopFakeActivity().findViewById(R.id.left_drawer), position);
		return activity.getTopFakeActivity();
	}

	/**
	 * Taps the view as a user does and lets the main looper run.
	 */
	public static void click(View view)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		view.performClick();
		idle();
	}

	/**
	 * Taps the row of the list at the position as a user does and lets the main looper run.
	 */
	public static void clickListItem(ListView list, int position)
	{
		shadowOf(list).populateItems();
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(list).performItemClick(position);
		idle();
	}

	/**
	 * The view of the screen's title bar that is of the class and, for a text view, shows the text
	 * (any text when null).
	 */
	public static View titleBarItem(ZFakeActivity screen, Class<? extends View> type, String text)
	{
		return find(screen.getTitleBar().getTitleBarView(), type, text);
	}

	/**
	 * Taps the item that shows the text in the popup menu shown last.
	 */
	public static void clickPopupItem(String text)
	{
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View item = find(popup.getContentView(), TextView.class, text);
		while (!item.isClickable())
			item = (View)item.getParent();
		click(item);
	}

	/**
	 * The first view in the tree, depth first, that is of the class and, for a text view, shows
	 * the text (any text when null); null when there is none.
	 */
	public static <T extends View> T find(View root, Class<T> type, String text)
	{
		if (type.isInstance(root) && (text == null || (root instanceof TextView && text.equals(((TextView)root).getText().toString()))))
			return type.cast(root);
		if (root instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)root;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				T found = find(group.getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
