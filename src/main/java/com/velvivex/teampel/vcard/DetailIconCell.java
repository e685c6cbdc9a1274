/*
 * Builds and fills a reusable list row with a title and a user's head icon, caching the row's
 * views in a holder stored as the view's tag. The adapter calls createConvertView, then
 * getViewHolder, then setListItemInfo for each row it binds.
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

public class DetailIconCell {
	
    /**
     * A non-static inner class, so each instance needs an enclosing DetailIconCell; sObjCell
     * supplies that shared instance.
     */
    public final class ViewHolder {
    	public TextView title;
    	public TeampelImageView headIcon;
    }
    
	private final static DetailIconCell sObjCell = new DetailIconCell();
    
    public static View createConvertView(Context context, View convertView,
    		ViewGroup parent) {
    	
    	// A recycled view is returned as it is, on the assumption that it came from this same
    	// layout and already carries a ViewHolder tag.
    	if (convertView == null) {
    		DetailIconCell.ViewHolder holder = sObjCell.new ViewHolder();
    		convertView = LayoutInflater.from(context).inflate(
    				R.layout.vcard_listitem_detailicon, null);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.headIcon = (TeampelImageView)convertView.findViewById(R.id.headicon);
            convertView.setTag(holder);
        }
    	
    	return convertView;
    }
    
    public static ViewHolder getViewHolder(View convertView) {
    	return (DetailIconCell.ViewHolder)convertView.getTag();
    }
    
    public static void setListItemInfo(String title, TeampelUser user, ViewHolder holder) {
    	String strIconFile = user.getUserIconFile();
    	Utility.OutputDebug("UserIconFile: " + strIconFile);
    	// A user with no icon file shows the default contact image; otherwise the file is loaded
    	// as a GIF or as a bitmap, as the user reports.
    	if (strIconFile == null) {
    		holder.headIcon.setImageResource(R.drawable.contact);
    	} else {
    		if (user.isUserIconGif()) {
    			holder.headIcon.setGifFile(strIconFile);
    		} else {
    			holder.headIcon.setBitmapFile(strIconFile);
    		}
    	}
		// Offline users are drawn gray, and invalidate forces a redraw so the new image and gray
		// state appear on a recycled row.
		holder.headIcon.setGray(!user.isOnline());
		holder.headIcon.invalidate();
		holder.title.setText(title);
    }
}
