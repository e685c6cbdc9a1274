/*
 * Tests the chat's map screens under Robolectric for a logged-in user. logIn launches and logs in
 * before each test, and stop tears down after it. openBobsChat is the shared way into a chat: it
 * clicks row 0 of the session list. One test opens the location picker from the chat's input
 * panel. The other first appends a location message to CoreData's messages array and then opens it
 * from the chat's message list.
 */
package com.velvivex.teampel.map;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.personalchat.TeampelPersonalChatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Maps from a chat: picking one's location to send, and showing a location that was sent. The
 * device has no Google services and no location fix.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
	private ActivityController<MainActivity> mController;
	/**
	 * The activity of mController, kept so the tests can read its top fake activity.
	 */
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

	private ZFakeActivity openBobsChat()
	{
		// After login, the session list is on the fake activity at the top of the stack.
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.sessionlistview);
		TeampelHost.clickRow(sessions, 0);
		return mActivity.getTopFakeActivity();
	}

	@Test
	public void theLocationItemOfTheInputOpensTheBaiduPickWhichWaitsForAFix()
	{
		ZFakeActivity chat = openBobsChat();
		// The extra input panel is opened first, and the map location button is then tapped in it.
		TeampelHost.tap(chat.findViewById(R.id.inputAdditional));
		TeampelHost.tap(chat.findViewById(R.id.button_pick_maplocation));

		ZFakeActivity pick = mActivity.getTopFakeActivity();
		assertTrue(pick instanceof BaiduMapLocationPickActivity);
		assertEquals("My Location", pick.getTitle());
		// no fix: no address, nothing to send, no failure told
		assertNull(TeampelHost.titleBarItem(pick, Button.class, "Send"));
		// Every dialog Robolectric recorded must be closed by now; this is how the test checks
		// that no loading or failure dialog is left on screen.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());

		// Back from the picker returns to the personal chat screen once the looper has idled.
		mActivity.onBackPressed();
		TeampelHost.idle();
		assertTrue(mActivity.getTopFakeActivity() instanceof TeampelPersonalChatActivity);
	}

	@Test
	public void aLocationMessageOpensTheLocationItHolds() throws Exception
	{
		// Bob has sent a location
		JSONObject location = new JSONObject().put("longitude", 116.3975).put("latitude", 39.9087)
				.put("name", "Tiananmen Square").put("address", "Dongcheng, Beijing");
		// The message is appended to the stub data before the chat opens, so the chat loads it
		// together with the seeded messages.
		CoreData.data().getJSONArray("messages").put(new JSONObject().put("handle", 299).put("session", 101)
				.put("id", 4).put("from", 2).put("time", 1765958500L).put("text", "").put("location", location));
		ZFakeActivity chat = openBobsChat();
		ListView messages = (ListView)chat.findViewById(R.id.message_list);
		// populateItems lays out the list's rows so getChildAt can reach them; the test takes the
		// fourth row as the appended location message.
		shadowOf(messages).populateItems();
		TeampelHost.tap(messages.getChildAt(3).findViewById(R.id.content_image));

		ZFakeActivity show = mActivity.getTopFakeActivity();
		assertTrue(show instanceof BaiduMapLocationShowActivity);
		assertEquals("Location", show.getTitle());
		// mTarget is private, so it is read by reflection to check the name, address and longitude
		// taken from the message.
		TeampelMapLocation target = ReflectionHelpers.getField(show, "mTarget");
		assertEquals("Tiananmen Square", target.getmName());
		assertEquals("Dongcheng, Beijing", target.getmAddress());
		// A tolerance of 1e-9 lets the double compare exactly enough for the value stored in the
		// JSON.
		assertEquals(116.3975, target.getCoordinate().getmLongitude(), 1e-9);
		// the name shows with the way there, which waits for one's own fix
		assertFalse(TeampelHost.texts(show.getContainerView()).contains("Tiananmen"));
	}
}
