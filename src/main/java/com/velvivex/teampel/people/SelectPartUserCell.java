/*
 * Builds and fills the rows of a multi-select user list. Each row shows an avatar, a presence
 * icon, a name, a signature and a selected or unselected marker. createConvertView inflates a row
 * only when none is being recycled and stores a ViewHolder in its tag. setListItemInfo fills every
 * field, and setSelected updates only the marker on an existing row.
 */
package com.velvivex.teampel.people;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.user.TeampelUser;

public class SelectPartUserCell
{
	public final class ViewHolder
	{
		public TeampelImageView headIcon;
		public ImageView 	stateIcon;
		public TextView title;
		public TextView detail;
		public ImageView selected;
	}
	
	/**
	 * Enclosing instance for the non-static ViewHolder class.
	 */
	private static final SelectPartUserCell sObjCell = new SelectPartUserCell();
	/**
	 * Inflates with the parent's context and a null root, so parent must be non-null; a recycled
	 * view is returned unchanged.
	 */
	@SuppressLint("InflateParams")
	public static View createConvertView(View convertView, final ViewGroup parent)
	{
		if (convertView == null) 
		{
			final ViewHolder holder = sObjCell.new ViewHolder();
			
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_user_item, null);
			
			holder.headIcon = (TeampelImageView) convertView.findViewById(R.id.headicon);
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.stateicon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);
			holder.selected = (ImageView) convertView.findViewById(R.id.task_user_selected);
			
			convertView.setTag(holder);
		}
		
		return convertView;
	}
	
	public static ViewHolder getViewHolder(final View convertView)
	{
		return (ViewHolder) convertView.getTag();
	}
	
	public static void setSelected(final View view, final boolean isSelected)
	{
		final ViewHolder holder = getViewHolder(view);
		// A view without a holder tag is left untouched.
		if (holder != null) 
		{
			if (isSelected)
			{
				holder.selected.setImageResource(R.drawable.task_multi_selected);
			}
			else
			{
				holder.selected.setImageResource(R.drawable.task_multi_unselected);
			}
		}
	}
	
	public static void setListItemInfo(final TeampelUser user, final boolean isSelected, final ViewHolder holder)
	{
		holder.headIcon.setUserIcon(user, true);
		
		if (user.isOnline())
		{
			// Busy takes precedence over away; otherwise the state icon is invisible but still
			// takes up its space.
			if (user.isBusy())
			{
				holder.stateIcon.setImageResource(R.drawable.busy);
				holder.stateIcon.setVisibility(View.VISIBLE);
			}
			else if (user.isAway())
			{
				holder.stateIcon.setImageResource(R.drawable.away);
				holder.stateIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.stateIcon.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
		holder. title.setText(user.getShowName());
		holder.detail.setText(user.getSignature());
		
		// Uses the same two drawables as setSelected, so either path gives the same marker.
		if (isSelected)
		{
			holder.selected.setImageResource(R.drawable.task_multi_selected);
		}
		else
		{
			holder.selected.setImageResource(R.drawable.task_multi_unselected);
		}
	}
}
