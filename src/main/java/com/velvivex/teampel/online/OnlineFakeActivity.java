/*
 * Runs the main online screen inside a host real activity: it inflates a layout with a slide-out
 * left drawer and a session list, and it watches group and project lists so that removals raise a
 * notice dialog. It is also the front end for SIP phone calls. It registers with SipPhoneBridge
 * for login events and makes itself the event sink of the static SipSessionView, so login invites,
 * call invites and outgoing calls all pass through it into that shared session view. onCreate
 * registers observers, handlers and listeners that onDestroy removes again. onFakePreLogout
 * dismisses every dialog and force-closes any phone session before logout.
 */
package com.velvivex.teampel.online;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.group.GroupData;
import com.velvivex.teampel.group.GroupListData;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.sessionlist.SessionListManager;
import com.velvivex.teampel.sipphone.SipLoginActivity;
import com.velvivex.teampel.sipphone.SipLoginInviteDialog;
import com.velvivex.teampel.sipphone.SipPhoneBridge;
import com.velvivex.teampel.sipphone.SipPhoneInviteDialog2;
import com.velvivex.teampel.sipphone.SipSession;
import com.velvivex.teampel.sipphone.SipSessionView;
import com.velvivex.teampel.sipphone.SipUtility;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class OnlineFakeActivity extends TeampelFakeActivity implements GroupListData.GroupListChangeObserver,
		ProjectListData.ProjectListChangeObserver, SipPhoneBridge.SipLoginEvent, SipUtility.SipLoginInviteEvent,
		SipUtility.SipPhoneInviteViewEvent, SipSessionView.SipSessionViewEvent {
	/**
	 * Static count of live instances across the process: onCreate adds one and onDestroy subtracts
	 * one, so two creates and one destroy leave 1. It is only written to the debug log.
	 */
	public static int screatenum = 0;
	private DrawerLayout mDrawerLayout;
	private SlideMenuView mSlideMenuView;

	private TeampelAlertDialog mCloseGroupDlg = null;
	private TeampelAlertDialog mCloseProjectDlg = null;

	private SessionListManager mSessionList;

	private SipLoginInviteDialog mLoginInviteDlg = null;
	private SipPhoneInviteDialog2 mPhoneInviteDlg = null;

	/**
	 * Guards the static observer lists so that onCreate adds this object to GroupListData and
	 * ProjectListData once, and onDestroy removes it once.
	 */
	private boolean mRegister = false;

	/**
	 * Handle returned by RegisterLoginEvent; 0 means not registered, so onDestroy unregisters only
	 * a nonzero handle and then resets it to 0.
	 */
	private long mSipLoginHandler = 0;

	private DrawerLayout.DrawerListener mDrawListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View contentView = getRealActivity().getLayoutInflater().inflate(R.layout.online, null);

		mDrawerLayout = (DrawerLayout) contentView.findViewById(R.id.drawer_layout);
		mDrawListener = new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View arg0, float arg1) {
				Utility.OutputDebug("onDrawerSlide");
			}

			@Override
			public void onDrawerOpened(View arg0) {
				Utility.OutputDebug("onDrawerOpened");
				if(mSlideMenuView!=null){
					mSlideMenuView.notifyStateChange();
				}

			}

			@Override
			public void onDrawerClosed(View arg0) {
				Utility.OutputDebug("onDrawerClosed");
			}

			@Override
			public void onDrawerStateChanged(int arg0) {
				Utility.OutputDebug("onDrawerStateChanged " + arg0);
			}

		};

		// The side menu is built on the drawer pane of the inflated view before setContentView;
		// the later findViewById lookups for showleft and maincontainer search the content set
		// here.
		mSlideMenuView = new SlideMenuView(this, contentView.findViewById(R.id.left_drawer));
		setContentView(contentView);
		mDrawerLayout.setDrawerListener(mDrawListener);

		OnlineOnClickListener onlinelistener = new OnlineOnClickListener();

		ImageButton btnshowleft = (ImageButton) findViewById(R.id.showleft);
		// The button is looked up by id and wired only if the layout has it, so a missing button
		// leaves the drawer openable only by swipe.
		if (btnshowleft != null) {
			btnshowleft.setOnClickListener(onlinelistener);
		}

		mSessionList = new SessionListManager();

		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.maincontainer);
		// The session list fills the main container; onDestroy pairs this with Uninitilize.
		mSessionList.Initilize(mainContainer, getRealActivity());

		if (!mRegister) {
			mRegister = true;
			GroupListData.addGroupListObserver(this);
			ProjectListData.addProjectListObserver(this);

		}

		screatenum++;
		Utility.OutputDebug("OnlineFakeActivity onCreate " + screatenum);

		// Both notice dialogs are created once with empty text; the list-change callbacks set the
		// message just before each show, and OK does nothing extra.
		mCloseGroupDlg = new TeampelAlertDialog(getRealActivity(), "", GDialogIds.DIALOG_ID_GROUP_CLOSE,
				new TeampelAlertDialog.OnAlertBtnClickListener() {

					@Override
					public void onClickOKBtn(int dialogid) {
					}
				});

		mCloseProjectDlg = new TeampelAlertDialog(getRealActivity(), "", GDialogIds.DIALOG_ID_PROJECT_CLOSE,
				new TeampelAlertDialog.OnAlertBtnClickListener() {

					@Override
					public void onClickOKBtn(int dialogid) {
					}
				});

		// The SipSessionView singleton is created only if absent, so it can outlive this instance;
		// this instance then replaces any earlier event sink with itself.
		mSipLoginHandler = SipPhoneBridge.RegisterLoginEvent(this);
		if (SipSessionView.mSipSessionView == null) {
			SipSessionView.mSipSessionView = new SipSessionView();
		}
		SipSessionView.mSipSessionViewEvent = this;

		// This handler's only work is forwarding pause and resume of the real activity to the
		// shared session view.
		mEventHandlers.add(new MyFakeActivityEventHandler());
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawer(findViewById(R.id.left_drawer));
	}

	@Override
	public boolean onBackPressed() {
		// The session list gets the first chance at Back; when it reports true, the event stops
		// here.
		if (mSessionList.onBackPressed()) {
			return true;
		}

		return super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		Utility.OutputError("Online Activity " + "onDestroy");
		if (mRegister) {
			mRegister = false;
			GroupListData.removeGroupListObserver(this);
			ProjectListData.removeProjectListObserver(this);
		}

		mSlideMenuView.onActivityDestroy();

		screatenum--;
		Utility.OutputDebug("OnlineFakeActivity onDestroy " + screatenum);

		if (mSipLoginHandler != 0) {
			SipPhoneBridge.UnRegisterLoginEvent(mSipLoginHandler);
			mSipLoginHandler = 0;
		}
		// Clears the sink only if it still points here, so a newer instance that replaced it keeps
		// receiving session view events.
		if (SipSessionView.mSipSessionViewEvent == this) {
			SipSessionView.mSipSessionViewEvent = null;
		}

		mSessionList.Uninitilize();
		super.onDestroy();
	}

	@Override
	public void onGroupListChanged(int type, int result, int groupID, boolean firstquery) {
		// type 5: the group was removed
		if (type == GroupListData.GroupListChange_RemoveGroup && !firstquery) {
			GroupData group = GroupListData.getGroupFromID(groupID);
			if (group != null) {
				String text;
				if (group.isRemoveGroupByLeave()) {
					text = getRealActivity().getString(R.string.group_remove_leave_notify,
							group.getName());
				}
				else if (group.isRemoveGroupBySelfLeave()) {
					text = getRealActivity().getString(R.string.group_remove_selfleave_notify,
							group.getName());
				}
				else {
					text = getRealActivity().getString(R.string.group_chat_groupclose,
							group.getName());
				}

				mCloseGroupDlg.setMsg(text);
				mCloseGroupDlg.showDialog();
			}
		}
	}

	@Override
	public void onProejctListChanged(int type, int result, int prjID, boolean firstquery) {
		// type 5: the project was removed
		if (ProjectListData.ProjectListChange_RemoveProject == type && !firstquery) {
			ProjectData project = ProjectListData.getProjectFromID(prjID);
			if (project != null) {
				String text;
				if (project.isRemoveProjectByLeave()) {
					text = getRealActivity().getString(R.string.project_remove_leave_notify,
							project.getName());
				}
				else if (project.isRemoveProjectBySelfLeave()) {
					text = getRealActivity().getString(R.string.project_remove_selfleave_notify,
							project.getName());
				}
				else {
					text = getRealActivity().getString(R.string.prj_error_projectclosed,
							project.getName());
				}

				mCloseProjectDlg.setMsg(text);
				mCloseProjectDlg.showDialog();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog d = null;
		// Each dialog ID is routed to the helper that owns it; any other ID returns null.
		switch (id) {
		case GDialogIds.DIALOG_ID_GROUP_CLOSE:
			d = mCloseGroupDlg.onCreateDialog(id, args);
			break;
		case GDialogIds.DIALOG_ID_PROJECT_CLOSE:
			d = mCloseProjectDlg.onCreateDialog(id, args);
			break;
		case GDialogIds.DIALOG_ID_SIP_LOGIN_INVITE:
			d = mLoginInviteDlg.onCreateDialog(id, args);
			break;
		default:
			break;
		}
		return d;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Always false: no per-show preparation is done here.
		return false;
	}

	private class OnlineOnClickListener extends OnOneClickListener {
		@Override
		public void onOneClick(View v) {
			switch (v.getId()) {
			case R.id.showleft:
				// START is the leading edge, the same edge as the left drawer pane on
				// left-to-right layouts.
				mDrawerLayout.openDrawer(Gravity.START);
				break;
			default:
				break;
			}
		}
	}

	private class MyFakeActivityEventHandler implements ZFakeActivity.IFakeActivityEventHandler {
		@Override
		public void onFakeActivityStart(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityRestart(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityStop(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityPause(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityResume(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityCreate(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityDestroy(ZFakeActivity fakeActivity) {
		}

		@Override
		public boolean onFakeActivityBackPressed(ZFakeActivity fakeActivity) {
			return false;
		}

		@Override
		public boolean onRealActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
		}

		@Override
		public void onRealActivityPause() {
			// Pause and resume reach the session view only while the static instance exists, for
			// example not after CloseSessionView has cleared it.
			if (SipSessionView.mSipSessionView != null) {
				SipSessionView.mSipSessionView.OnPause();
			}
		}

		@Override
		public void onRealActivityResume() {
			if (SipSessionView.mSipSessionView != null) {
				SipSessionView.mSipSessionView.OnResume();
			}
		}
	}

	@Override
	public void onFakePreLogout() {
		// The base class runs first. CloseSessionView comes last: it force-closes all phones and
		// drops the shared session view, which the next onCreate rebuilds.
		super.onFakePreLogout();
		mSlideMenuView.onPreLogout();
		mCloseGroupDlg.dismissDialog();
		mCloseProjectDlg.dismissDialog();
		mSessionList.onPreLogout();
		CloseLoginInviteView();
		ClosePhoneInviteView();
		CloseSessionView();
	}

	public void onPushAction() {
		// Skips the scroll if onCreate has not yet set up the session list.
		if (mSessionList != null) {
			mSessionList.scrollToTop();
		}
	}

	@Override
	public void OnLoginResult(int result, boolean keepAlive) {

	}

	@Override
	public void OnSipTryLogin() {
		// Each call pushes a new SipLoginActivity on top.
		startFakeActivity(new SipLoginActivity());
	}

	@Override
	public void OnSipLoginInvite(long userID) {
		Utility.OutputError("Online Activity got " + "OnSipLoginInvite, user id=" + userID);
		// The peer ID is mapped to a user; IDs with no known user are ignored.
		TeampelUser user = TUserWrapper.userFromPeerID(userID);
		if (user != null) {
			CreateLoginInviteView(user);
		}

	}

	public void CloseLoginInviteView() {
		if (mLoginInviteDlg != null) {
			mLoginInviteDlg.dismissDialog();
		}
		// Nulled in every case, so the next CreateLoginInviteView builds a fresh dialog.
		mLoginInviteDlg = null;
	}

	public void CreateLoginInviteView(TeampelUser user) {
		// Only one login invite dialog at a time; further invites are dropped while one is open.
		if (mLoginInviteDlg == null) {
			mLoginInviteDlg = new SipLoginInviteDialog(getRealActivity(), this);
			mLoginInviteDlg.setRemoteUser(user);
			mLoginInviteDlg.showDialog();
		}
	}

	@Override
	public void LoginInvite_OnLogin() {
		Utility.OutputError("Online Activity got sip LoginInvite_OnLogin");
		ZFakeActivity top = getRealActivity().getTopFakeActivity();
		// Left empty on purpose so that a second login screen is not stacked over an existing one.
		if (top != null && top instanceof SipLoginActivity) {
			// the login screen is already on top
		}
		else {
			startFakeActivity(new SipLoginActivity());
		}
		mLoginInviteDlg.dismissDialog();
		mLoginInviteDlg = null;
	}

	@Override
	public void LoginInvite_OnClose() {
		Utility.OutputError("Online Activity got sip LoginInvite_OnClose");
		mLoginInviteDlg.dismissDialog();
		mLoginInviteDlg = null;
	}

	public void ClosePhoneInviteView() {
		if (mPhoneInviteDlg != null) {
			mPhoneInviteDlg.dismissDialog();
		}
		mPhoneInviteDlg = null;
	}

	public void CreatePhoneInviteView(SipSession session) {
		if (mPhoneInviteDlg == null) {
			mPhoneInviteDlg = new SipPhoneInviteDialog2(getRealActivity(), this);
			// The dialog works on the native session handle rather than on the wrapper.
			mPhoneInviteDlg.SetSession(session.mNativeSession);
			mPhoneInviteDlg.showDialog();
		}
	}

	@Override
	public boolean PhoneInvite_OnAccept(SipSession session) {
		// Acceptance is handed to the session view, and the invite dialog is then closed; this
		// always returns false.
		if (SipSessionView.mSipSessionView != null) {
			SipSessionView.mSipSessionView.PhoneInvite_OnAccept(session);
		}
		ClosePhoneInviteView();
		return false;
	}

	@Override
	public void PhoneInvite_OnClose(SipSession session) {

		if (SipSessionView.mSipSessionView != null) {
			SipSessionView.mSipSessionView.PhoneInvite_OnClose(session);
		}
		ClosePhoneInviteView();
	}

	@Override
	public boolean SipSession_OnInvite(SipSession session, boolean iscanceled) {
		// Invites are acted on only when the session view tracks no session or a different native
		// session. A new invite shows the dialog, and a cancelled one closes it.
		if (SipSessionView.mSession == null
				|| session.mNativeSession != SipSessionView.mSession.mNativeSession) {
			if (!iscanceled) {
				CreatePhoneInviteView(session);
			} else {
				ClosePhoneInviteView();
			}
		}
		return false;
	}

	public void CloseSessionView() {
		// Phones in the bridge are closed first, then the view itself; nulling the static lets
		// onCreate build a fresh SipSessionView later.
		SipPhoneBridge.ForceClosePhones();
		if (SipSessionView.mSipSessionView != null) {
			SipSessionView.mSipSessionView.ForceClose();
		}
		SipSessionView.mSipSessionView = null;
	}

	public void CallTo(TeampelUser user) {
		// Checks run in order: own SIP support, the target's support, network, an existing session
		// with this user, any other session, then the start itself. Each failure logs and returns
		// without calling.
		if (!SipPhoneBridge.SelfSupportSipPhone()) {
			Utility.OutputError("Online Activity sip CallTo " + user.getShowName()
					+ "fail because self not support sip");
			return;
		}

		if (!SipPhoneBridge.UserSupportSipPhone(user)) {
			Utility.OutputError("Online Activity sip CallTo " + user.getShowName()
					+ "fail because target user not support sip");
			return;
		}
		if (!TeampelNetState.isNetConnectedEx(getRealActivity())) {
			Utility.OutputError("Online Activity sip CallTo " + user.getShowName()
					+ "fail because network ");
			return;
		}

		// If a session with this user already exists, its view is brought back instead of starting
		// a second call.
		if (SipPhoneBridge.IsUserInSession(user.getUserId())) {
			if (SipSessionView.mSipSessionView != null) {
				SipSessionView.mSipSessionView.Restore();
			}
			return;
		}

		// Only one session is allowed at a time, so a call to anyone while another session runs
		// only shows a toast.
		if (SipPhoneBridge.GetSessionCount() > 0) {
			Utility.OutputError("Online Activity sip CallTo " + user.getShowName()
					+ "fail because GetSessionCount > 0");
			Toast.makeText(getRealActivity(),R.string.sip_phone_startexist, Toast.LENGTH_SHORT).show();
			return;
		}

		long session = SipPhoneBridge.StartPhone(user.getUserId());
		// A 0 handle from StartPhone means no session was created.
		if (session == 0) {
			Utility.OutputError("Online Activity sip CallTo " + user.getShowName()
					+ "fail because StartPhone fail");
			return;
		}

		// A temporary wrapper used to read the state; it is released on both the abort path and
		// the success path.
		SipSession sipsession = new SipSession(session);
		// state 1: session is waiting for login
		if (sipsession.GetSessionState() == SipPhoneBridge.SSS_WaitLogin) {
			Utility.OutputError("Online Activity sip CallTo " + user.getShowName()
					+ "fail because SSS_WaitLogin");
			sipsession.Close();
			SipSession.ReleaseSession(sipsession);
			return;
		}
		// The session view receives the raw native handle; only the local wrapper is released
		// afterwards.
		SipSessionView.mSipSessionView.CallOut(session);

		SipSession.ReleaseSession(sipsession);
	}
}
