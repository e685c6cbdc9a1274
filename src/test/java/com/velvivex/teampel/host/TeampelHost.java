package com.velvivex.teampel.host;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.WebViewJavascriptBridge;
import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.ProcessActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.corestub.ShadowApplicationWrapper;
import com.velvivex.teampel.sessionlist.SessionListWrapper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
		return launch(null);
	}

	/**
	 * The app started by a tapped notification's intent, on a new core and server.
	 */
	public static ActivityController<MainActivity> launch(Intent tapped)
	{
		// the device's clock shows the host's time, as a device's does; new Date reads the host's
		// clock, where Robolectric gives System.currentTimeMillis in the app's packages its own
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		ShadowApplicationWrapper.reset();
		ProcessActivity launcher = Robolectric.buildActivity(ProcessActivity.class, tapped).setup().get();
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

	/**
	 * Taps a view whose listener ignores a second tap within 500 ms.
	 */
	public static void tap(View view)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		view.performClick();
		idle();
	}

	/**
	 * A button on the right of a screen's title bar, in the order they were added; a negative
	 * index counts from the last.
	 */
	public static View titleBarButton(ZFakeActivity screen, int index)
	{
		ViewGroup bar = (ViewGroup)screen.getTitleBar().getTitleBarView().findViewById(R.id.rightbar);
		return bar.getChildAt(index < 0 ? bar.getChildCount() + index : index);
	}

	/**
	 * Taps an item of the drop or add menu that shows last.
	 */
	public static void tapMenuItem(int index)
	{
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ArrayList<View> items = new ArrayList<View>();
		collect(popup.getContentView(), R.id.dropmenu_layout, items);
		tap(items.get(index));
	}

	/**
	 * The system web view of the first JS bridge view (a BridgeWebView, or the XWalk stand-in that
	 * holds one) in a screen: Robolectric runs no page, so the test plays the page's part.
	 */
	public static WebView bridgePage(ZFakeActivity screen)
	{
		View bridge = find(screen.getView());
		return (WebView)(bridge instanceof WebView ? bridge : ((ViewGroup)bridge).getChildAt(0));
	}

	/**
	 * The page finishes loading, gets the bridge, and sends Java a message that names no handler.
	 */
	public static void pageLoadsAndSends(WebView page, String data) throws Exception
	{
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		pagePosts(page, new JSONObject().put("data", data));
	}

	/**
	 * The page calls Java's handler of the name with the data.
	 */
	public static void pageCalls(WebView page, String handlerName, String data) throws Exception
	{
		pagePosts(page, new JSONObject().put("handlerName", handlerName).put("data", data));
	}

	/**
	 * The messages that Java sent the page, in order: {handlerName, data, callbackId} for a call,
	 * {responseId, responseData} for an answer.
	 */
	public static List<JSONObject> messagesToPage(WebView page) throws Exception
	{
		List<JSONObject> messages = new ArrayList<JSONObject>();
		for (String script : ((ShadowPageScripts)Shadow.extract(page)).getScripts())
		{
			if (!script.startsWith("WebViewJavascriptBridge._receive("))
				continue;
			String quoted = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
			messages.add(new JSONObject((String)new JSONTokener(quoted).nextValue()));
		}
		return messages;
	}

	/**
	 * The message that Java last sent the page.
	 */
	public static JSONObject lastMessageToPage(WebView page) throws Exception
	{
		List<JSONObject> messages = messagesToPage(page);
		return messages.get(messages.size() - 1);
	}

	/**
	 * The page answers the message that Java last sent it.
	 */
	public static void pageAnswers(WebView page, String responseData) throws Exception
	{
		String callbackId = lastMessageToPage(page).getString("callbackId");
		pagePosts(page, new JSONObject().put("responseId", callbackId).put("responseData", responseData));
	}

	private static void pagePosts(WebView page, JSONObject message) throws Exception
	{
		Object end = shadowOf(page).getJavascriptInterface("JsBridgeNative");
		java.lang.reflect.Method post = end.getClass().getDeclaredMethod("post", String.class);
		post.setAccessible(true);
		post.invoke(end, message.toString());
		idle();
	}

	private static void collect(View view, int id, ArrayList<View> found)
	{
		if (view.getId() == id)
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collect(((ViewGroup)view).getChildAt(i), id, found);
	}

	private static View find(View view)
	{
		if (view instanceof WebViewJavascriptBridge)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				View found = find(((ViewGroup)view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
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
		tap(item);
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

	/**
	 * The server puts a session of the type, for the item with the id, into the session list.
	 */
	public static void sessionArrives(long handle, String type, String id, String title) throws Exception
	{
		JSONObject session = new JSONObject().put("handle", handle).put("type", type).put("id", id).put("title", title);
		CoreData.data().getJSONArray("sessions").put(session);
		SessionListWrapper.onSessionListChanged();
		idle();
	}

	/**
	 * Long-presses the row of the list at the position and returns the menu that shows.
	 */
	public static AlertDialog longPressRow(ListView list, int position)
	{
		shadowOf(list).populateItems();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Taps the item of the menu that shows the string.
	 */
	public static void clickMenuItem(AlertDialog menu, int item)
	{
		String text = RuntimeEnvironment.getApplication().getString(item);
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(text));
		idle();
	}
}
