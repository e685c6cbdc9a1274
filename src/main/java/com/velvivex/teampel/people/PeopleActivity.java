/*
 * Shows one level of a team tree as a list mixing user rows (type 0) and node rows (type 1), built
 * from a PeopleBridge.TeamListData either for the root, optionally with admins, or for a given
 * node. Tapping a node opens another PeopleActivity for it; tapping a user first offers it to the
 * shared mListener and otherwise to PeopleCell. onCreate registers team-event, user-data and
 * pre-logout handlers only when the data has a node, and onDestroy or onPreLogout removes them
 * once, using mEvent as the marker. On a team-list change only the root instance rebuilds its
 * data.
 */
package com.velvivex.teampel.people;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.login.LoginWrapper;
import com.velvivex.teampel.user.TeampelUserList;

public class PeopleActivity extends TeampelFakeActivity implements PeopleWrapper.ITeamEventHandler, LoginWrapper.onPreLogoutObserver
{
	private final PeopleBridge.TeamListData mData;
	private PeopleUserEvent mEvent;
	private boolean mincludeAdmin;
	
	public PeopleActivity(boolean includeAdmin)
	{
		super();
		
		mincludeAdmin = includeAdmin;
		// The item list is built in the constructor, before onCreate and before any adapter reads
		// it.
		mData = PeopleBridge.sObjBridge.new TeamListData(false, mincludeAdmin);
		mData.buildItems();
	}
	
	public PeopleActivity(PeopleBridge.TeamListNodeItem node)
	{
		super();
		
		mData = PeopleBridge.sObjBridge.new TeamListData(node);
		mData.buildItems();
	}

	public void setListener(PeopleBridge.PeopleListListener listener)
	{
		// The listener lives on the shared sObjBridge, so it applies to every PeopleActivity; the
		// root instance clears it when it tears down.
		PeopleBridge.sObjBridge.mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people);
		super.enableTitleBar();
		super.showBackButton();
		showSearchButton();

		// Without a node the page finishes having registered nothing, and mEvent stays null, so
		// onDestroy skips unregistration.
		if(mData.getNode() == null)
		{
			Utility.OutputError("PeopleActivity.onCreate, mData.getNode() is null");
			finish();
		}
		else
		{
			setTitle(mData.getNode().getName());

			ListView list = (ListView) findViewById(R.id.people_list);
			list.setAdapter(new PeopleListAdapter());
			list.setOnItemClickListener(new PeopleListItemClickListener());
	
			PeopleWrapper.registerEventHandler(this);
			mEvent = new PeopleUserEvent();
			TeampelUserList.registerTeampelUserEvent(mData.getNode().getAllUsers(), mEvent);
			
			LoginWrapper.registerPreLogoutHandler(this);
		}
	}

	@Override
	public void onDestroy()
	{
		// A non-null mEvent means the registrations are still live; onPreLogout nulls it, so a
		// later onDestroy does not unregister a second time.
		if(mEvent != null)
		{
			if(mData.isRoot())
			{
				PeopleBridge.sObjBridge.mListener = null;
			}
	
			PeopleWrapper.unregisterEventHandler(this);
			TeampelUserList.unregisterTeampelUserEvent(mData.getNode().getAllUsers(), mEvent);
			LoginWrapper.unRegisterPreLogoutHandler(this);
			mEvent.destroy();
			mEvent = null;
		}

		super.onDestroy();
	}

	public class PeopleListItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			PeopleBridge.TeamListBaseItem item = mData.getItem(position);
			
			switch(item.getType())
			{
				case 0:
					{
						// A listener returning true consumes the tap; no listener or a false
						// result falls through to the default PeopleCell action.
						if(PeopleBridge.sObjBridge.mListener == null || !PeopleBridge.sObjBridge.mListener.onUserSelected((PeopleBridge.TeamListUserItem) item))
							PeopleCell.onClickItem((PeopleBridge.TeamListUserItem) item, view, getRealActivity());
					}
					break;
				case 1:
					NodeCell.onClickItem((PeopleBridge.TeamListNodeItem) item, view, getRealActivity());				
					break;
			}
		}
	}

	public class PeopleListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mData.getCount();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		public final class ViewHolder
		{
			public ImageView headIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PeopleBridge.TeamListBaseItem item = mData.getItem(position);
			
			switch(item.getType())
			{
				case 0:
					convertView = PeopleCell.createConvertView(getRealActivity(), convertView, parent);
					PeopleCell.setListItemInfo((PeopleBridge.TeamListUserItem)item, PeopleCell.getViewHolder(convertView));
					break;
				case 1:
					convertView = NodeCell.createConvertView(getRealActivity(), convertView, parent);
					NodeCell.setListItemInfo((PeopleBridge.TeamListNodeItem)item, NodeCell.getViewHolder(convertView));
					break;
			}
			
			return convertView;
		}

		/**
		 * Types 0 and 1 fit within getViewTypeCount's 2, so ListView hands back only a convertView
		 * of the same row kind.
		 */
		@Override
		public int getItemViewType(int position)
		{
			return mData.getItem(position).getType();
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
	}

	@Override
	protected void onSearchClicked()
	{
		startFakeActivity(new SearchActivity(mData.getNode().getAllUsers()));
	}

	private void refreshList()
	{
		ListView list = (ListView) findViewById(R.id.people_list);
		BaseAdapter adapter = (BaseAdapter) list.getAdapter();

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTeamListChanged()
	{
		if(mData.isRoot() == false)
			return;

		// Unregistering must happen before reCreateNode, because afterwards getAllUsers returns
		// the new node's users and the old registrations could no longer be matched.
		TeampelUserList.unregisterTeampelUserEvent(mData.getNode().getAllUsers(), mEvent);
		mData.reCreateNode();
		mData.buildItems();
		TeampelUserList.registerTeampelUserEvent(mData.getNode().getAllUsers(), mEvent);
		refreshList();
		Toast.makeText(getRealActivity(), R.string.people_toast_list_changed, Toast.LENGTH_SHORT).show();

		// When this page is not topmost, the pages above it, opened from the old tree, are closed.
		if(this.isTopFakeActivity() == false)
			getRealActivity().finishFakeActivitiesAbove(this, true);
	}
	
	public class PeopleUserEvent extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify
	{
		@Override
		public void onUserDataNotify(long event, int userid)
		{
			Utility.OutputDebug("PeopleUserEvent.onUserDataNotify event: " + event + ", userid: " + userid);
			
			// User rows are re-sorted before the redraw so the list order reflects the changed
			// user data.
			mData.reSortUserItems();
			
			refreshList();
		}
	}

	@Override
	public void onPreLogout()
	{
		if(mEvent != null)
		{
			if(mData.isRoot())
			{
				PeopleBridge.sObjBridge.mListener = null;
			}
	
			PeopleWrapper.unregisterEventHandler(this);
			TeampelUserList.unregisterTeampelUserEvent(mData.getNode().getAllUsers(), mEvent);
			LoginWrapper.unRegisterPreLogoutHandler(this);
			mEvent.destroy();
			mEvent = null;
		}
	}
}
