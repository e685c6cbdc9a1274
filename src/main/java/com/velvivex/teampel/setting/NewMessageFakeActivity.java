/*
 * Shows a four-row list of new-message notification settings and writes each toggle straight
 * through to SettingWrapper. The switch at position 0 turns notification on or off. The sound and
 * shake switches at positions 2 and 3 respond to taps only while notification is on. The adapter
 * reads every value from SettingWrapper each time a row is built, so toggling notification calls
 * notifyDataSetChanged to rebuild the rows and refresh the other switches' clickable state.
 */
package com.velvivex.teampel.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class NewMessageFakeActivity extends TeampelFakeActivity
{
	private ListView mListView;
	/**
	 * Kept as a field so the notification switch listener can ask it to rebuild the rows.
	 */
	private NewMessgeListAdapter mListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmessage);
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.setting_newmessage_title);
		mListView = (ListView) findViewById(R.id.newmessagelistview);
		mListAdapter = new NewMessgeListAdapter();
		mListView.setAdapter(mListAdapter);
	}
	

	class NewMessgeListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Fixed at four rows, positions 0 to 3, matching the cases in getView.
			return 4;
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
	    public boolean isEnabled(int position) 
	    {
	    	// Every row reports itself enabled, including the static one at position 1; anything
	    	// past 3 falls back to BaseAdapter's default.
	    	if (position <= 3) {
	    		return true;
			}
	    	return super.isEnabled(position);
	    }
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout item = null;
			LayoutInflater li = getLayoutInflater(); 
			// Each call inflates a new row and ignores convertView, so switch states and listeners
			// come from the values stored at that moment; positions outside 0 to 3 return null.
			if (position < 4)
			{
				switch (position)
				{
				case 0:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_checkbox, null, true);
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						Switch check = (Switch) item.findViewById(R.id.setting_item_checkbox);
						check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								SettingWrapper.SetMessageNewNotify(isChecked);
								// After the new value is stored it is read back and cached in
								// sMessageNewNotify, then the whole list is rebuilt so positions 2
								// and 3 pick up the new clickable state.
								SettingWrapper.sMessageNewNotify = SettingWrapper.GetMessageNewNotify();
								mListAdapter.notifyDataSetChanged();
								mListView.invalidateViews();
							}
						});					
						title.setText(R.string.setting_item_msgnotify);
						check.setChecked(SettingWrapper.GetMessageNewNotify());
					}
					break;
				case 1:
					// Position 1 is a fixed layout with no bound data or listener.
					item = (LinearLayout) li.inflate(R.layout.newmessage_listitem, null, true);
					break;
				case 2:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_checkbox, null, true);
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						Switch check = (Switch) item.findViewById(R.id.setting_item_checkbox);
						check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								SettingWrapper.SetMessagePlaySound(isChecked);
							}
						});
						title.setText(R.string.setting_item_playsound);
						// The sound switch accepts taps only while new-message notification is on,
						// but its checked state still shows the stored value.
						check.setClickable(SettingWrapper.GetMessageNewNotify());
						check.setChecked(SettingWrapper.GetMessagePlaySound());
					}
					break;
				case 3:
 					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_checkbox, null, true);
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						Switch check = (Switch) item.findViewById(R.id.setting_item_checkbox);
						check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								SettingWrapper.SetMessageShake(isChecked);
							}
						});
						title.setText(R.string.setting_item_msgshake);
						// Same rule as the sound row: shaking can be toggled only while
						// notification is on.
						check.setClickable(SettingWrapper.GetMessageNewNotify());
						check.setChecked(SettingWrapper.GetMessageShake());
					}

					break;

				default:
					break;
				}
			}
			
			return item;
		}
		
	}
}
