/*
 * A five-row list maps each row onto two settings, the "system size" flag and the stored size.
 * getCurrentRow turns the settings into a row, and a click turns the row back into settings. The
 * click then calls notifyDataSetChanged, so getView rebuilds every row and asks getCurrentRow
 * again, which moves the mark to the new choice. No state is kept here besides the settings
 * themselves.
 */
package com.velvivex.teampel.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

/**
 * Font size of the chat messages: the system's size or one of four sizes. The chosen row is
 * marked and a click stores the choice at once.
 */
public class FontSizeFakeActivity extends TeampelFakeActivity
{
	/**
	 * Row 0 is the system's size; row n + 1 is the size SettingWrapper.ChatFontSize_* = n.
	 */
	private static final int FONTSIZE_SYSTEM = 0;
	/**
	 * The row count; getView indexes sTitleIDs by position, so this must equal that array's
	 * length.
	 */
	private static final int NUM_FONTSIZE = 5;
	
	private static final int[] sTitleIDs = {
		R.string.setting_fontsize_system,
		R.string.setting_fontsize_small,
		R.string.setting_fontsize_normal,
		R.string.setting_fontsize_big,
		R.string.setting_fontsize_super
	};
	
	private ListView mListView;
	private FontSizeListAdapter mListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fontsize);
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.setting_item_fontsize);
		
		mListView = (ListView) findViewById(R.id.fontsizelistview);
		mListAdapter = new FontSizeListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new FontSizeOnItemClickListener());
	}
	
	/**
	 * The system flag wins over the stored size; e.g. system off and stored size 2 gives row 3,
	 * the "big" title.
	 */
	private int getCurrentRow()
	{
		if (SettingWrapper.GetMessageFontSizeBySystem())
			return FONTSIZE_SYSTEM;
		
		return SettingWrapper.GetMessageFontSize() + 1;
	}
	
	private class FontSizeOnItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// Row 0 only sets the flag and leaves the stored size as it was.
			if (pos == FONTSIZE_SYSTEM)
			{
				SettingWrapper.SetMessageFontSizeBySystem(true);
			}
			else if (pos < NUM_FONTSIZE)
			{
				// The flag is cleared so the stored size takes effect; e.g. row 4 stores size 3,
				// "super".
				SettingWrapper.SetMessageFontSizeBySystem(false);
				SettingWrapper.SetMessageFontSize(pos - 1);
			}
			
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	class FontSizeListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return NUM_FONTSIZE;
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater li = getLayoutInflater();
			LinearLayout item = (LinearLayout) li.inflate(R.layout.fontsize_listitem, null);
			TextView title = (TextView) item.findViewById(R.id.fontsize_item_title);
			ImageView img = (ImageView) item.findViewById(R.id.fontsize_item_img);
			
			title.setText(sTitleIDs[position]);
			// getCurrentRow is read again for each row, so the mark always follows the current
			// settings.
			img.setVisibility(position == getCurrentRow() ? View.VISIBLE : View.INVISIBLE);
			
			return item;
		}
	}
}
