/*
 * Full file list page for one buddy, with a transmit segment and a history segment sharing one
 * frame. onCreate opens on history when native code reports no transmit files, and on transmit
 * otherwise. Switching segments swaps which view is shown, and switching to history loads history
 * each time. Destroy and logout first deactivate the buddy's session, then pass the call on to
 * both views.
 */
package com.velvivex.teampel.filelist;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class PChatFileListActivity extends TeampelFakeActivity
{
	private long mBuddyID;
	private PChatFileListViewTransmit mTransmitView;
	private PChatFileListViewHistory mHistoryView;
	
	public PChatFileListActivity(long buddyid)
	{
		mBuddyID = buddyid;
	}
	
	/**
	 * Disables the button of the active segment, so tapping it again does nothing and only the
	 * other segment can be selected.
	 */
	public void switchSegment(boolean isHistory)
	{
		Button btnTransmit = (Button)findViewById(R.id.pchatfilelist_btntransmit);
		Button btnHistory = (Button)findViewById(R.id.pchatfilelist_btnhistory);
		btnHistory.setEnabled(!isHistory);
		btnTransmit.setEnabled(isHistory);
		if(isHistory == true)
		{
			mTransmitView.hideView();
			mHistoryView.showView();
			btnTransmit.setTextColor(getResources().getColor(R.color.gray));
			btnHistory.setTextColor(getResources().getColor(R.color.white));
			mHistoryView.showSep();
			// load on switch page
			mHistoryView.onLoadFileList();
			// Every switch to history asks native code to load again with the false flag.
			PChatFileListWrapper.loadFileList(mBuddyID, false);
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
        setContentView(R.layout.pchatfilelist);
    	enableTitleBar();
    	setTitleId(R.string.filelist_item_title);
    	showBackButton();
    	
        Button btnTransmit = (Button)findViewById(R.id.pchatfilelist_btntransmit);
        Button btnHistory = (Button)findViewById(R.id.pchatfilelist_btnhistory);
        View frame = (View)findViewById(R.id.pchatfilelist_frame);
        mTransmitView = new PChatFileListViewTransmit(this, mBuddyID, getRealActivity(), frame);
        mHistoryView = new PChatFileListViewHistory(mBuddyID, getRealActivity(), frame);
        
        boolean showhistory = PChatFileListWrapper.noTransmitFile(mBuddyID);
        switchSegment(showhistory);
        // Only the transmit start needs a load here, because the history branch of switchSegment
        // already loads.
        if(showhistory == false)
        {
            PChatFileListWrapper.loadFileList(mBuddyID, true);
        }
        
        btnTransmit.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				switchSegment(false);
			}
		});
        
        btnHistory.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				switchSegment(true);
			}
		});
    }
    
    @Override
	public boolean onBackPressed()
    {
    	// Both views get the back press whether or not they are visible.
    	mTransmitView.onBackPressed();
    	mHistoryView.onBackPressed();
    	return super.onBackPressed();
    }
    
    @Override
	public void onDestroy()
	{
    	// Deactivates the session before the views are destroyed.
    	PChatFileListWrapper.deactivateSession(mBuddyID);
    	mTransmitView.onDestroy();
    	mHistoryView.onDestroy();
		super.onDestroy();
	}
    
    @Override
	public void onFakePreLogout()
	{
    	PChatFileListWrapper.deactivateSession(mBuddyID);
    	mTransmitView.onFakePreLogout();
    	mHistoryView.onFakePreLogout();
	}
	
	public void JumpToTransmit()
	{
		// With no files in the list counted by the false/true flags, the page goes to history
		// instead of transmit.
		if(PChatFileListWrapper.getFileCount(mBuddyID, false, true) == 0)
		{
			switchSegment(true); // goto history directly
		}
		else
		{
			switchSegment(false); // goto transmit directly
		}
	}
}
