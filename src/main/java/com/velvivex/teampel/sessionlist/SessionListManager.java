package com.velvivex.teampel.sessionlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.login.LoginWrapper;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.people.PeopleActivity;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

/**
 * The session list of the main screen: one row per session of the core's list, a tip while the
 * server cannot be reached, a blank page while there is no session. A click opens the session, a
 * long click offers to delete it.
 */
public class SessionListManager implements SessionListWrapper.ISessionListObserver
{
	private ZRealActivity mActivity = null;
	private ListView mListView = null;
	private SessionListAdapter mAdapter = null;
	private LinearLayout mNetTipLayout = null;
	private LinearLayout mBlankLayout = null;
	private SessionListLoading mLoading = null;
	private AlertDialog mMenuDialog = null;
	private StateChangeHandler mStateChangeHandler = new StateChangeHandler();
	
	/**
	 * The native pointers of the sessions shown, in the core's order.
	 */
	private long[] mSessions = new long[0];
	
	public void Initilize(LinearLayout container, ZRealActivity activity)
	{
		Utility.OutputDebug("SessionListManager.Initilize");
		
		mActivity = activity;
		
		View view = activity.getLayoutInflater().inflate(R.layout.sessionlist, null);
		container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		mNetTipLayout = (LinearLayout) view.findViewById(R.id.sessionnettip_layout);
		mBlankLayout = (LinearLayout) view.findViewById(R.id.sessionblank_layout);
		mLoading = new SessionListLoading(view);
		
		Button btnFindContact = (Button) view.findViewById(R.id.sessionblank_findconstract);
		// Viewers have no contact list to go to, as in the drawer menu.
		if (PeopleWrapper.isSelfViewer())
			btnFindContact.setVisibility(View.GONE);
		btnFindContact.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				mActivity.startFakeActivity(new PeopleActivity(true));
			}
		});
		
		mAdapter = new SessionListAdapter();
		mListView = (ListView) view.findViewById(R.id.sessionlistview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new SessionOnItemClickListener());
		mListView.setOnItemLongClickListener(new SessionOnItemLongClickListener());
		
		SessionListWrapper.addSessionListObserver(this);
		LoginWrapper.registerStateChangeHandler(mStateChangeHandler);
		
		reloadSessions();
		updateState();
	}
	
	public void Uninitilize()
	{
		Utility.OutputDebug("SessionListManager.Uninitilize");
		
		LoginWrapper.unRegisterStateChangeHandler(mStateChangeHandler);
		SessionListWrapper.removeSessionListObserver(this);
		dismissMenu();
	}
	
	/**
	 * Nothing of the list's own is open that back would close, so back always goes on.
	 */
	public boolean onBackPressed()
	{
		return false;
	}
	
	/**
	 * The sessions belong to the account that logs out; none is shown after it.
	 */
	public void onPreLogout()
	{
		dismissMenu();
		mSessions = new long[0];
		mAdapter.notifyDataSetChanged();
	}
	
	public void scrollToTop()
	{
		mListView.setSelection(0);
	}
	
	@Override
	public void onSessionListChanged()
	{
		reloadSessions();
	}
	
	private void reloadSessions()
	{
		// The same flag for the count and the indices, as the forward chooser does.
		int count = SessionListWrapper.getSessionCount(false);
		long[] sessions = new long[count];
		for (int i = 0; i < count; i++)
		{
			sessions[i] = SessionListWrapper.getSessionByIndex(false, i);
		}
		mSessions = sessions;
		
		mAdapter.notifyDataSetChanged();
		
		mBlankLayout.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
		mListView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * The tip while the server cannot be reached, the loading sign while logging in.
	 */
	private void updateState()
	{
		mNetTipLayout.setVisibility(SessionListWrapper.isNetConnectFailed() ? View.VISIBLE : View.GONE);
		mLoading.Show(ApplicationWrapper.GetGaaihoGoState() == ApplicationWrapper.GGS_Logining);
	}
	
	private void dismissMenu()
	{
		if (mMenuDialog != null)
		{
			mMenuDialog.dismiss();
			mMenuDialog = null;
		}
	}
	
	private String formatSessionTime(long time)
	{
		// 0: the session has no message yet
		if (time == 0)
			return "";
		
		// Today the time, yesterday a word, this year the date, before it the date with the year.
		int formatID;
		if (MobileMessageWrapper.isToday(time))
			formatID = R.string.sessionlist_timeformat;
		else if (MobileMessageWrapper.isYesterday(time))
			formatID = R.string.sessionlist_yesterday;
		else if (MobileMessageWrapper.isThisYear(time))
			formatID = R.string.sessionlist_dateformat;
		else
			formatID = R.string.sessionlist_longdate;
		
		return JavaNativeWrapper.NativeFormatTime(time, mActivity.getString(formatID));
	}
	
	private class SessionOnItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			if (pos < 0 || pos >= mSessions.length)
				return;
			
			long session = mSessions[pos];
			// The core activates the session and the platform bridge opens its screen.
			SessionListWrapper.openSessionByID(SessionListWrapper.getSessionType(session),
					SessionListWrapper.getSessionID(session));
		}
	}
	
	private class SessionOnItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
		{
			if (pos < 0 || pos >= mSessions.length)
				return false;
			
			final long session = mSessions[pos];
			dismissMenu();
			mMenuDialog = new AlertDialog.Builder(mActivity)
				.setTitle(SessionListWrapper.getSessionTitle(session))
				.setItems(R.array.sessionmenu_deleteitem, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// item 0: delete
						if (which == 0)
							SessionListWrapper.removeSession(session);
					}
				})
				.create();
			mMenuDialog.show();
			return true;
		}
	}
	
	private final class ViewHolder
	{
		public TeampelImageView bigIcon;
		public ImageView stateIcon;
		public TextView title;
		public TextView date;
		public ImageView draft;
		public TextView msg;
		public ImageView at;
		public SessionNumView num;
	}
	
	private class SessionListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mSessions.length;
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mActivity.getLayoutInflater().inflate(R.layout.sessionlist_item, null);
				holder = new ViewHolder();
				holder.bigIcon = (TeampelImageView) convertView.findViewById(R.id.session_bigicon);
				holder.stateIcon = (ImageView) convertView.findViewById(R.id.session_stateicon);
				holder.title = (TextView) convertView.findViewById(R.id.session_title);
				holder.date = (TextView) convertView.findViewById(R.id.session_date);
				holder.draft = (ImageView) convertView.findViewById(R.id.session_draft);
				holder.msg = (TextView) convertView.findViewById(R.id.session_msg);
				holder.at = (ImageView) convertView.findViewById(R.id.session_at);
				holder.num = (SessionNumView) convertView.findViewById(R.id.session_num);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			long session = mSessions[position];
			
			// Every field is set on each bind, since rows are recycled.
			setIcon(session, holder);
			holder.title.setText(SessionListWrapper.getSessionTitle(session));
			holder.date.setText(formatSessionTime(SessionListWrapper.getSessionTime(session)));
			
			// An unsent draft shows in place of the last message.
			String draft = SessionListWrapper.getLastDraft(session);
			if (draft != null && draft.length() > 0)
			{
				holder.draft.setVisibility(View.VISIBLE);
				holder.msg.setText(draft);
			}
			else
			{
				holder.draft.setVisibility(View.GONE);
				holder.msg.setText(SessionListWrapper.getSessionLastMessage(session));
			}
			
			holder.at.setVisibility(SessionListWrapper.isSessionAtMe(session) ? View.VISIBLE : View.GONE);
			
			int unread = SessionListWrapper.getSessionUnreadCount(session);
			if (unread > 0)
			{
				holder.num.setText(String.valueOf(unread));
				holder.num.setDrawableID(holder.num.getContext(), R.drawable.unreadbk_left);
				holder.num.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.num.setVisibility(View.INVISIBLE);
				holder.num.setDrawableID(holder.num.getContext(), 0);
			}
			
			return convertView;
		}
		
		/**
		 * A personal chat shows its peer's icon and state; other sessions the icon the core names.
		 */
		private void setIcon(long session, ViewHolder holder)
		{
			holder.stateIcon.setVisibility(View.INVISIBLE);
			holder.bigIcon.setGray(false);
			
			TeampelUser user = null;
			if ("session.personalchat".equals(SessionListWrapper.getSessionType(session)))
				user = TUserWrapper.userFromPeerIDNoCreate(SessionListWrapper.getSessionPeerID(session));
			
			if (user != null)
			{
				holder.bigIcon.setUserIcon(user, true);
				// Busy goes before away; an offline user shows no state.
				if (user.isOnline() && user.isBusy())
				{
					holder.stateIcon.setImageResource(R.drawable.busy);
					holder.stateIcon.setVisibility(View.VISIBLE);
				}
				else if (user.isOnline() && user.isAway())
				{
					holder.stateIcon.setImageResource(R.drawable.away);
					holder.stateIcon.setVisibility(View.VISIBLE);
				}
				return;
			}
			
			String icon = SessionListWrapper.getSessionIcon(session);
			if (icon == null || icon.isEmpty())
				holder.bigIcon.setImageResource(R.drawable.contact);
			else if (icon.equalsIgnoreCase("message_project"))
				holder.bigIcon.setImageResource(R.drawable.message_project);
			else if (icon.equalsIgnoreCase("message_group"))
				holder.bigIcon.setImageResource(R.drawable.message_group);
			else if (icon.equalsIgnoreCase("message_vote"))
				holder.bigIcon.setImageResource(R.drawable.message_vote);
			else if (icon.equalsIgnoreCase("message_broadcast"))
				holder.bigIcon.setImageResource(R.drawable.message_broadcast);
			else
				holder.bigIcon.setBitmapFile(icon);
		}
	}
	
	/**
	 * A login state change may bring the server back or lose it.
	 */
	private class StateChangeHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			updateState();
		}
	}
}
