/*
 * Shows a fixed text under a title bar with a back button. The text is given at construction and
 * set into infotext in onCreate, and subclasses may update it through mText.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class InfoDisplayFakeActivity extends TeampelFakeActivity{
	protected String mContent;
	protected TextView mText;
	
	public InfoDisplayFakeActivity(String content){
		mContent = content;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infodisplay);
		super.enableTitleBar();
		super.showBackButton();

		mText = (TextView)findViewById(R.id.infotext);
		mText.setText(mContent);
	}
}
