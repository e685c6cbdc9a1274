/*
 * Lists who voted for one option of a vote, using a vote handle that the constructor add-refs and
 * releaseVoteInfo releases on destroy or pre-logout. A negative option index means the
 * unknown-voters list, with no title row and no vote times. Otherwise row 0 is a title with the
 * voter count and option name, and the rows after it are voters. Each bound voter row registers a
 * user-data listener. Any vote or user event clears those listeners and calls
 * notifyDataSetChanged, so rebinding registers them again for the rows now shown.
 */
package com.velvivex.teampel.vote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;

import java.util.ArrayList;

public class TeampelVoteDetailActivity extends TeampelFakeActivity implements
		TeampelVoteWrapper.IVoteEventHandler
{
	private int mOption = 0;
	private long mVoteInfo = 0;
	private String mOptionName;
	private VoteDetailAdapter mListAdapter = null;
	protected ListView mListView = null;
	private ArrayList<TeampelUser> m_users;
	private UserDataChangedEvent m_userEvent;

	/**
	 * Fires for any user held in m_users and passes false, so rows are rebuilt without re-reading
	 * the title or percent.
	 */
	private class UserDataChangedEvent extends JniCppCallback
			implements
				TeampelUserList.TeampelUserDataChangeNotify
	{
		@Override
		public void onUserDataNotify(long type, int userid)
		{
			UpdateDetail(false);
		}
	};

	private static final String VOTERKEY_USER = "user";
	private static final String VOPTKEY_NAME = "name";
	private static final String VOPTKEY_PERCENT = "percent";

	public class VoteDetailAdapter extends ArrayAdapter<Object>
	{
		private static final String VOTERKEY_NAME = "name";
		private static final String VOTERKEY_TIME = "time";
		private int mVoterCount = 0;

		public VoteDetailAdapter(Context context)
		{
			super(context, 0);
		}

		/**
		 * Stores the voter count for the title row. For example, 3 voters give 4 rows: row 0 is
		 * the title and rows 1-3 are voter indices 0-2. With a negative option the count is
		 * returned as is.
		 */
		@Override
		public int getCount()
		{
			if (mOption < 0)
			{
				return TeampelVoteWrapper.getVoterCount(mVoteInfo, mOption);
			}
			else
			{
				mVoterCount = TeampelVoteWrapper.getVoterCount(mVoteInfo,
						mOption);
				return mVoterCount + 1;
			}
		}

		private View getTitleView(View convertView, ViewGroup parent)
		{
			Context context = mListView.getContext();
			convertView = createConvertView(context, convertView,
					R.layout.votedetail_title);

			// 设置标题
			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.detail_title);
			txtTitle.setText(context.getString(R.string.vote_detail_title,
					mVoterCount, mOptionName));

			return convertView;
		}

		private View getOptionView(int position, View convertView,
				ViewGroup parent)
		{
			JniParameter info = TeampelVoteWrapper.getVoterInfo(mVoteInfo,
					mOption, position);
			long voterID = info.getLongValue(VOTERKEY_USER);

			Context context = mListView.getContext();
			convertView = createConvertView(context, convertView,
					R.layout.votedetail_item);

			// Voter data is fetched from the wrapper on each bind; a voter id of 0 or less gets no
			// icon and no listener, only the name.
			if (voterID > 0)
			{
				TeampelUser user = TUserWrapper.userFromPeerID(voterID);

				// 设置头像
				TeampelImageView headIcon = (TeampelImageView) convertView
						.findViewById(R.id.headicon);
				headIcon.setUserIcon(user, true);

				// Tracked so unregisterUsersDataChangeNotify can later drop this listener.
				m_users.add(user);
				TeampelUserList.registerUserDataChangeNotify(user.getUserId(),
						m_userEvent);
			}

			// 设置姓名
			TextView txtName = (TextView) convertView
					.findViewById(R.id.voter_name);
			txtName.setText(info.getStringValue(VOTERKEY_NAME));

			// 设置时间
			TextView txtTime = (TextView) convertView
					.findViewById(R.id.vote_time);
			if (mOption < 0)
				txtTime.setText("");
			else
				txtTime.setText(context.getString(R.string.vote_time,
						info.getStringValue(VOTERKEY_TIME)));

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Unknown voters have no title row, so positions map straight to voter indices.
			if (mOption < 0)
				return getOptionView(position, convertView, parent);

			return position == 0
					? getTitleView(convertView, parent)
					: getOptionView(position - 1, convertView, parent);
		}
	}

	public TeampelVoteDetailActivity(long voteinfo, int option)
	{
		mOption = option;
		mVoteInfo = voteinfo;
		m_users = new ArrayList<TeampelUser>();
		m_userEvent = new UserDataChangedEvent();

		// Keeps the native vote handle alive for this screen; balanced by releaseVoteInfo.
		TeampelVoteWrapper.addrefVoteInfo(voteinfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.votedetail);
		enableTitleBar();
		showBackButton();

		// Must run before the adapter is set, because it fills mOptionName, which the title row
		// reads.
		UpdateTitle();

		mListView = (ListView) getView().findViewById(R.id.votedetail_view);
		mListAdapter = new VoteDetailAdapter(getRealActivity());
		mListView.setAdapter(mListAdapter);

		TeampelVoteWrapper.registerVoteEventHandler(this);
	}

	@SuppressLint("InflateParams")
	public View createConvertView(Context context, View view, int layoutID)
	{
		if (context == null)
			return null;

		// A recycled view is reused only when its id equals the requested layout id; otherwise a
		// fresh layout is inflated without a parent.
		boolean isIdentical = view != null && view.getId() == layoutID;

		if (!isIdentical)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(layoutID, null);
		}
		else
			return view;
	}

	public void UpdateTitle()
	{
		if (mOption < 0)
		{
			setTitle(getRealActivity().getResources().getString(
					R.string.vote_unknown_voters));
		}
		else
		{
			JniParameter info = TeampelVoteWrapper.getOptionInfo(mVoteInfo,
					mOption, false);
			String percent = info.getStringValue(VOPTKEY_PERCENT);
			mOptionName = info.getStringValue(VOPTKEY_NAME);

			// For example, option name Yes with percent 40% gives Yes(40%); an empty percent shows
			// the name alone.
			if (percent.isEmpty())
				setTitle(mOptionName);
			else
				setTitle(mOptionName + "(" + percent + ")");
		}
	}

	public void unregisterUsersDataChangeNotify()
	{
		for (int i = 0; i < m_users.size(); i++)
			TeampelUserList.unregisterUserDataChangeNotify(
					m_users.get(i).getUserId(), m_userEvent);
		m_users.clear();
	}

	public void UpdateDetail(boolean UpdatePercent)
	{
		if (UpdatePercent)
			UpdateTitle();
		// Listeners are dropped before the refresh; binding the visible rows again re-registers
		// them, so m_users holds only users drawn since the last update.
		unregisterUsersDataChangeNotify();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onVoteListChanged(int changeType)
	{
		// Do nothing
	}

	@Override
	public void onVoteOptionsChanged(boolean updateList)
	{
		UpdateDetail(true);
	}

	@Override
	public void onVoteOpResponse(int op, JniParameter info, int errorcode)
	{
		UpdateDetail(true);
	}

	@Override
	public void onVoteFileDownload(JniParameter info, int errorcode)
	{
		// Do nothing
	}

	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}

	protected void releaseVoteInfo()
	{
		// Zeroing the handle lets onFakePreLogout and onDestroy both call this without releasing
		// twice.
		if (mVoteInfo > 0)
		{
			TeampelVoteWrapper.releaseVoteInfo(mVoteInfo);
			mVoteInfo = 0;
		}
	}

	@Override
	public void onDestroy()
	{
		// The handler is unregistered before the handle is released, so no later vote event
		// refreshes rows from a released handle.
		TeampelVoteWrapper.unregisterVoteEventHandler(this);
		releaseVoteInfo();
		unregisterUsersDataChangeNotify();

		super.onDestroy();
	}

	@Override
	public void onFakePreLogout()
	{
		TeampelVoteWrapper.unregisterVoteEventHandler(this);
		releaseVoteInfo();
		unregisterUsersDataChangeNotify();
	}
}
