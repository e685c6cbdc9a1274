package com.velvivex.teampel.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

/**
 * About: the app's version, the server's version and the licence (company, start, end) as the
 * core gives them.
 */
public class AboutFakeActivity extends TeampelFakeActivity
{
	/**
	 * The string of formatID with the app's version name in place of its %s.
	 */
	public static String getFormatedVersionName(int formatID, Context context)
	{
		return String.format(context.getString(formatID), ApplicationWrapper.GetVersionName(context));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.setting_item_about);
		
		Context context = getRealActivity();
		
		TextView version = (TextView) findViewById(R.id.setting_about_version_textview);
		version.setText(getFormatedVersionName(R.string.setting_about_version, context));
		
		// No line for a server version the core does not know, as in the feedback mail.
		TextView serverVersion = (TextView) findViewById(R.id.setting_about_serverversion_textview);
		String strServerVersion = ApplicationWrapper.GetServerVersion();
		if (strServerVersion != null && strServerVersion.length() > 0)
			serverVersion.setText(String.format(context.getString(R.string.setting_about_serverversion), strServerVersion));
		else
			serverVersion.setVisibility(View.GONE);
		
		setField(R.id.setting_about_authcompany_textview, R.string.setting_about_authcompany, ApplicationWrapper.GetAuthCompany());
		setField(R.id.setting_about_authstart_textview, R.string.setting_about_authstart, ApplicationWrapper.GetAuthStartTime());
		setField(R.id.setting_about_authend_textview, R.string.setting_about_authend, ApplicationWrapper.GetAuthEndTime());
	}
	
	private void setField(int viewID, int formatID, String value)
	{
		TextView view = (TextView) findViewById(viewID);
		view.setText(String.format(getRealActivity().getString(formatID), value == null ? "" : value));
	}
}
