/*
 * Static helpers that build, fill and handle taps for one row of a project member list.
 * createConvertView inflates a row once and keeps its child views in a ViewHolder stored as the
 * view's tag, and getViewHolder reads that holder back. setListItemInfo fills it from user data:
 * avatar, presence badge, role icon, name and signature. onClickItem opens the user's own page or
 * the member's card.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.me.MeActivity;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.vcard.VCardMainActivity;

public class ProjectMemberCell {

	/**
	 * ViewHolder is a non-static inner class, so creating one needs an enclosing instance; this
	 * singleton supplies it.
	 */
	private static final ProjectMemberCell sObjCell = new ProjectMemberCell();

	public final class ViewHolder {
		public TeampelImageView headIcon;
		public ImageView roleIcon;
		public ImageView stateIcon;
		public View roleIconSpace;
		public TextView title;
		public TextView detail;
	}
	

	@SuppressLint("InflateParams")
	public static View createConvertView(Context c, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view already carries its holder and is returned unchanged.
			if (convertView == null) {
				holder = sObjCell.new ViewHolder();

				// Inflated with no parent, so the row is not attached here; the annotation on the
				// method silences the lint warning for this.
				convertView = LayoutInflater.from(c).inflate(
						R.layout.project_member_list_item, null);
				holder.headIcon = (TeampelImageView) convertView
						.findViewById(R.id.headicon);
				holder.stateIcon = (ImageView) convertView
						.findViewById(R.id.stateicon);
				holder.roleIcon = (ImageView) convertView
						.findViewById(R.id.roleicon);
				holder.roleIconSpace = convertView
						.findViewById(R.id.roleiconspace);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.detail = (TextView) convertView
						.findViewById(R.id.detail);
				
				convertView.setTag(holder);
			}

		return convertView;
		
	}

	/**
	 * Works only on views made by createConvertView: a view with no tag gives null, and a view
	 * with another tag type fails the cast.
	 */
	public static ViewHolder getViewHolder(View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		return holder;
	}

	public static void setListItemInfo(ProjectMemberData item, ViewHolder holder) {
		
		// A user wrapper built for the member id supplies every field shown in the row.
		TeampelUser user = new TeampelUser(item.getUserId());
		
		String strIconFile = user.getUserIconFile();
		// With no icon file the default contact picture is used; GIF and still images go through
		// different setters.
		if(strIconFile == null) {
			holder.headIcon.setImageResource(R.drawable.contact);
		} else if(user.isUserIconGif()) {
			holder.headIcon.setGifFile(strIconFile);
		} else {
			holder.headIcon.setBitmapFile(strIconFile);
		} 
		
		// Offline members are greyed and get no badge; online members show busy before away, and
		// no badge when they are neither.
		holder.headIcon.setGray(!user.isOnline());
		if(user.isOnline())// State Icon
		{
			if(user.isBusy())
			{
				holder.stateIcon.setImageResource(R.drawable.busy);
				holder.stateIcon.setVisibility(View.VISIBLE);
			}
			else if(user.isAway())
			{
				holder.stateIcon.setImageResource(R.drawable.away);
				holder.stateIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the badge's space, so the row does not shift.
				holder.stateIcon.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
		holder.headIcon.invalidate();

		setRole(item, holder.roleIcon, holder.roleIconSpace);

		holder.title.setText(user.getShowName());
		holder.detail.setText(user.getSignature());
	}
	
	/**
	 * Plain users hide both the icon and the spacer with GONE, so neither takes space; managers,
	 * leaders and viewers show their own icon with the spacer. Any other role leaves both views as
	 * they were.
	 */
	private static void setRole(ProjectMemberData item, ImageView roleIcon, View roleIconSpace) {
		switch (item.getRole()) {
		case ProjectMemberData.UIPrjMemRole_User:
			roleIcon.setVisibility(View.GONE);
			roleIconSpace.setVisibility(View.GONE);
			break;
		case ProjectMemberData.UIPrjMemRole_Manager:
			roleIcon.setImageResource(R.drawable.manager);
			roleIcon.setVisibility(View.VISIBLE);
			roleIconSpace.setVisibility(View.VISIBLE);
			break;
		case ProjectMemberData.UIPrjMemRole_Leader:
			roleIcon.setImageResource(R.drawable.leader);
			roleIcon.setVisibility(View.VISIBLE);
			roleIconSpace.setVisibility(View.VISIBLE);
			break;
		case ProjectMemberData.UIPrjMemRole_Viewer:
			roleIcon.setImageResource(R.drawable.viewer);
			roleIcon.setVisibility(View.VISIBLE);
			roleIconSpace.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Tapping yourself opens the personal page; tapping anyone else opens their contact card.
	 */
	public static void onClickItem(ProjectMemberData item, View view, ZRealActivity c) {
		TeampelUser user = new TeampelUser(item.getUserId());
		if (user.isSelf()) {
			c.startFakeActivity(new MeActivity());
		} else {
			c.startFakeActivity(new VCardMainActivity(user));
		}
	}
}
