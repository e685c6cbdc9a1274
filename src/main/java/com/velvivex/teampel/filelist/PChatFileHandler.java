/*
 * Drives the file-list button in a private chat's title bar for one buddy. Initilize must run
 * first, since it sets the activity, frame and buddy id that everything else uses. It registers
 * this handler with PChatFileListWrapper. Change events refresh the button: an animated icon while
 * transfers are in progress and a red dot when something needs attention. onShowFileMsg turns file
 * message info into a caption, or opens the file list for a select message. sendFile and sendPoll
 * open new pages from the same activity. Uninitilize removes the handler and drops the activity.
 */
package com.velvivex.teampel.filelist;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeTitleBar;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.vote.TeampelVoteNewActivity;
import com.velvivex.teampel.vote.TeampelVoteWrapper;

public class PChatFileHandler implements FileListEvents.IFileEventHandler
{
	/**
	 * Values of the "ftype" entry in a file message's info, matched in onShowFileMsg.
	 */
	protected static final int JTPFileMsg_None 			= 0;
    protected static final int JTPFileMsg_UploadFile 		= 1;
    protected static final int JTPFileMsg_DownloadFile 	= 2;
    protected static final int JTPFileMsg_RemoveFile 		= 3;
    protected static final int JTPFileMsg_IgnoreFile 		= 4;
    protected static final int JTPFileMsg_SelectFile 		= 9;
    /**
     * Key names read from the JniParameter maps returned by native code.
     */
    protected static final String FINFOKEY_FID = "fid";
    protected static final String FINFOKEY_TYPE = "ftype";
    protected static final String FINFOKEY_NAME = "name";
    protected static final String FINFOKEY_SHOWNAME = "showname";
    protected static final String FINFOKEY_FILESTATUS = "filestatus";
    protected static final String FREMINDKEY_COUNT = "fcount";
    protected static final String FREMINDKEY_PROCESS = "process";
    protected static final String FREMINDKEY_ATTENTION = "attention";
    
    private long mBuddyID = 0; 

    private ZRealActivity mRealActivity;
    protected TeampelImageView mBtnFileList;
    protected View mFileFrame;
    
    @SuppressLint("InflateParams")
	public void Initilize(TeampelFakeActivity activity, FrameLayout frame, long buddyid)
    {
    	mRealActivity = activity.getRealActivity();
    	mFileFrame = mRealActivity.getLayoutInflater().inflate(R.layout.filelist_button, null);
		mBuddyID = buddyid;
		// authority 8: access to the file list
		if(TUserWrapper.checkUserAuthority(8))
		{
	    	mBtnFileList = (TeampelImageView)mFileFrame.findViewById(R.id.id_button_filelist);
			mBtnFileList.setOnClickListener(new OnOneClickListener()
			{
				@Override
				public void onOneClick(View v)
				{
					if(v.getId() == R.id.id_button_filelist)
					{
				    	mRealActivity.startFakeActivity(new PChatFileListActivity(mBuddyID));
					}
				}
			});
			ZFakeTitleBar titleBar = activity.getTitleBar();
			if(null != titleBar)
			{
				titleBar.addRightBarItem(mFileFrame);
			}
			// Draws the button's current state right away, before any event arrives.
			onFileListChanged(mBuddyID, false, false, false);
	    	PChatFileListWrapper.addFileEventHandler(mBuddyID, false, this, true);
	    	PChatFileListWrapper.loadFileList(mBuddyID, true);
		}
		else
		{
	    	// Without the authority the handler is still registered, but mBtnFileList stays null,
	    	// so onFileListChanged does nothing and the frame is hidden and never added to the
	    	// title bar.
	    	PChatFileListWrapper.addFileEventHandler(mBuddyID, false, this, true);
			mFileFrame.setVisibility(View.GONE);
		}
    }
    
	public void Uninitilize()
    {
    	// Uses the same arguments as the add call so the same registration is removed.
    	PChatFileListWrapper.removeFileEventHandler(mBuddyID, false, this, true);
    	mRealActivity = null;
    }
    
	public void sendFile(Uri data)
	{
		// When offline the send is silently skipped.
		if(TeampelNetState.isNetConnectedEx(mRealActivity))
		{
			String filepath = FileMimeTable.getPath(mRealActivity, data);
			if(filepath == null)
			{
				String msg = mRealActivity.getString(R.string.filelist_selectfile_invalid);
				Toast.makeText(mRealActivity, msg, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Opens the file list page first, then queues one file under key "f0" with a count
				// of 1.
				mRealActivity.startFakeActivity(new PChatFileListActivity(mBuddyID));

				JniParameter filepaths = new JniParameter();
				filepaths.setStringValue("f0", filepath);
				PChatFileListWrapper.addSendFiles(mBuddyID, 1, filepaths);
			}
		}
	}
    
    // implement of IFileEventHandler
	@Override
	public void onFileListChanged(long ownerid, boolean issend, boolean fromLoaded, boolean issearch)
	{
		// mBtnFileList is null when the user lacks file-list authority, so no button state is
		// touched.
		if(mBtnFileList != null)
		{
			JniParameter info = PChatFileListWrapper.getFileRemind(mBuddyID);
			
			View redDot = mFileFrame.findViewById(R.id.id_button_reddot);
			mBtnFileList.setVisibility(View.VISIBLE);
			// A positive "process" count swaps in an animated icon loaded from the app's resource
			// path; otherwise the static icon is restored.
			if(info.getIntValue(FREMINDKEY_PROCESS) > 0)
			{
				String iconPath = ApplicationWrapper.GetResourcePath();
				iconPath += "/fileres/fileremind_process.gif";
				mBtnFileList.setGifFile(iconPath);
			}
			else
			{
				mBtnFileList.setImageResource(R.drawable.filelist_normal_button);
			}
			if(info.getIntValue(FREMINDKEY_ATTENTION) > 0)
			{
				redDot.setVisibility(View.VISIBLE);
			}
			else
				redDot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFileItemChanged(long ownerid, boolean issend, int index, JniParameter info, boolean issearch)
	{
		// An item change only recomputes the button's remind state from the native summary.
		onFileListChanged(ownerid, issend, false, false);
	}

	public void sendPoll()
	{
		// The buddy id is narrowed to int for the vote user list.
		int[] users = { (int)mBuddyID };
		String subject = mRealActivity.getResources().getString(R.string.vote_newpoll_subject);
		long info = TeampelVoteWrapper.createVoteInfo(subject, users);
		mRealActivity.startFakeActivity(new TeampelVoteNewActivity(info, true));
	}
	
	@Override
	public String onShowFileMsg(boolean issend, JniParameter info)
	{
		String strCaption = "";
		int msgtype = info.getIntValue(FINFOKEY_TYPE);
		// A select-file message opens the list with that file selected, if the user has file-list
		// authority, and always returns an empty caption.
		if(msgtype == JTPFileMsg_SelectFile)
		{
			boolean auth = TUserWrapper.checkUserAuthority(8);
			if(auth)
			{
				String fileid = info.getStringValue(FINFOKEY_FID);
				PChatFileListWrapper.selectFileByID(mBuddyID, false, fileid);
		    	mRealActivity.startFakeActivity(new PChatFileListActivity(mBuddyID));
			}
		}
		else
		{
			String filename = info.getStringValue(FINFOKEY_NAME);
			String fromshowname = info.getStringValue(FINFOKEY_SHOWNAME);
			switch(msgtype)
			{
				// For each known type, a sent message uses the first-person string with just the
				// file name; a received one also includes the sender's display name. Unlisted
				// types leave the caption empty.
				case JTPFileMsg_UploadFile:
					if(issend)
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_upload1, filename);
					else
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_upload2, fromshowname, filename);
					break;
				case JTPFileMsg_DownloadFile:
					if(issend)
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_download1, filename);
					else
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_download2, fromshowname, filename);
					break;
				case JTPFileMsg_RemoveFile:
					if(issend)
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_delete1, filename);
					else
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_delete2, fromshowname, filename);
					break;
				case JTPFileMsg_IgnoreFile:
					if(issend)
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_ignore1, filename);
					else
						strCaption = mRealActivity.getString(R.string.pchat_filemsg_ignore2, fromshowname, filename);
					break;
			}
		}
		return strCaption;
	}

	@Override
	public void onLoadFileList(long ownerid, int status, int firstcount, boolean needRefresh, boolean issearch)
	{
	}
}
