/*
 * Creates and fills ListView rows for team nodes. createConvertView and
 * createConvertViewWithLayout inflate a row only when no reusable view is passed, tagging it with
 * a ViewHolder. getViewHolder reads that tag back, and setListItemInfo writes the node caption
 * through it. The static sObjCell exists only to construct the inner ViewHolder class.
 */
package com.velvivex.teampel.people;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.R;

public class NodeCell
{
	private static final NodeCell sObjCell;
	static
	{
		sObjCell = new NodeCell();
	}
	
	public final class ViewHolder
	{
		public TextView text;
	}

	public static View createConvertView(Context context, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		// A recycled convertView is returned untouched, so it must come from one of these methods
		// or getViewHolder will not find a ViewHolder tag.
		if(convertView == null)
		{
			holder = sObjCell.new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.people_node_listitem, null);

			holder.text = (TextView) convertView.findViewById(R.id.text);
			
			convertView.setTag(holder);
		}

		return convertView;
	}
	
	/**
	 * Same as createConvertView but with a caller-chosen layout, which must contain a TextView
	 * with id text.
	 */
	public static View createConvertViewWithLayout(Context context, View convertView, ViewGroup parent, int layoutID)
	{
		ViewHolder holder = null;

		if(convertView == null)
		{
			holder = sObjCell.new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutID, null);

			holder.text = (TextView) convertView.findViewById(R.id.text);
			
			convertView.setTag(holder);
		}

		return convertView;
	}
	
	public static ViewHolder getViewHolder(View convertView)
	{
		return (ViewHolder)convertView.getTag();		
	}
	
	public static void setListItemInfo(PeopleBridge.TeamListNodeItem item, NodeCell.ViewHolder holder)
	{
		String strCaption = holder.text.getContext().getString(R.string.people_node_captionwithonline);
		String strName = item.getName();
		int nCount = item.getUserNumber();
		int nOnline = item.getOnlineUserNumber();
		
		// $1 becomes the node name, $2 its online user count and $3 its total, e.g. a node with 3
		// of 10 users online puts 3 and 10 in place; replace substitutes every literal occurrence.
		strCaption = strCaption.replace("$1", strName);
		strCaption = strCaption.replace("$2", String.format("%d", nOnline));
		strCaption = strCaption.replace("$3", String.format("%d", nCount));
		holder.text.setText(strCaption);
	}

	/**
	 * Opens a new PeopleActivity rooted at the tapped node.
	 */
	public static void onClickItem(PeopleBridge.TeamListNodeItem item, View view, ZRealActivity realActivity)
	{
		realActivity.startFakeActivity(new PeopleActivity(item));				
	}
}
