/*
 * Lets the user choose whether project events are shown or hidden through two radio buttons,
 * storing the choice in SettingWrapper at once. The caller passes in the TextView that shows the
 * current choice on its own screen. Each button rewrites that label with getHidePrjEventString, so
 * the label stays in step without a refresh.
 */
package com.velvivex.teampel.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class SettingHidePrjEventActivity extends TeampelFakeActivity
{
	private TextView mDetailLabel;

	public SettingHidePrjEventActivity(TextView label)
	{
		mDetailLabel = label;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_hideprjevent);
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.setting_hideprjevent);
		
		RadioButton btnShow = (RadioButton) findViewById(R.id.hideprjevent_show);
		btnShow.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View view)
			{
				SettingWrapper.SetHidePrjEvent(false);
				mDetailLabel.setText(getHidePrjEventString(view.getContext()));
			}			
		});
		
		RadioButton btnHide = (RadioButton) findViewById(R.id.hideprjevent_hide);
		btnHide.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View view)
			{
				SettingWrapper.SetHidePrjEvent(true);
				mDetailLabel.setText(getHidePrjEventString(view.getContext()));
			}			
		});	
				
		// The initial check follows the stored value; setChecked does not fire the click
		// listeners, so opening the screen writes nothing.
		if (SettingWrapper.GetHidePrjEvent())
		{
			btnHide.setChecked(true);
		}
		else
		{
			btnShow.setChecked(true);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	/**
	 * Reads the stored flag on each call and returns the hide or show tip text, so callers always
	 * get the current value.
	 */
	public static String getHidePrjEventString(Context context)
	{
		return SettingWrapper.GetHidePrjEvent() ? context.getString(R.string.setting_hideprjevent_hidetip): context.getString(R.string.setting_hideprjevent_showtip);
	}
}
