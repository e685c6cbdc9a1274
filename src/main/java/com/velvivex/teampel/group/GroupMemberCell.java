/*
 * Static helpers that build and fill group member list rows, used by GroupMemberListAdapter.
 * createConvertView inflates a row and caches its child views in a ViewHolder tag only when no
 * recycled view is supplied. setListItemInfo must then be called on every bind, because recycled
 * rows still hold the previous member's icon, state, role and text. onClickItem opens either the
 * user's own page or another member's card.
 */
package com.velvivex.teampel.group;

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

public class GroupMemberCell {

	/**
	 * ViewHolder is a non-static inner class, so this single instance exists only to construct
	 * holders with sObjCell.new.
	 */
	static private final GroupMemberCell sObjCell = new GroupMemberCell();

	public final class ViewHolder {
		public TeampelImageView headIcon;
		public ImageView stateIcon;
		public ImageView roleIcon;
		public View roleIconSpace;
		public TextView title;
		public TextView detail;
	}

	@SuppressLint("InflateParams")
	static public View createConvertView(Context context,
			View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			
			holder = sObjCell.new ViewHolder();
			// Inflated without a parent, as the SuppressLint annotation acknowledges, so the
			// root's layout params come from the list.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.group_member_list_item, null);

			holder.headIcon = (TeampelImageView) convertView.findViewById(R.id.headicon);
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.stateicon);
			holder.roleIcon = (ImageView) convertView.findViewById(R.id.roleicon);
			holder.roleIconSpace = convertView.findViewById(R.id.roleiconspace);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);

			convertView.setTag(holder);
		}
		// A recycled view is returned unchanged and is expected to have been created here, so that
		// getViewHolder can cast its tag.
		return convertView;
	}

	static public ViewHolder getViewHolder(View convertView) {
		return (ViewHolder) convertView.getTag();
	}
	
	static public void setListItemInfo(GroupMemberData item, ViewHolder holder) {
		TeampelUser user=new TeampelUser(item.getUserId());

		String strIconFile = user.getUserIconFile();
		// A null icon path shows the default contact image; otherwise GIF and static icons use
		// separate loaders.
		if (strIconFile == null) {
			holder.headIcon.setImageResource(R.drawable.contact);
		} else {
			if (user.isUserIconGif()) {
				holder.headIcon.setGifFile(strIconFile);
			}else{
				holder.headIcon.setBitmapFile(strIconFile);
			}
		}
		// Offline users get a grayed head icon.
		holder.headIcon.setGray(!user.isOnline());
		
		// Busy and away show their own icon. Plain online and offline both set INVISIBLE, which
		// keeps the icon's space in the layout. Every branch sets visibility, so a recycled row
		// never keeps a stale state icon.
		if (user.isOnline()) {
			if (user.isBusy()) {// 忙碌
			
				holder.stateIcon.setImageResource(R.drawable.busy);
				holder.stateIcon.setVisibility(View.VISIBLE);
				
			} else if (user.isAway()){// 暂离
				
				holder.stateIcon.setImageResource(R.drawable.away);
				holder.stateIcon.setVisibility(View.VISIBLE);
				
			}else {// 在线
				
				holder.stateIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
		holder.headIcon.invalidate();
		
		setRole(item, holder.roleIcon, holder.roleIconSpace);
		
		holder.title.setText(user.getShowName());
		holder.detail.setText(user.getSignature());
	}
	
	/**
	 * The creator gets the manager icon and its spacer. Everyone else has both set to GONE, so the
	 * title shifts into that space.
	 */
	static private void setRole(GroupMemberData item, ImageView roleIcon, View roleIconSpace) {
		if (item.isCreator()) {
			roleIcon.setImageResource(R.drawable.manager);
			roleIcon.setVisibility(View.VISIBLE);
			
			roleIconSpace.setVisibility(View.VISIBLE);
		} else {
			roleIcon.setVisibility(View.GONE);
			roleIconSpace.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The current user's own id opens MeActivity; any other id opens that user's
	 * VCardMainActivity.
	 */
	static public void onClickItem(GroupMemberData item, View view, ZRealActivity realActivity) {
		final TeampelUser vcard = new TeampelUser(item.getUserId());
		
		if (vcard.isSelf()) {
			realActivity.startFakeActivity(new MeActivity());
		} else {
			realActivity.startFakeActivity(new VCardMainActivity(vcard));
		}
	}
}
