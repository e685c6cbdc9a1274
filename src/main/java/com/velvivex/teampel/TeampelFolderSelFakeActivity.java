/*
 * One level of a folder picker: it lists the sub items of its parent item and pushes another
 * instance of itself for any tapped sub item, so each level of depth is its own fake activity. All
 * levels share one selector. The select button ends the selection with this level's item, while
 * the cancel button, or back on the root level, ends it with null. A parent that is not selectable
 * keeps its select button disabled.
 */
package com.velvivex.teampel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.TeampelFolderSelector.ITeampelFolderSelItem;

public class TeampelFolderSelFakeActivity extends TeampelFakeActivity
	implements OnOneClickListener.OnClickListenerHandler
{
	private TeampelFolderSelector mSelector;
	private ITeampelFolderSelItem mParentItem;
	
	private Button mFolderSelBtn;
	private ListView mFolderSelListView;
	private TeampelFolderSelListAdapter mAdapter;
	
	public TeampelFolderSelFakeActivity(TeampelFolderSelector selector, ITeampelFolderSelItem parent)
	{
		mSelector = selector;
		mParentItem = parent;
	}
	
	public TeampelFolderSelector getSelector()
	{
		return mSelector;
	}
	
	public ITeampelFolderSelItem getParentItem()
	{
		return mParentItem;
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.folder_select_activity);
		enableTitleBar();
		showBackButton();
		showCustomButton(R.string.cancel);
		
		// A positive resource id wins over the plain name, here and for each list row.
		int nameRes = mParentItem.getNameResource();

		if(nameRes > 0)
			setTitleId(nameRes);
		else
			setTitle(mParentItem.getName());
		
		mFolderSelBtn = (Button)findViewById(R.id.folder_sel_btn);
		
		// A zero button resource keeps the label from the layout.
		if(mSelector.getBtnResource() != 0)
			mFolderSelBtn.setText(mSelector.getBtnResource());
		
		if(mParentItem.isItemSelectable())
			mFolderSelBtn.setOnClickListener(new OnOneClickListener(this));
		else
			mFolderSelBtn.setEnabled(false);
		
		mFolderSelListView = (ListView)findViewById(R.id.folder_sel_list);
		
		mAdapter = new TeampelFolderSelListAdapter();
		mFolderSelListView.setAdapter(mAdapter);
		mFolderSelListView.setOnItemClickListener(new FolderItemClickListener());
	}
	
	@Override
	public void onClick(View v) 
	{
		mSelector.onSelectFolderEnd(mParentItem);
	}

	@Override
	protected void onCustomClicked()
	{
		mSelector.onSelectFolderEnd(null);
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Back on the root level ends the selection with null; deeper levels fall through to the
		// default handling.
		if(this == mSelector.getRootActivity())
		{
			mSelector.onSelectFolderEnd(null);
			
			return true;
		}
		else
			return super.onBackPressed();
	}
	
	private class FolderItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onItemClick(AdapterView<?> listview, View v, int pos, long id)
		{
			// The tapped row position indexes straight into the parent's sub items, matching the
			// adapter's rows.
			ITeampelFolderSelItem item = mParentItem.getSubItem(pos);

			TeampelFolderSelFakeActivity fakeactivity = new TeampelFolderSelFakeActivity(mSelector, item);
			startFakeActivity(fakeactivity);
		}
	};
	
	private class TeampelFolderSelListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mParentItem.getSubItemCount();
		}

		@Override
		public Object getItem(int pos)
		{
			return mParentItem.getSubItem(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
			FolderSelItemViewHolder holder;

			// Inflates and looks up the two child views only for a fresh row; recycled rows reuse
			// the holder stored in their tag.
			if(view == null)
			{
				view = getLayoutInflater().inflate(R.layout.folder_select_item, null);
				
				holder = new FolderSelItemViewHolder();
				holder.mIcon = (ImageView)view.findViewById(R.id.folder_sel_icon);
				holder.mName = (TextView)view.findViewById(R.id.folder_sel_name);
				
				view.setTag(holder);
			}
			else
				holder = (FolderSelItemViewHolder)view.getTag();
			
			ITeampelFolderSelItem item = mParentItem.getSubItem(pos);
			
			int nameRes = item.getNameResource();

			if(nameRes > 0)
				holder.mName.setText(nameRes);
			else
				holder.mName.setText(item.getName());

			int iconRes = item.getIconResource();
			
			// A non-positive icon resource falls back to the generic folder drawable.
			if(iconRes <= 0)
				iconRes = R.drawable.folder;
			
			holder.mIcon.setImageResource(iconRes);

			return view;
		}
	}
	
	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	private static class FolderSelItemViewHolder
	{
		public ImageView mIcon;
		public TextView mName;
	}
}
