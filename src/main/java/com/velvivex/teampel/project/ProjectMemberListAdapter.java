/*
 * Adapts a ProjectMemberListData to a ListView. Rows are drawn through ProjectMemberCell, and taps
 * go to the given listener or, without one, to the default profile action. Count and rows are read
 * straight from the shared data object, which its owners change before calling
 * notifyDataSetChanged.
 */
package com.velvivex.teampel.project;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.TeampelFakeActivity;

public class ProjectMemberListAdapter extends BaseAdapter {
	private final ProjectMemberListData mData;
	private final TeampelFakeActivity mActivity;
	private ProjectMemberActivity.IProjectMemberClickListener mListener;
	
	/**
	 * Built on OnOneItemClickListenter; a set listener takes the tap, and the default profile
	 * opening is used only when it is null.
	 */
	public class ProjectMemberListOnItemClick extends OnOneItemClickListenter
	{
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ProjectMemberData memberData = mData.get(position);
			if(mListener != null)
			{
				mListener.onClickMember(memberData, view);
			}
			else
			{
				ProjectMemberCell.onClickItem(memberData, view,mActivity.getRealActivity());
			}
		}
	}
	
	public ProjectMemberListAdapter(TeampelFakeActivity c, ProjectMemberListData data, 
			ProjectMemberActivity.IProjectMemberClickListener listener) {
		super();
		mActivity = c;
		mData = data;
		mListener = listener;
	}
	
	@Override
	public int getCount() {
		return mData.count();
	}

	/**
	 * Rows are read from mData by position in getView and the click handler, not through getItem
	 * or getItemId.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProjectMemberData item = mData.get(position);
        
        // A recycled row is reused as it is, otherwise a new one is inflated; in both cases the
        // holder then comes from the row's tag.
        convertView = ProjectMemberCell.createConvertView(mActivity.getRealActivity(), convertView, parent);
		ProjectMemberCell.ViewHolder holder = ProjectMemberCell.getViewHolder(convertView);
        ProjectMemberCell.setListItemInfo(item, holder);
        
        return convertView;
	}	
}
