/*
 * A BaseAdapter that shows the rows of a GroupMemberListData through GroupMemberCell. Count and
 * positions are read live from the data object, so whoever changes the data must call
 * notifyDataSetChanged. getItem returns null and getItemId returns 0; the click handler reads
 * members straight from the data by position instead.
 */
package com.velvivex.teampel.group;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.TeampelFakeActivity;

public class GroupMemberListAdapter extends BaseAdapter {
	
	private final TeampelFakeActivity mActivity;
	private final GroupMemberListData mData;
	
	private GroupMemberActivity.IGroupMemberClickListener   mListener;
	
	public GroupMemberListAdapter(TeampelFakeActivity activity,
			GroupMemberListData data, GroupMemberActivity.IGroupMemberClickListener listener) {
		mActivity 	= activity;
		mData 		= data;
		mListener	= listener;
	}
	
	public int getCount() {
		return mData.count();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final GroupMemberData item = mData.get(position);

		View view = GroupMemberCell.createConvertView(mActivity.getRealActivity(), convertView, parent);
		GroupMemberCell.setListItemInfo(item, GroupMemberCell.getViewHolder(view));

		return view;
	}

	/**
	 * An inner class, so it is created with adapter.new and reads the same data. A supplied
	 * listener takes the click; otherwise the default profile action runs.
	 */
	public class GroupMemberListOnItemClick extends OnOneItemClickListenter {

		@Override
		public void onOneItemClick(AdapterView<?> parent,  View view, 
										int position, long id) {
			final GroupMemberData item = mData.get(position);

			if (mListener != null) {
				mListener.onClickMember(item, view);
			} else {
				GroupMemberCell.onClickItem(item, view, mActivity.getRealActivity());
			}
		}
	}
}
