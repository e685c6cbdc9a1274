/*
 * Shows one group's file history in a pull-to-refresh ListView, with GroupFileListWrapper holding
 * the data and reporting changes. The constructor binds the views, installs click and long-click
 * handlers and registers this object as a file event handler, which onDestroy or onFakePreLogout
 * remove again. Wrapper callbacks redraw the adapter and stop the loading indicator, and the
 * adapter reads the count and each row from the wrapper on every call. Scrolling to the end calls
 * onLoad, which asks the wrapper for the next page, and after onBackPressed the isCloseStop flag
 * suppresses further redraws.
 */
package com.velvivex.teampel.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;

public class GroupFileListViewHistory extends FileListViewBase implements FileListEvents.IFileEventHandler, FileListRefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener {
	private long mGroupID;
	private GroupFileListAdapter mListAdapter = null;
	private FileListRefreshLayout mRefreshLayout;
	/**
	 * Set only by onBackPressed; once true, UpdateFileList and onRefresh do nothing.
	 */
	private boolean isCloseStop = false;
	private View mListSep = null;
	
	/**
	 * Long-press menu for a history row: builds the share, forward and delete entries, maps the
	 * chosen index back to an action, and checks forward targets.
	 */
	private class OnLongClickGroupFileItemProc extends OnLongClickFileItemProc implements FileListEvents.IForwardFileEventHandler 
	{
		@Override
		public void onFillMenuItems(FileItemViewHolder vh, Resources res, ArrayList<String> list) {
			// Share can only be the first entry, and forward follows it, so onClickFile can decode
			// indexes by repeating these same checks.
			if (vh.isComplete && vh.canShareFile())
				list.add(res.getString(R.string.fileinfo_menu_share));
			if (vh.canForwardFile(true))
				list.add(res.getString(R.string.fileinfo_menu_forward));
			// server status 152: file already deleted on the server
			if (vh.server_status != JTPFileSrvStatus_Delete)
				list.add(res.getString(R.string.fileinfo_menu_delete));
		}
		@Override
		public void onClearSelection() {
		}
		
		public void DeleteFile(int position) {
			// Without a connection the delete request is dropped and no message is shown.
			if (TeampelNetState.isNetConnectedEx(mListView.getContext())) {
				GroupFileListWrapper.deleteFile(mGroupID, position);
			}
		}
		@Override
		public void onClickFile(int position, FileItemViewHolder holder, int item) {
			// item indexes follow the menu built in onFillMenuItems
			if (holder.isComplete && holder.canShareFile()) {
				// Example: a complete, shareable and forwardable file gives 0 share, 1 forward, 2
				// delete; if it is shareable but not forwardable, the menu is 0 share, 1 delete,
				// and index 1 falls through to DeleteFile.
				if (item == 0) 
					ShareFile(holder);
				else if (1 == item && holder.canForwardFile(true))
					ForwardFile(holder, position, this);
				else
					DeleteFile(position);
			}
			else {
				if (item == 0 && holder.canForwardFile(true))
					ForwardFile(holder, position, this);
				else
					DeleteFile(position);
			}
		}
		@Override
		public boolean onForwardFile(String to_ownertype, long to_ownerid, String unikey) {
			boolean isReturnTrue = false;
			// Forwarding into this same group chat shows a toast and returns false; any other
			// target is handed to the wrapper and returns true.
			if (to_ownertype.equals("session.groupchat") && to_ownerid == mGroupID) {
				Toast.makeText(mListView.getContext(), R.string.chat_messagebox_err_forward_to_myself, Toast.LENGTH_LONG).show();
			}
			else {
				GroupFileListWrapper.ForwardFile(mGroupID, unikey, to_ownertype, to_ownerid, false);
				isReturnTrue = true;
			}
			return isReturnTrue;
		}
	}
	
	private class OnClickGroupFileItemProc extends OnClickFileItemProc
	{
		@Override
		public void onClearSelection() {
		}
	}
	
	public GroupFileListViewHistory(long groupid, Activity activity, View list_sep)
	{
		this.mGroupID = groupid;
		mListSep = list_sep.findViewById(R.id.groupfilelist_sep);
		mListView = (ListView)list_sep.findViewById(R.id.groupfilelist_viewhistory);
		prepareDivider();		
		mListAdapter = new GroupFileListAdapter(activity);		
		mListView.setOnItemClickListener(new OnClickGroupFileItemProc());
		mListView.setOnItemLongClickListener(new OnLongClickGroupFileItemProc());
		mRefreshLayout = (FileListRefreshLayout)list_sep.findViewById(R.id.groupfilelist_refresh);
		mRefreshLayout.setListView(mListView, mListAdapter);
		mRefreshLayout.setColorSchemeResources(R.color.message_loading_progress_color_1,
                								R.color.message_loading_progress_color_2,
                								R.color.message_loading_progress_color_3,
                								R.color.message_loading_progress_color_4);
		mRefreshLayout.setOnLoadListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		// Registered with (mGroupID, true, this, false); the removal calls below pass the same
		// values.
		GroupFileListWrapper.addFileEventHandler(mGroupID, true, this, false);
	}
	
	public void showSep() {
		// The separator is touched only while the list is visible, and it is shown only when the
		// cached file count is zero.
		if (mListSep == null || mListView.getVisibility() != View.VISIBLE)
			return;
		if (mFileCount == 0)
			mListSep.setVisibility(View.VISIBLE);
		else
			mListSep.setVisibility(View.GONE);		
	}
	
    public void UpdateFileList(long ownerid) {
    	// Events for other groups are ignored, since the wrapper may report on any owner.
    	if (ownerid != mGroupID) return;
    	if (!isCloseStop) {
	    	mListAdapter.notifyDataSetChanged();
	    	showSep();
    	}
	}
	
	public void onLoadFileList() {
    	mRefreshLayout.setLoading(true);
    }

	@Override
	public void onFileListChanged(long ownerid, boolean issend, boolean onPolledFromServer, boolean summary) {
        UpdateFileList(ownerid);
        // Only server-polled changes end the loading indicator; other changes just redraw the
        // list.
        if (onPolledFromServer)
        	mRefreshLayout.setLoading(false);
	}

	@Override
	public void onFileItemChanged(long ownerid, boolean issend, int fitem_index, JniParameter fileinfo, boolean summary) {
	}

	@Override
	public String onShowFileMsg(boolean issend, JniParameter info) {
		return "";
	}

	@Override
	public void onLoadFileList(long ownerid, int errcode, int curcount, boolean hasNextPage, boolean summary) {
		// Any error code other than 1 stops the indicator, and the list is redrawn only when a
		// further page exists.
		if (errcode != 1)
			mRefreshLayout.setLoading(false);
        if (hasNextPage)
           	UpdateFileList(ownerid);
    }
	
	@Override
	public void onLoad() {
		// Offline, the load-more indicator is cleared at once instead of waiting for a callback
		// that will not come.
		if (!TeampelNetState.isNetConnectedEx(mListView.getContext())) {
			mRefreshLayout.setLoading(false);
        }
		else
			GroupFileListWrapper.loadMore(mGroupID);
	}

	@Override
	public void onRefresh() {
		if (!isCloseStop) {
			// Pull-to-refresh starts no reload; it only clears the spinner, and not at all once
			// the view is closing.
			mRefreshLayout.setRefreshing(false);
		}		
	}
	
	@Override
	public void hideView() {
		super.hideView();
		mRefreshLayout.setVisibility(View.GONE);
	}

	@Override
	public void showView() {
		super.showView();
		mRefreshLayout.setVisibility(View.VISIBLE);
	}
			
	public void onBackPressed() {
		isCloseStop = true;
		mRefreshLayout.onBackPressed();		
	}
	
	void onFakePreLogout() {
		// Unregisters before onPreLogout so that no wrapper events reach this view during logout.
		GroupFileListWrapper.removeFileEventHandler(mGroupID, true, this, false);
		onPreLogout();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		GroupFileListWrapper.removeFileEventHandler(mGroupID, true, this, false);
	}
	
	public class GroupFileListAdapter extends ArrayAdapter<Object> {
		
		public GroupFileListAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public int getCount() {
			// The count is re-read on every call and cached in mFileCount, which showSep and
			// getView use; getAdjustCount then derives the row count the list shows.
			mFileCount = GroupFileListWrapper.getFileCount(mGroupID, false, false);
			return getAdjustCount();
		}
				
		private View getSectionView(JniParameter rootinfo, View convertView, ViewGroup parent) {
			Context context = mListView.getContext();
			View view = createConvertView(context, convertView, R.layout.filelist_section);
			// createConvertView may return null, and getView then passes that null on.
			if (view == null)
				return null;
			
			TextView mTxtSecTitle = (TextView)view.findViewById(R.id.filelist_section_text);	
			FileItemViewHolder vh = (FileItemViewHolder)view.getTag();
	    	vh.isSection = true;
	    	
	    	int ftype = rootinfo.getIntValue("ftype");
	    	String typedate = rootinfo.getStringValue("dt");
	    	// ftype 3 shows the row's date string and 4 shows "More"; any other value leaves the
	    	// title text unchanged.
	    	switch (ftype) {
	    	case 3:
	    		mTxtSecTitle.setText(typedate);
	    		break;
	    	case 4:
	    		mTxtSecTitle.setText("More");
	    		break;
	    	}
			
			return view;
		}
		
		private View getItemView(int position, JniParameter rootinfo, View convertView, ViewGroup parent) {
			Context context = mListView.getContext();
 			View view = createConvertView(context, convertView, R.layout.pchatfilelist_history_item);
			if (view == null)
				return null;
			LinearLayout item2 = (LinearLayout) view.findViewById(R.id.pcfld_complete_layout2);
			
			int server_status = rootinfo.getIntValue("srvstatus");
			String fileName = rootinfo.getStringValue("name");
        	boolean hasLocalFile = (1 == rootinfo.getIntValue("haslf"));
        	boolean issend = (1 == rootinfo.getIntValue("issend"));
        	setFileItemViewTag(rootinfo, view, hasLocalFile, false, true);
        	
        	ImageView fileIcon = (ImageView) view.findViewById(R.id.pcfld_complete_fileicon);
        	fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, 1 == rootinfo.getIntValue("isfolder")));
        	
        	TextView txtTitle = (TextView) item2.findViewById(R.id.pcfld_complete_title);
        	txtTitle.setText(fileName);
        	
        	TextView txtSize = (TextView) item2.findViewById(R.id.pcfld_complete_size);
        	txtSize.setText(rootinfo.getStringValue("size"));
        	
        	TextView txtDate = (TextView) item2.findViewById(R.id.pcfld_complete_date);
        	txtDate.setText(rootinfo.getStringValue("smt"));
        	
        	TextView txtStatus = (TextView) item2.findViewById(R.id.pcfld_complete_status);
        	txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_complete));
        	// A file deleted on the server gets the deleted label in the reject colour; otherwise
        	// the status is blank in the complete colour.
        	if (server_status == JTPFileSrvStatus_Delete) {
				txtStatus.setText(R.string.group_filelist_deleted);
				txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_reject));
        	}
        	else {
        		txtStatus.setText("");
        	}
        	
        	ImageView transIcon = (ImageView)view.findViewById(R.id.filetrans_icon);
			if (issend) {
				transIcon.setImageResource(R.drawable.filetrans_upload);
			}
			else {
				transIcon.setImageResource(R.drawable.filetrans_download);
			}
        	
        	ImageButton btnDown = (ImageButton)view.findViewById(R.id.pcfld_waitrecv_down);
        	btnDown.setImageResource(R.drawable.add_download_button);
        	// Download is enabled only when no local copy exists and the server has not deleted
        	// the file.
        	btnDown.setEnabled(!hasLocalFile && (server_status != JTPFileSrvStatus_Delete));
			btnDown.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View view) {
					if (TeampelNetState.isNetConnectedEx(view.getContext())) {
						// position is the one captured when this row was bound, and the download
						// runs only with a connection.
						GroupFileListWrapper.downloadHistoryFile(mGroupID, position);
					}
				}
			});
        	
			return view;
		}

		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View resultView = null;
    		// With no files, each row is the no-files view; otherwise the row's issection flag
    		// chooses between a section header and a file item.
    		if (mFileCount <= 0) {
				resultView = getNoFilesView(convertView, parent);
    		}
    		else {
				JniParameter rootinfo = GroupFileListWrapper.getFileInfo(mGroupID, false, position, false);
				if (1 == rootinfo.getIntValue("issection"))
	    			resultView = getSectionView(rootinfo, convertView, parent);
				else
					resultView = getItemView(position, rootinfo, convertView, parent);
    		}
			return resultView;
	    }
	}
}
