/*
 * Binds a ListView to one group's transmit file list, whose rows live on the native side and are
 * read through GroupFileListWrapper on demand. The constructor registers this object as a
 * transmit-list event handler, and each of the three teardown paths unregisters it with the same
 * arguments. List-level events trigger a full adapter refresh and a jump to the transmit view.
 * Item-level events patch the matching visible row in place and fall back to a full refresh when
 * no row matches. Each row is a section header, an in-progress transfer or a finished transfer,
 * chosen by its "issection" and "ftype" values.
 */
package com.velvivex.teampel.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class GroupFileListViewTransmit extends FileListViewBase implements FileListEvents.IFileEventHandler {
	/**
	 * Every wrapper call uses this id, and events carrying any other owner id are ignored.
	 */
	private long mGroupID = 0;
	private GroupFileListActivity mFlActivity = null;
	private GroupFileListAdapter mListAdapter = null;
	/**
	 * Shown only while the list is visible and empty; hidden otherwise.
	 */
	private View mListSep = null;
	
	/**
	 * Registers with lock=true and transmit=true; onBackPressed, onFakePreLogout and onDestroy
	 * pass these same values when unregistering.
	 */
	public GroupFileListViewTransmit(final GroupFileListActivity flActivity, final long groupid, final Activity activity, final View root) {
		mGroupID = groupid;
		mFlActivity = flActivity;
		mListSep = root.findViewById(R.id.groupfilelist_sep);
		mListView = (ListView)root.findViewById(R.id.groupfilelist_viewtransmit);
		mListAdapter = new GroupFileListAdapter(activity);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new OnClickGroupFileItemProc());
		mListView.setOnItemLongClickListener(new OnLongClickGroupFileItemProc());
		GroupFileListWrapper.addFileEventHandler(mGroupID, true, this, true);
	}

	/**
	 * mFileCount is refreshed each time the adapter's getCount runs, so this reflects the count
	 * from the list's last query. Nothing changes while the list view is not visible.
	 */
	public void showSep() {
		if (mListSep != null && mListView.getVisibility() == View.VISIBLE) {
			if (mFileCount == 0) {
				mListSep.setVisibility(View.VISIBLE);
			} else {
				mListSep.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * issend does not affect the refresh.
	 */
	public void UpdateFileList(final long groupid, boolean issend) {
		if (groupid == mGroupID) {
			mListAdapter.notifyDataSetChanged();
			showSep();
		}
	}
	
	/**
	 * JumpToTransmit runs even when ownerid belongs to another group, since only UpdateFileList
	 * checks the id.
	 */
	@Override
	public void onFileListChanged(final long ownerid, final boolean issend, final boolean fromLoaded, final boolean issearch) {
		UpdateFileList(ownerid, issend);
		mFlActivity.JumpToTransmit();
	}
	
	@Override
	public void onFileItemChanged(final long ownerid, final boolean issend, final int index, final JniParameter info, final boolean issearch) {
		UpdateFileItem(ownerid, issend, index, info);
	}
	
	/**
	 * Contributes an empty message for every item.
	 */
	@Override
	public String onShowFileMsg(final boolean issend, final JniParameter info) {
		return "";
	}

	/**
	 * Without needRefresh the list is left as it is.
	 */
	@Override
	public void onLoadFileList(final long ownerid, final int status, final int firstcount, final boolean needRefresh, final boolean issearch) {
		if (needRefresh) {
			UpdateFileList(ownerid, false);
		}
	}
	
	public void onBackPressed() {
		GroupFileListWrapper.clearSelection(mGroupID, false);
		GroupFileListWrapper.removeFileEventHandler(mGroupID, true, this, true);
	}
	
	void onFakePreLogout() {
		GroupFileListWrapper.clearSelection(mGroupID, false);
		GroupFileListWrapper.removeFileEventHandler(mGroupID, true, this, true);
		onPreLogout();
	}
	
	@Override
	public void onDestroy() {
		GroupFileListWrapper.clearSelection(mGroupID, false);
		GroupFileListWrapper.removeFileEventHandler(mGroupID, true, this, true);
		super.onDestroy();
	}
	
	/**
	 * In the ignoring state, lasterror decides the text: 0 means still cancelling or ignoring and
	 * hides the button, while nonzero means it failed and shows the button. The tag is "1" in that
	 * state and "0" otherwise. For other states the button shows pause while "transmiting" is 1,
	 * and otherwise an up or down arrow chosen by "isupload".
	 */
	public void fillTransmitItem(TextView txtSize, TextView txtSpeed, FileTransmitProgress btnOp, final JniParameter info) {
		int status = info.getIntValue("filestatus");
		if (status == TPFileStatus_Ignoring) {
			int lasterror = info.getIntValue("lasterror");
			boolean iscancel = (1 == info.getIntValue("iscancel"));
			if (lasterror == 0) {
				txtSize.setText(iscancel ? R.string.pchat_filelist_canceling : R.string.pchat_filelist_ignoring);
				btnOp.setVisibility(View.GONE);
			} else {
				txtSize.setText(iscancel ? R.string.pchat_filelist_cancelfailed : R.string.pchat_filelist_ignorefailed);
				btnOp.setVisibility(View.VISIBLE);
			}
			txtSize.setTextColor(txtSize.getResources().getColor(R.color.filelist_status_reject));
			txtSpeed.setText("");
			btnOp.setImageResource(R.drawable.filecancel);
			btnOp.setTag("1");
		} else {
			boolean isupload = (info.getIntValue("isupload") == 1);
			String strSpeed = info.getStringValue("speed");
			// The unit string is appended directly to the raw speed value.
			strSpeed += txtSpeed.getContext().getString(R.string.filelist_speed_unit);
			txtSpeed.setText(strSpeed);
			// The last argument is true for downloads, since it is the inverse of isupload.
			setFtpStatusText(info, txtSize, txtSpeed, !isupload);
			btnOp.setTag("0");
			btnOp.setVisibility(View.VISIBLE);
			if (1 == info.getIntValue("transmiting")) {
				btnOp.setImageResource(R.drawable.filepause);
			} else {
				btnOp.setImageResource(isupload ? R.drawable.fileup : R.drawable.filedown);
			}
		}
	}
	
	/**
	 * getChildAt counts attached rows from the first one laid out, so the child found may show
	 * another file. The unikey comparison stops the wrong row from being patched, and any miss
	 * leads to a full refresh.
	 */
	public void UpdateFileItem(final long groupid, final boolean issend, final int index, final JniParameter info) {
		if (groupid == mGroupID) {
			boolean matchFailed = true;
			View itemView = mListView.getChildAt(index);
			if (itemView != null) {
				FileItemViewHolder holder = (FileItemViewHolder) itemView.getTag();
				String strUniKey = info.getStringValue("unikey");
				// The comparison ignores case, and a row whose holder has a null fileKey never
				// matches.
				if (holder.fileKey != null && holder.fileKey.equalsIgnoreCase(strUniKey)) {
					LinearLayout lay2 = (LinearLayout) itemView.findViewById(R.id.pcfld_transmit_layout2);
					FileTransmitProgress btnOp = (FileTransmitProgress) itemView.findViewById(R.id.pcfld_transmit_down);
					// A row without the transmit button is not patched in place.
					if (btnOp != null) {
						TextView txtSize = (TextView) lay2.findViewById(R.id.pcfld_transmit_size);
						TextView txtSpeed = (TextView) lay2.findViewById(R.id.pcfld_transmit_speed);
						matchFailed = false;
						btnOp.setProgressPercent(info.getIntValue("percent"));
						// Resets the normal colour first because the ignoring branch of
						// fillTransmitItem sets the reject colour, which would otherwise stay on
						// the row.
						txtSize.setTextColor(mListView.getContext().getResources().getColor(R.color.listitem_detail));
						fillTransmitItem(txtSize, txtSpeed, btnOp, info);
						btnOp.invalidate();
					}
				}
			}
			if (matchFailed) {
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Built with resource 0 and no backing array; getCount and getView read everything from the
	 * native list instead.
	 */
	public class GroupFileListAdapter extends ArrayAdapter<Object>{
		public GroupFileListAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public int getCount() {
			// Asks the native side on every call and stores the result in mFileCount for showSep.
			mFileCount = GroupFileListWrapper.getFileCount(mGroupID, false, true);
			return mFileCount;
		}

		/**
		 * ftype 0, 1 and 2 produce the waiting-to-receive, transmitting and completed headers,
		 * each formatted with "fcount". Any other type leaves whatever title the recycled view
		 * already had.
		 */
		private View getSectionView(final JniParameter info, View convertView, ViewGroup parent) {
			final Context context = mListView.getContext();
			convertView = createConvertView(context, convertView, R.layout.filelist_section);
			if (convertView == null) {
				return null;
			}

			TextView txtTitle = (TextView)convertView.findViewById(R.id.filelist_section_text);
			FileItemViewHolder holder = (FileItemViewHolder)convertView.getTag();
			holder.isSection = true;
			final int filetype = info.getIntValue("ftype");
			final int filecount = info.getIntValue("fcount");
			switch (filetype) {
				case 0:{
					txtTitle.setText(context.getString(R.string.filelist_download_waitrecv_title, filecount));
					break;
				}
				case 1:{
					txtTitle.setText(context.getString(R.string.filelist_transmit_title, filecount));
					break;
				}
				case 2:{
					txtTitle.setText(context.getString(R.string.filelist_complete_title, filecount));
					break;
				}
				default:break;
			}
			return convertView;
		}
		
		/**
		 * A new click listener is set on every bind, so a recycled row always acts on its current
		 * position. When the network is connected, clicking clears the selection and then calls
		 * transmitFile with issend=false for that position.
		 */
		private View getTransmitView(final int position, final JniParameter info, View convertView, ViewGroup parent) {
			final Context context = mListView.getContext();
			convertView = createConvertView(context, convertView, R.layout.groupfilelist_transmit_item);
			if (convertView == null) {
				return null;
			}
			
			LinearLayout lay2 = (LinearLayout)convertView.findViewById(R.id.pcfld_transmit_layout2);
			String fileName = info.getStringValue("name");
			setFileItemViewTag(info, convertView, false, false, true);
			
			ImageView fileIcon = (ImageView)convertView.findViewById(R.id.pcfld_transmit_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, 1 == info.getIntValue("isfolder")));

			TextView txtTitle = (TextView)lay2.findViewById(R.id.pcfld_transmit_title);
			txtTitle.setText(fileName);
			
			TextView txtSpeed = (TextView)lay2.findViewById(R.id.pcfld_transmit_speed);
			TextView txtSize = (TextView)lay2.findViewById(R.id.pcfld_transmit_size);
			FileTransmitProgress btnOp = (FileTransmitProgress)convertView.findViewById(R.id.pcfld_transmit_down);
			fillTransmitItem(txtSize, txtSpeed, btnOp, info);
			
			TextView txtDate = (TextView)lay2.findViewById(R.id.pcfld_transmit_date);
			txtDate.setText(info.getStringValue("dt"));
			
			ImageView transIcon = (ImageView)convertView.findViewById(R.id.filetrans_icon);
			// The direction icon follows "issend", while the button icon in fillTransmitItem
			// follows "isupload".
			if (1 == info.getIntValue("issend")) {
				transIcon.setImageResource(R.drawable.filetrans_upload);
			} else {
				transIcon.setImageResource(R.drawable.filetrans_download);
			}
			
			btnOp.setProgressPercent(info.getIntValue("percent"));
			btnOp.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						GroupFileListWrapper.clearSelection(mGroupID, false);
						GroupFileListWrapper.transmitFile(mGroupID, false, position);
					}
				}
			});
			
			return convertView;
		}

		/**
		 * The status text is chosen in this order: OK gives the upload-done or download-done text,
		 * a non-cancelled Ignore gives "ignored", and a non-cancelled Delete gives "deleted".
		 * Anything else shows "deleted" when srvstatus is the delete value and "canceled"
		 * otherwise. For example, Ignore with iscancel=1 skips the second case and shows
		 * "canceled".
		 */
		public View getCompleteView(final int position, final JniParameter info, View convertView, ViewGroup parent) {
			final Context context = mListView.getContext();
			convertView = createConvertView(context, convertView, R.layout.groupfilelist_complete_item);
			if (convertView == null) {
				return null;
			}
			
			LinearLayout lay2 = (LinearLayout)convertView.findViewById(R.id.pcfld_complete_layout2);
			int fileStatus = info.getIntValue("filestatus");
			boolean iscancel = (1 == info.getIntValue("iscancel"));
			boolean isupload = (info.getIntValue("isupload") == 1);
			String fileName = info.getStringValue("name");
			setFileItemViewTag(info, convertView, true, false, true);

			ImageView fileIcon = (ImageView)convertView.findViewById(R.id.pcfld_complete_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, 1 == info.getIntValue("isfolder")));

			TextView txtTitle = (TextView)lay2.findViewById(R.id.pcfld_complete_title);
			txtTitle.setText(fileName);
			
			TextView txtSize = (TextView)lay2.findViewById(R.id.pcfld_complete_size);
			txtSize.setText(info.getStringValue("size"));
			
			TextView txtDate = (TextView)lay2.findViewById(R.id.pcfld_complete_date);
			txtDate.setText(info.getStringValue("dt"));

			TextView txtStatus = (TextView)lay2.findViewById(R.id.pcfld_complete_status);
			if (fileStatus == TPFileStatus_OK) {
				txtStatus.setText(isupload ? R.string.filelist_status_upload : R.string.filelist_status_download);
				txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_complete));
			} else if (!iscancel && fileStatus == TPFileStatus_Ignore) {
				txtStatus.setText(R.string.pchat_filelist_ignored);
				txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_reject));
			} else if (!iscancel && fileStatus == TPFileStatus_Delete) {
				txtStatus.setText(R.string.pchat_filelist_deleted);
				txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_reject));
			} else {
				if (info.getIntValue("srvstatus") == JTPFileSrvStatus_Delete) {
					txtStatus.setText(R.string.pchat_filelist_deleted);
				} else {
					txtStatus.setText(R.string.pchat_filelist_canceled);
				}
				txtStatus.setTextColor(context.getResources().getColor(R.color.filelist_status_reject));
			}
			
			ImageView transIcon = (ImageView)convertView.findViewById(R.id.filetrans_icon);
			if (1 == info.getIntValue("issend")) {
				transIcon.setImageResource(R.drawable.filetrans_upload);
			} else {
				transIcon.setImageResource(R.drawable.filetrans_download);
			}
			return convertView;
		}

		/**
		 * Only ftype 1 and 2 build an item view; any other type returns convertView as it was
		 * passed in.
		 */
		private View getItemView(final int position, final JniParameter info, View convertView, ViewGroup parent) {
			final int filetype = info.getIntValue("ftype");
			switch (filetype) {
				case 1:{
					convertView = getTransmitView(position, info, convertView, parent);
					break;
				}
				case 2:{
					convertView = getCompleteView(position, info, convertView, parent);
					break;
				}
				default:break;
			}
			return convertView;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row data is fetched from the native side for each position on every bind.
			JniParameter info = GroupFileListWrapper.getFileInfo(mGroupID, false, position, true);
			return 1 == info.getIntValue("issection") ? getSectionView(info, convertView, parent) : getItemView(position, info, convertView, parent);
		}

	}
	
	private class OnClickGroupFileItemProc extends OnClickFileItemProc {
		@Override
		public void onClearSelection() {
			GroupFileListWrapper.clearSelection(mGroupID, false);
		}
	}
	
	/**
	 * Menu order and click handling are tied together by the which index. Finished rows offer
	 * share (when allowed) followed by forward (when allowed). Other rows offer only cancel,
	 * except rows waiting to be received, which get no items.
	 */
	private class OnLongClickGroupFileItemProc extends OnLongClickFileItemProc implements FileListEvents.IForwardFileEventHandler {
		@Override
		public void onFillMenuItems(FileItemViewHolder holder, Resources res, ArrayList<String> menuItems) {
			if (holder.isComplete) {
				if (holder.canShareFile()) {
					menuItems.add(res.getString(R.string.fileinfo_menu_share));
				}
				if (holder.canForwardFile(true)) {
					menuItems.add(res.getString(R.string.fileinfo_menu_forward));
				}
			} else if (!holder.isWaitRecv){
				menuItems.add(res.getString(R.string.fileinfo_menu_cancel));
			}
		}

		@Override
		public void onClearSelection() {
			GroupFileListWrapper.clearSelection(mGroupID, false);
		}

		@Override
		public void onClickFile(final int index, final FileItemViewHolder holder, final int which) {
			if (holder.isComplete) {
				if (which == 0 && holder.canShareFile()) {
					ShareFile(holder);
				} else {
					ForwardFile(holder, index, this);
				}
			} else if (!holder.isWaitRecv && TeampelNetState.isNetConnectedEx(mListView.getContext())) {
				GroupFileListWrapper.stopFile(mGroupID, index);
			}
		}
		
		@Override
		public boolean onForwardFile(final String to_ownertype, final long to_ownerid, final String unikey) {
			if (to_ownertype.equals("session.groupchat") && to_ownerid == mGroupID) {
				Toast.makeText(mListView.getContext(), R.string.chat_messagebox_err_forward_to_myself, Toast.LENGTH_LONG).show();
				return false;
			} else {
				GroupFileListWrapper.ForwardFile(mGroupID, unikey, to_ownertype, to_ownerid, true);
				return true;
			}
		}
	}

}
