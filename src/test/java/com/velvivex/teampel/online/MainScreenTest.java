/*
 * Drives the logged-in main screen through Robolectric: each test starts from a MainActivity where
 * alice is already logged in, and ends by tearing the same controller down. Screens live on
 * MainActivity's stack of fake activities and are read with getTopFakeActivity. After each action
 * the tests let queued work run with TeampelHost.idle, then check views, toasts and dialogs. They
 * cover the session list, the nine drawer entries, logout and kick-out, a notification tap
 * scrolling sessions back to the top, and the no-network notice, including across recreation.
 */
package com.velvivex.teampel.online;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.NotificationReceive;
import com.velvivex.teampel.R;
import com.velvivex.teampel.group.GroupListActivity;
import com.velvivex.teampel.corestub.ShadowApplicationWrapper;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.login.LoginFakeActivity;
import com.velvivex.teampel.me.MeActivity;
import com.velvivex.teampel.note.NoteCatalogListActivity;
import com.velvivex.teampel.people.PeopleActivity;
import com.velvivex.teampel.project.ProjectListActivity;
import com.velvivex.teampel.broadcast.TeampelBroadcastActivity;
import com.velvivex.teampel.filelist.TeampelFileListActivity;
import com.velvivex.teampel.setting.SettingFakeActivity;
import com.velvivex.teampel.vote.TeampelVoteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Created anew for each test by logIn and torn down by stop, so any test that replaces it must
	 * leave a live controller behind for stop.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	/**
	 * Runs before every test, so each one begins online as alice on the session list.
	 */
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
		// Walks the lifecycle to the end so no activity outlives its test.
		mController.pause().stop().destroy();
	}

	@Test
	public void loginLeadsToTheSessionListAndTheDrawerOpensEachScreen()
	{
		ZFakeActivity online = mActivity.getTopFakeActivity();
		assertTrue(online instanceof OnlineFakeActivity);
		assertTrue(mActivity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

		ListView sessions = (ListView)online.findViewById(R.id.sessionlistview);
		// Row views exist only after populateItems; without it getChildAt(0) below would have no
		// row to read.
		shadowOf(sessions).populateItems();
		assertEquals(3, sessions.getCount());
		assertEquals("Bob Li", ((TextView)sessions.getChildAt(0).findViewById(R.id.session_title)).getText().toString());

		ListView drawer = (ListView)online.findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		// The drawer's rows in order: index i here must match row i, and the count check fails if
		// the drawer gains or loses a row.
		Class<?>[] screens = {MeActivity.class, ProjectListActivity.class, PeopleActivity.class,
				NoteCatalogListActivity.class, TeampelBroadcastActivity.class, GroupListActivity.class,
				TeampelVoteActivity.class, TeampelFileListActivity.class, SettingFakeActivity.class};
		assertEquals(screens.length, drawer.getCount());
		for (int i = 0; i < screens.length; i++)
		{
			// Cleared before each click, as every click helper in these tests does, so each click
			// begins with no stored first-click time.
			OnOneClickListener.mFirstClickDateTime = null;
			shadowOf(drawer).performItemClick(i);
			TeampelHost.idle();
			ZFakeActivity screen = mActivity.getTopFakeActivity();
			assertEquals(screens[i], screen.getClass());
			// Each screen is closed again so the next click starts from the session list, which
			// the check after the loop confirms.
			screen.finish();
			TeampelHost.idle();
		}
		assertTrue(mActivity.getTopFakeActivity() instanceof OnlineFakeActivity);
	}

	@Test
	public void logoutAndKickOutBringTheLoginScreenBack()
	{
		mActivity.doLogout();
		TeampelHost.idle();
		assertFalse(LoginFakeActivity.isOnline());
		assertTrue(mActivity.getTopFakeActivity() instanceof LoginFakeActivity);

		TeampelHost.logIn(mActivity, "alice", "alice-pw");
		assertTrue(mActivity.getTopFakeActivity() instanceof OnlineFakeActivity);
		// A kick-out is raised with the error code rather than through doLogout, and must also
		// land on the login screen, with its own toast.
		ShadowApplicationWrapper.kickOut(ApplicationWrapper.GGERR_KickOut);
		TeampelHost.idle();
		assertTrue(mActivity.getTopFakeActivity() instanceof LoginFakeActivity);
		assertEquals("You were logged out because your account logged in elsewhere.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNotificationsTapShowsTheSessionsFromTheTop() throws Exception
	{
		// Twenty sessions with handles 200 to 219 and names Bob 0 to Bob 19 make the list long
		// enough to scroll.
		for (int i = 0; i < 20; i++)
			TeampelHost.sessionArrives(200 + i, "session.personalchat", "10002", "Bob " + i);
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.sessionlistview);
		// Selecting position 20 scrolls the list, so before the notification its first visible row
		// is past 0.
		sessions.setSelection(20);
		TeampelHost.idle();
		assertTrue(sessions.getFirstVisiblePosition() > 0);

		// The activity goes to the background before the notification intent arrives and comes
		// back after, as a tap from the notification shade would.
		mController.pause().stop();
		new NotificationReceive().onReceive(mActivity, new Intent("com.velvivex.teampel.action.NotificationReceive"));
		mController.restart().resume();
		TeampelHost.idle();
		// The same ListView is checked after the restart: it must be scrolled back so that row 0
		// is the first visible one.
		assertEquals(0, sessions.getFirstVisiblePosition());
	}

	@Test
	public void theSessionListTellsWhileTheNetworkIsOff()
	{
		View tip = mActivity.getTopFakeActivity().findViewById(R.id.sessionnettip_layout);
		assertEquals(View.GONE, tip.getVisibility());

		// Off shows the tip, and on hides it again.
		networkChanges(NetworkInfo.State.DISCONNECTED);
		assertEquals(View.VISIBLE, tip.getVisibility());
		networkChanges(NetworkInfo.State.CONNECTED);
		assertEquals(View.GONE, tip.getVisibility());
	}

	/** The device's mobile network goes to the state, and the device says so. */
	private void networkChanges(NetworkInfo.State state)
	{
		// The manager's active network and the broadcast's extra carry the same NetworkInfo, so a
		// receiver that reads either one sees the same state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, state);
		shadowOf((ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		TeampelHost.idle();
	}

	@Test
	public void theNoNetworkNoticeStaysWhenTheScreenIsRecreated()
	{
		networkChanges(NetworkInfo.State.DISCONNECTED);
		// Drawer row 8 is the settings screen, the last of the nine checked above; its row 1 opens
		// the screen whose password fields are filled below.
		TeampelHost.clickRow((ListView)TeampelHost.openDrawerItem(mActivity, 8).findViewById(R.id.settinglistview), 1);
		ZFakeActivity change = mActivity.getTopFakeActivity();
		((EditText)change.findViewById(R.id.changepwd_oldpwd_edit)).setText("alice-pw");
		((EditText)change.findViewById(R.id.changepwd_newpwd_edit)).setText("new-pw");
		((EditText)change.findViewById(R.id.changepwd_confirmnewpwd_edit)).setText("new-pw");
		// Saving while offline shows the network_not_available alert.
		TeampelHost.clickText(change, "Save");
		assertEquals(mActivity.getString(R.string.network_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// After recreate, the latest dialog must still be showing with the same message, so the
		// notice survives the activity being rebuilt.
		mController.recreate();
		TeampelHost.idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(mActivity.getString(R.string.network_not_available), shadowOf(notice).getMessage().toString());
	}
}
