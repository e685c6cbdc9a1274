/*
 * Group file screen with two panes, transfers and history, built over one root view and switched
 * by two buttons. onCreate picks the first pane from whether the group has any transferring files,
 * then asks GroupFileListWrapper to load both file lists. Back, destroy and pre-logout events are
 * passed to both panes, and destroy and pre-logout also deactivate the group's session.
 */
package com.velvivex.teampel.filelist;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class GroupFileListActivity extends TeampelFakeActivity
{
	private GroupFileListViewTransmit mTransmitView;
	private GroupFileListViewHistory mHistoryView;
	private long mGroupID;
	
	public GroupFileListActivity(long gid)
	{
		mGroupID = gid;
	}
	
	/**
	 * The button for the active pane is disabled and drawn white, while the other stays enabled
	 * and gray, so tapping the current tab does nothing.
	 */
	public void switchSegment(boolean ishistory)
	{
		Button btnTransmit = (Button) findViewById(R.id.groupfilelist_btntransmit);
		Button btnHistory = (Button) findViewById(R.id.groupfilelist_btnhistory);
		
		btnHistory.setEnabled(!ishistory);
		btnTransmit.setEnabled(ishistory);
		if (ishistory)
		{
			mTransmitView.hideView();
			mHistoryView.showView();
			
			btnTransmit.setTextColor(getResources().getColor(R.color.gray));
			btnHistory.setTextColor(getResources().getColor(R.color.white));			
			mHistoryView.showSep();
		}
		else
		{
			mTransmitView.showView();
			mHistoryView.hideView();			
			
			btnTransmit.setTextColor(getResources().getColor(R.color.white));
			btnHistory.setTextColor(getResources().getColor(R.color.gray));			
			mTransmitView.showSep();
		}		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.groupfilelist);

        enableTitleBar();
        setTitleId(R.string.group_filelist_title);
        showBackButton();

        Button btnTransmit = (Button)findViewById(R.id.groupfilelist_btntransmit);
		Button btnHistory = (Button)findViewById(R.id.groupfilelist_btnhistory);        
        
		View rootView = findViewById(R.id.groupfilelist_frame);
		
		mTransmitView = new GroupFileListViewTransmit(this, mGroupID, getRealActivity(), rootView);
		mHistoryView = new GroupFileListViewHistory(mGroupID, getRealActivity(), rootView);
		
		// With no transferring files the screen opens on history.
		boolean isHistory = GroupFileListWrapper.noTransmitFile(mGroupID);
		switchSegment(isHistory);
		
		
		// The history pane's onLoadFileList runs between the two load requests, after the one that
		// passes true.
		GroupFileListWrapper.loadFileList(mGroupID, true);
		mHistoryView.onLoadFileList();
		GroupFileListWrapper.loadFileList(mGroupID, false);
		
		btnTransmit.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View view)
			{
				switchSegment(false);				
			}
		});
		
		btnHistory.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View view)
			{
				switchSegment(true);
			}
		});

    }
	
	@Override
	public boolean onBackPressed()
	{
		mTransmitView.onBackPressed();
		mHistoryView.onBackPressed();
		
		return super.onBackPressed();
	}
	
	@Override
	public void onDestroy()
	{
		GroupFileListWrapper.deactivateSession(mGroupID);
		mTransmitView.onDestroy();
		mHistoryView.onDestroy();
		
		super.onDestroy();
	}
	
	@Override
	public void onFakePreLogout()
	{
		GroupFileListWrapper.deactivateSession(mGroupID);
		mTransmitView.onFakePreLogout();
		mHistoryView.onFakePreLogout();
	}

	/**
	 * Shows the history pane when getFileCount(mGroupID, false, true) is 0, and the transfer pane
	 * otherwise.
	 */
	public void JumpToTransmit()
	{
		if (GroupFileListWrapper.getFileCount(mGroupID, false, true) == 0)
		{
			switchSegment(true);			
		}
		else
		{
			switchSegment(false);			
		}		
	}
}
