/*
 * Builds and fills a reusable list row with a title, a detail text and an optional arrow, caching
 * the views in a holder kept as the view's tag. Callers create or reuse the row, bind text with
 * setListItemInfo, and may call reLayout after layout to align the detail by its line count.
 */
package com.velvivex.teampel.vcard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.teampel.R;

public class DetailInfoCell {
	
    public final class ViewHolder {
    	public TextView title;
    	public TextView detail;
    	public ImageView detailArrow;
    }
    
	private final static DetailInfoCell sObjCell = new DetailInfoCell();
    
    public static View createConvertView(Context context, View convertView,
    		ViewGroup parent) {
    	
    	// Only a null convertView is inflated; a recycled one must already hold this class's
    	// ViewHolder tag.
    	if (convertView == null) {
    		ViewHolder holder = sObjCell.new ViewHolder();
    		convertView = LayoutInflater.from(context).inflate(
    				R.layout.vcardmain_listitem_detail, null);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.detail = (TextView)convertView.findViewById(R.id.detail);
            holder.detailArrow = (ImageView)convertView.findViewById(R.id.detail_arrow);
            convertView.setTag(holder);
        }
    	
    	return convertView;
    }
    
    public static ViewHolder getViewHolder(View convertView) {
    	return (ViewHolder)convertView.getTag();
    }
    
    public static void setListItemInfo(String title, String detail, int maxline, boolean bShowArrow, boolean bHasOper, ViewHolder holder) {
        // A maxline of zero or less leaves the detail's current max lines unchanged, which on a
        // recycled row may be a limit set by an earlier bind.
        if (maxline > 0) {
        	holder.detail.setMaxLines(maxline);
        }
        setListItemInfo(title, detail, bShowArrow, bHasOper, holder);
    }
    
    public static void setListItemInfo(String title, String detail, boolean bShowArrow, boolean bHasOper, ViewHolder holder) {
		holder.title.setText(title);
        holder.detail.setText(detail);
        // Detail text is blue when bHasOper is true and the normal list color otherwise. Setting
        // the color on every bind overwrites what a recycled row showed before.
        holder.detail.setTextColor(holder.detail.getContext().getResources().getColor(bHasOper ? R.color.blue : R.color.list_detail_text));
        // GONE rather than INVISIBLE, so a hidden arrow takes no space in the row.
        holder.detailArrow.setVisibility(bShowArrow ? View.VISIBLE : View.GONE);
        holder.title.requestLayout();
        holder.detail.requestLayout();
    }
    
    public static void reLayout(View convertView)
    {
    	// A view without this holder as its tag returns null and is left alone.
    	ViewHolder holder = getViewHolder(convertView);
    	if (null != holder) {
    		// Multi-line details are aligned to the start and single-line ones to the end. Before
    		// the text is laid out, getLineCount returns 0, which also gives END.
    		if (holder.detail.getLineCount() > 1) {
    			holder.detail.setGravity(Gravity.START);
    		} else {
    			holder.detail.setGravity(Gravity.END);
    		}
    	}
    }
}
