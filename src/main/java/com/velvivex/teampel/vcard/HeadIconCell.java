/*
 * Builds and fills the header row of a user card with the head icon, display name and signature,
 * keeping the views in a holder set as the row's tag. Rows are created or reused with
 * createConvertView, and setListItemInfo fills them through getViewHolder.
 */
package com.velvivex.teampel.vcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.user.TeampelUser;

public class HeadIconCell {
	
    public final class ViewHolder {
    	public TeampelImageView headIcon;
        public TextView title;
        public TextView detail;
    }
    
	private final static HeadIconCell sObjCell = new HeadIconCell();
    
    public static View createConvertView(Context context, View convertView,
    		ViewGroup parent) {
    	
    	// Inflation happens only when nothing is passed in; a reused view is expected to carry
    	// this class's ViewHolder as its tag.
    	if (convertView == null) {
    		ViewHolder holder = sObjCell.new ViewHolder();
    		convertView = LayoutInflater.from(context).inflate(
    				R.layout.vcardmain_listitem_head, null);
            holder.headIcon = (TeampelImageView)convertView.findViewById(R.id.headicon);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.detail = (TextView)convertView.findViewById(R.id.detail);
            convertView.setTag(holder);
        }
    	
    	return convertView;
    }
    
    public static ViewHolder getViewHolder(View convertView) {
    	return (ViewHolder)convertView.getTag();
    }
    
    public static void setListItemInfo(TeampelUser user, ViewHolder holder) {
    	String strIconFile = user.getUserIconFile();
    	Utility.OutputDebug("UserIconFile: " + strIconFile);
    	// Without an icon file the default contact drawable is shown; otherwise the file is loaded
    	// as a GIF or as a bitmap, whichever the user reports.
    	if (strIconFile == null) {
    		holder.headIcon.setImageResource(R.drawable.contact);
    	} else {
    		if (user.isUserIconGif()) {
    			holder.headIcon.setGifFile(strIconFile);
    		} else {
    			holder.headIcon.setBitmapFile(strIconFile);
    		}
    	}
		// The icon is grayed for an offline user and then redrawn, so a reused row shows the new
		// state.
		holder.headIcon.setGray(!user.isOnline());
		holder.headIcon.invalidate();
		holder.title.setText(user.getShowName());
		holder.detail.setText(user.getSignature());
    }
}
