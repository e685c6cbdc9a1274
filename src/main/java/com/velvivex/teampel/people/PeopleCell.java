/*
 * Builds and fills the row views for user entries in people lists and opens the right screen when
 * a user is tapped. createConvertView or createConvertViewWithLayout inflates a row only when no
 * view is being recycled and stores a ViewHolder as the view's tag. getViewHolder reads that tag
 * back, and setListItemInfo fills the holder from a user item. onClickItem opens the self screen
 * for the current user and the contact card for anyone else.
 */
package com.velvivex.teampel.people;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.me.MeActivity;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.vcard.VCardMainActivity;

public class PeopleCell 
{
	public final class ViewHolder
	{
		public TeampelImageView headIcon;
		public ImageView 	stateIcon;
		public TextView title;
		public TextView detail;
	}
	
	/**
	 * ViewHolder is a non-static inner class, so this instance serves as its enclosing object.
	 */
	private static final PeopleCell sObjCell = new PeopleCell();
	
	/**
	 * A recycled convertView is returned unchanged, with its existing holder in the tag. A new row
	 * is inflated with a null root, and parent is not used.
	 */
	public static View createConvertView(final Context context, View convertView, final ViewGroup parent)
	{
		if (convertView == null) 
		{
			final ViewHolder holder = sObjCell.new ViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.people_user_listitem, null);
			
			holder.headIcon = (TeampelImageView) convertView.findViewById(R.id.headicon);
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.stateicon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);
			
			convertView.setTag(holder);
		}
		
		return convertView;
	}
	
	/**
	 * The layout passed in must contain the headicon, stateicon, title and detail ids with
	 * compatible view types, or the casts and setters fail.
	 */
	public static View createConvertViewWithLayout(final Context context, View convertView, final ViewGroup parent, final int layoutID)
	{
		if (convertView == null) 
		{
			final ViewHolder holder = sObjCell.new ViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(layoutID, null);
			
			holder.headIcon = (TeampelImageView) convertView.findViewById(R.id.headicon);
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.stateicon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);
			
			convertView.setTag(holder);
		}
		
		return convertView;
	}
	
	/**
	 * Only works on views created above; for a view without a tag it returns null, and a tag of
	 * another type throws ClassCastException.
	 */
	public static ViewHolder getViewHolder(final View convertView)
	{
		return (ViewHolder) convertView.getTag();
	}
	
	public static void setListItemInfo(final PeopleBridge.TeamListUserItem item, final ViewHolder holder)
	{
		final TeampelUser user = item.getUser();
		
		final String strIconFile = user.getUserIconFile();
		Utility.OutputDebug("UserIconFile: " + strIconFile);
		// A null icon path shows the default contact drawable; otherwise the file is loaded as a
		// GIF or as a bitmap.
		if (null == strIconFile)
		{
			holder.headIcon.setImageResource(R.drawable.contact);
		}
		else
		{
			if (user.isUserIconGif())
			{
				holder.headIcon.setGifFile(strIconFile);
			}
			else
			{
				holder.headIcon.setBitmapFile(strIconFile);
			}
		}
		// Offline users get a grayed avatar.
		holder.headIcon.setGray(!user.isOnline());
		
		if (user.isOnline())
		{
			// Busy takes precedence over away; online users in neither state and all offline users
			// get an invisible state icon that still takes up its space.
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
	}
	
	public static void onClickItem(final PeopleBridge.TeamListUserItem item, final View view, final ZRealActivity realActivity)
	{
		final TeampelUser user = item.getUser();
		// The current user opens MeActivity; anyone else opens the contact card for that user.
		if (user.isSelf())
		{
			realActivity.startFakeActivity(new MeActivity());
		}
		else
		{
			realActivity.startFakeActivity(new VCardMainActivity(user));
		}
	}
}
