package com.velvivex.teampel.online;

import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.group.GroupListActivity;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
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
	}

	@Test
	public void loginLeadsToTheSessionListAndTheDrawerOpensEachScreen()
	{
		ZFakeActivity online = mActivity.getTopFakeActivity();
		assertTrue(online instanceof OnlineFakeActivity);
		assertTrue(mActivity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

		ListView sessions = (ListView)online.findViewById(R.id.sessionlistview);
		shadowOf(sessions).populateItems();
		assertEquals(3, sessions.getCount());
		assertEquals("Bob Li", ((TextView)sessions.getChildAt(0).findViewById(R.id.session_title)).getText().toString());

		ListView drawer = (ListView)online.findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		Class<?>[] screens = {MeActivity.class, ProjectListActivity.class, PeopleActivity.class,
				NoteCatalogListActivity.class, TeampelBroadcastActivity.class, GroupListActivity.class,
				TeampelVoteActivity.class, TeampelFileListActivity.class, SettingFakeActivity.class};
		assertEquals(screens.length, drawer.getCount());
		for (int i = 0; i < screens.length; i++)
		{
			OnOneClickListener.mFirstClickDateTime = null;
			shadowOf(drawer).performItemClick(i);
			TeampelHost.idle();
			ZFakeActivity screen = mActivity.getTopFakeActivity();
			assertEquals(screens[i], screen.getClass());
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
		PlatformBridge.onKickout();
		TeampelHost.idle();
		assertTrue(mActivity.getTopFakeActivity() instanceof LoginFakeActivity);
	}
}
