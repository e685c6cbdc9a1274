/*
 * Lists the users of a PeopleBridge.TeamUserListData, one row per entry of its mUserItems list,
 * with each row made or reused by PeopleCell.createConvertView and filled through PeopleCell's
 * view holder. The adapter reads mUserItems directly on every call, so after that list changes
 * notifyDataSetChanged must be called.
 */
package com.velvivex.teampel.people;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ContactAdapter extends BaseAdapter
{
	protected Context mContext;
	protected PeopleBridge.TeamUserListData mData;

	public ContactAdapter(Context context, PeopleBridge.TeamUserListData source)
	{
		super();
		mContext = context;
		mData = source;			
	}

	@Override
	public int getCount()
	{
		return mData.mUserItems.size();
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PeopleBridge.TeamListUserItem item = mData.mUserItems.get(position);
		
		View view = PeopleCell.createConvertView(mContext, convertView, parent);
		PeopleCell.setListItemInfo(item, PeopleCell.getViewHolder(view));

		return view;
	}
}
