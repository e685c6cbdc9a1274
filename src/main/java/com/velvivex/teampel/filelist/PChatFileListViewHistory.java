/*
 * Shows the file history of a private chat with one buddy in a pull-to-refresh list, drawing each
 * row by position from PChatFileListWrapper. The constructor wires up the list, adapter and
 * refresh layout, then registers the view as the buddy's file event handler; onDestroy and
 * onFakePreLogout remove that registration. Wrapper events redraw the adapter and stop the loading
 * spinner, and pulling up asks the wrapper for more. The adapter's getCount stores the wrapper's
 * file count in mFileCount, which getView and showSep read later, so they depend on ListView
 * calling getCount first.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

import java.util.ArrayList;

public class PChatFileListViewHistory extends FileListViewBase 
							 implements FileListEvents.IFileEventHandler, FileListRefreshLayout.OnLoadListener,
							 SwipeRefreshLayout.OnRefreshListener {
	private PChatFileListAdapter mListAdapter = null;
	private FileListRefreshLayout mRefreshLayout;
	/**
	 * Set only by onBackPressed and never cleared; once set, UpdateFileList stops redrawing and
	 * onRefresh no longer ends the spinner.
	 */
	private boolean isCloseStop = false;
	private View mListSep = null;
	/**
	 * Passed to every wrapper call, and compared with the owner id of incoming events so that
	 * events for other buddies are ignored.
	 */
	private long mBuddyID;
	public PChatFileListViewHistory(long buddyid, Activity activity,View view) {
		mBuddyID = buddyid;
		mListSep = (View) view.findViewById(R.id.pchatfilelist_sep);
		mListView = (ListView) view.findViewById(R.id.pchatfilelist_viewhistory);
		prepareDivider();
		mListAdapter = new PChatFileListAdapter(activity);
		mListView.setOnItemClickListener(new OnClickPChatFileItemProc());
		mListView.setOnItemLongClickListener(new OnLongClickPChatFileItemProc());
		mRefreshLayout = (FileListRefreshLayout) view.findViewById(R.id.pchatfilelist_refresh);
		mRefreshLayout.setListView(mListView, mListAdapter);
		mRefreshLayout.setColorSchemeResources(R.color.message_loading_progress_color_1, 
				R.color.message_loading_progress_color_2, 
				R.color.message_loading_progress_color_3, 
				R.color.message_loading_progress_color_4);
		mRefreshLayout.setOnLoadListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		// The same argument pair is passed to removeFileEventHandler in onDestroy and
		// onFakePreLogout.
		PChatFileListWrapper.addFileEventHandler(mBuddyID, true, this,false);
		
	}
	public void showSep(){
		// mFileCount is whatever the adapter's last getCount stored, so the separator shows only
		// for a visible, empty list.
		if (mListSep!=null&&mListView.getVisibility() == View.VISIBLE) {
			if (mFileCount == 0) {
				mListSep.setVisibility(View.VISIBLE);
			} else {
				mListSep.setVisibility(View.GONE);
			}
		}
	}
	public void UpdateFileList(long buddyid) {
		// An event for another owner, or any event after back was pressed, leaves the list
		// untouched.
		if (buddyid == mBuddyID&&!isCloseStop) {
				mListAdapter.notifyDataSetChanged();
			
			showSep();
		}
	}
	
	public void onLoadFileList(){
		// Only turns the spinner on; the overload taking a status and the onFileListChanged event
		// turn it off.
		mRefreshLayout.setLoading(true);
	}
	
	@Override
	public void onFileListChanged(long ownerid, boolean issend, boolean fromLoaded, boolean issearch) {
		UpdateFileList(ownerid);
		// Only a change that came from a load ends the spinner; other changes just redraw.
		if (fromLoaded) {
			mRefreshLayout.setLoading(false);
		}
	}
	@Override
	public void onFileItemChanged(long ownerid, boolean issend, int index,
			JniParameter info, boolean issearch) {
	}
	public class PChatFileListAdapter extends ArrayAdapter<Object> {
		public PChatFileListAdapter(Context context) {
			super(context, 0);
		}

		public int getCount() {
			// The file count is re-read on every call, but the returned row count comes from
			// getAdjustCount rather than from the count itself.
			mFileCount = PChatFileListWrapper.getFileCount(mBuddyID,false,false);
			return getAdjustCount();
		}
		private View getSectionView(JniParameter info, View convertView, ViewGroup parent) {
			Context context = mListView.getContext();
			View v = createConvertView(context, convertView, R.layout.filelist_section);
			// createConvertView may return null, and then the null view is passed straight back to
			// getView.
			if (v == null) {
				return v;
			}
			
			TextView txtTitle = (TextView)v.findViewById(R.id.filelist_section_text);
			
			FileItemViewHolder fvh = (FileItemViewHolder) v.getTag();
			// The holder comes from the tag that createConvertView attached; marking it as a
			// section tells the rest of the list code that the row is a header.
			fvh.isSection = true;
			
			int filetype = info.getIntValue("ftype");
			String typedate = info.getStringValue("dt");

			// 3: date section, 4: "More" button section
			switch (filetype) {
			case 3:
				txtTitle.setText(typedate);
				break;
			case 4:
				txtTitle.setText("More");
				break;
			default:
				break;
			}
			
			return v;
		}
		private View getItemView(int position, JniParameter info, View convertView, ViewGroup parent) {
			Context context = mListView.getContext();
			View v = createConvertView(context, convertView, R.layout.pchatfilelist_history_item);
			if (v == null) {
				return v;
			}
			
			int server_status = info.getIntValue("srvstatus");
			
			String fileName = info.getStringValue("name");
			// The wrapper reports flags as ints, and only the value 1 counts as true.
			boolean hasLocalFile = (1 == info.getIntValue("haslf")) ? true : false;
			boolean issend = (1 == info.getIntValue("issend")) ? true : false;
			setFileItemViewTag(info, v, hasLocalFile, false, true);
			
			ImageView fileIcon = (ImageView)v.findViewById(R.id.pcfld_complete_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, 1 == info.getIntValue("isfolder")));
			
			TextView txtTitle = (TextView)v.findViewById(R.id.pcfld_complete_title);
			txtTitle.setText(fileName);
			
			TextView txtSize = (TextView)v.findViewById(R.id.pcfld_complete_size);
			txtSize.setText(info.getStringValue("ssize"));
			
			TextView txtDate = (TextView)v.findViewById(R.id.pcfld_complete_date);
			txtDate.setText(info.getStringValue("smt"));
			
			TextView txtStatus = (TextView)v.findViewById(R.id.pcfld_complete_status);
			// The color is reset on every bind because a recycled view may still carry the reject
			// color from a deleted row.
			txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_complete));
			// server status: 154 downloaded, 153 ignored, 152 deleted
			if (server_status == JTPFileSrvStatus_Downloaded) {
				txtStatus.setText(R.string.pchat_filelist_downloaded);
			} else if (server_status == JTPFileSrvStatus_Ignore) {
				txtStatus.setText(R.string.pchat_filelist_ignored);
			} else if (server_status == JTPFileSrvStatus_Delete) {
				txtStatus.setText(R.string.pchat_filelist_deleted);
				txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_reject));
			} else if (issend) {
				txtStatus.setText(R.string.pchat_filelist_waitdownload);
			} else {
				txtStatus.setText(R.string.pchat_filelist_recvfile);
			}
			
			ImageView transIcon = (ImageView)v.findViewById(R.id.filetrans_icon);
			if (issend) {
				transIcon.setImageResource(R.drawable.filetrans_upload);
			} else {
				transIcon.setImageResource(R.drawable.filetrans_download);
			}
			
			ImageButton btnDown = (ImageButton)v.findViewById(R.id.pcfld_waitrecv_down);
			btnDown.setImageResource(R.drawable.add_download_button);
			// The button is disabled when the file is already local or deleted on the server. For
			// example, haslf=1 disables it whatever the server status.
			btnDown.setEnabled(hasLocalFile || (server_status == JTPFileSrvStatus_Delete)? false : true);
			// A new listener is made on every bind, so a recycled row always downloads its current
			// position, not the one it was first built for.
			btnDown.setOnClickListener(new OnOneClickListener() {
				public void onOneClick(View v) {
					// With no network the click does nothing and shows no message.
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						PChatFileListWrapper.downloadHistoryFile(mBuddyID,position);
					}
				}
			});
			
			return v;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
				// With no files the list shows a single placeholder view. Otherwise the position
				// indexes the wrapper's list, which mixes section rows and file rows.
				if (mFileCount > 0) {
					JniParameter info = PChatFileListWrapper.getFileInfo(mBuddyID,false, position,false);
					if (1 == info.getIntValue("issection")) {
						view = getSectionView(info, convertView, parent);
					} else {
						view = getItemView(position, info, convertView, parent);
					}
				} else {
					view = getNoFilesView(convertView, parent);
				}
			return view;
		}
	}
	@Override
	public void onLoad() {
		// Offline, the spinner must be stopped here, because no load event will arrive to stop it.
		if(!TeampelNetState.isNetConnectedEx(mListView.getContext())){
			mRefreshLayout.setLoading(false);
			return;
		}
		PChatFileListWrapper.loadMore(mBuddyID);
	}
	@Override
	public void onRefresh() {
		// A pull-down does not fetch anything; it only stops the refresh animation, unless the
		// view is closing.
		if (!isCloseStop) {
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
	@Override
	public void onLoadFileList(long ownerid, int status, int firstcount, boolean needRefresh, boolean issearch) {
		// status 1 means more items are still loading
		if (status!=1) {
			mRefreshLayout.setLoading(false);
		}
		// Redrawing is decided by needRefresh, separately from whether loading has finished.
		if (needRefresh) {
			UpdateFileList(ownerid);
		}
	}
	@Override
	public String onShowFileMsg(boolean issend, JniParameter info) {
		
		return "";
	}
	public void onBackPressed(){
		// The flag is set before the layout handles back, so events that arrive afterwards no
		// longer touch the adapter.
		isCloseStop = true;
		mRefreshLayout.onBackPressed();
	}
	void onFakePreLogout() {
		// Unregistering first keeps wrapper events from reaching this view while it runs
		// onPreLogout.
		PChatFileListWrapper.removeFileEventHandler(mBuddyID, true, this,false);
		onPreLogout();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		PChatFileListWrapper.removeFileEventHandler(mBuddyID, true, this,false);
	}
	private class OnClickPChatFileItemProc extends OnClickFileItemProc {
		public void onClearSelection() {
		}
	}
	private class OnLongClickPChatFileItemProc extends OnLongClickFileItemProc
				implements FileListEvents.IForwardFileEventHandler {
		@Override
		public void onFillMenuItems(FileItemViewHolder holder, Resources res, ArrayList<String> menuItems) {
			// Share is added first and only for complete, shareable files, then forward;
			// onClickFile relies on this order to map the chosen index.
			if (holder.isComplete && holder.canShareFile()) {
				menuItems.add(res.getString(R.string.fileinfo_menu_share));
			}
			if (holder.canForwardFile(TUserWrapper.checkUserAuthority(8))) {
				menuItems.add(res.getString(R.string.fileinfo_menu_forward));
			}
		}
		@Override
		public void onClearSelection() {
		}
		
		@Override
		public void onClickFile(int index,FileItemViewHolder holder,int which) {
			if (holder.isComplete && holder.canShareFile()) {
				if (which == 0) {
					ShareFile(holder);
				} else {
					ForwardFile(holder, index, this);
				}
			} else {
				ForwardFile(holder, index, this);
			}
		}
		@Override
		public boolean onForwardFile(String to_ownertype, long to_ownerid, String unikey) {
			
			// The buddy is always the source of the forward, and the method reports success no
			// matter what the wrapper does.
			PChatFileListWrapper.ForwardFile(mBuddyID, unikey, to_ownertype, to_ownerid, false);
			return true;
		}
	}
}
