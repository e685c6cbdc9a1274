/*
 * Shows the files exchanged with one buddy as a ListView whose rows are built on demand from
 * PChatFileListWrapper, which holds the data and is queried by buddy ID and the negated download
 * flag. For each position, getView fetches a JniParameter; "issection" marks a header row, and
 * otherwise "ftype" picks a waiting, transmitting or completed layout. Row buttons and the click
 * handlers call back into the wrapper, clearing its selection before starting a download or
 * transfer. UpdateFileList redraws the whole list, while UpdateFileItem patches a visible
 * transmitting row in place and falls back to a full redraw when it can't match the row.
 */
package com.velvivex.teampel.filelist;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;

public class PChatFileListView extends FileListViewBase {
	/**
	 * Keys every wrapper call and filters the update callbacks: events for any other owner ID are
	 * ignored.
	 */
	private long mBuddyID = 0;
	private PChatFileListAdapter mListAdapter = null;

	public class PChatFileListAdapter extends ArrayAdapter<Object> {
		public PChatFileListAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Only stores the flag and does not refresh; the next getCount/getView calls read it, so
		 * the list shows the other direction after a notifyDataSetChanged.
		 */
		public void setFileListType(boolean isdownload) {
			mIsDownload = isdownload;
		}

		@Override
		public int getCount() {
			// The count is asked for on every call and nothing is cached here, so it must agree
			// with what getFileInfo returns for positions 0 to count-1.
			return PChatFileListWrapper.getFileCount(mBuddyID,
					mIsDownload == false);
		}

		/**
		 * Header row: "ftype" 0, 1 or 2 picks the waiting, transmitting or completed title,
		 * formatted with "fcount" (e.g. ftype 1, fcount 3 gives the transmitting title with 3).
		 * Any other ftype leaves whatever text a recycled view already had.
		 */
		private View getDownloadSectionView(JniParameter info,
				View convertView, ViewGroup parent) {
			Context context = mListView.getContext();

			convertView = createConvertView(context, convertView,
					R.layout.filelist_section);
			// createConvertView can return null, and the null is passed on to the ListView
			// unchanged.
			if (convertView == null) {
				return null;
			}

			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.filelist_section_text);
			FileItemViewHolder holder = (FileItemViewHolder) convertView
					.getTag();
			// Assumes createConvertView set a FileItemViewHolder as the tag; this marks the row as
			// a header rather than a file.
			holder.isSection = true;

			int filetype = info.getIntValue("ftype");
			int filecount = info.getIntValue("fcount");
			switch (filetype) {
			case 0:
				txtTitle.setText(context.getString(
						R.string.filelist_download_waitrecv_title, filecount));
				break;
			case 1:
				txtTitle.setText(context.getString(
						R.string.filelist_download_transmit_title, filecount));
				break;
			case 2:
				txtTitle.setText(context.getString(
						R.string.filelist_download_complete_title, filecount));
				break;
			}

			return convertView;
		}

		private View getDownloadWaitRecvView(final int position,
				JniParameter info, View convertView, ViewGroup parent) {
			Context context = mListView.getContext();
			convertView = createConvertView(context, convertView,
					R.layout.pchatfilelist_download_waitrecv_item);

			if (convertView == null) {
				return null;
			}

			LinearLayout lay2 = (LinearLayout) convertView
					.findViewById(R.id.pcfld_waitrecv_layout2);
			String fileName = info.getStringValue("name");

			// Waiting rows are always tagged with false; only the completed view passes a computed
			// status.
			setFileItemViewTag(info, convertView, false);

			ImageView fileIcon = (ImageView) convertView
					.findViewById(R.id.pcfld_waitrecv_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName,
					1 == info.getIntValue("isfolder")));

			TextView txtTitle = (TextView) lay2
					.findViewById(R.id.pcfld_waitrecv_title);
			txtTitle.setText(fileName);

			TextView txtSize = (TextView) lay2
					.findViewById(R.id.pcfld_waitrecv_size);
			txtSize.setText(info.getStringValue("size"));

			TextView txtDate = (TextView) lay2
					.findViewById(R.id.pcfld_waitrecv_date);
			txtDate.setText(info.getStringValue("dt"));

			ImageButton btnDown = (ImageButton) convertView
					.findViewById(R.id.pcfld_waitrecv_down);
			btnDown.setImageResource(R.drawable.download_button);
			// The listener captures this row's position; a recycled view gets a fresh listener on
			// each bind, so it never acts on a stale position.
			btnDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Offline, the click does nothing at all.
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						PChatFileListWrapper.clearSelection(mBuddyID,
								mIsDownload == false);
						PChatFileListWrapper.addDownloadFile(mBuddyID, position);
					}
				}
			});

			return convertView;
		}

		private View getDownloadTransmitView(final int position,
				JniParameter info, View convertView, ViewGroup parent) {
			Context context = mListView.getContext();

			convertView = createConvertView(context, convertView,
					R.layout.pchatfilelist_download_transmit_item);
			if (convertView == null) {
				return null;
			}

			LinearLayout lay2 = (LinearLayout) convertView
					.findViewById(R.id.pcfld_transmit_layout2);
			String fileName = info.getStringValue("name");

			setFileItemViewTag(info, convertView, false);

			ImageView fileIcon = (ImageView) convertView
					.findViewById(R.id.pcfld_transmit_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName,
					1 == info.getIntValue("isfolder")));

			TextView txtTitle = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_title);
			txtTitle.setText(fileName);

			TextView txtSpeed = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_speed);

			TextView txtSize = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_size);
			// Any text this call puts into txtSpeed is replaced by the raw "speed" value on the
			// next line.
			setFtpStatusText(info, txtSize, txtSpeed, mIsDownload);
			txtSpeed.setText(info.getStringValue("speed"));

			TextView txtDate = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_date);
			txtDate.setText(info.getStringValue("dt"));

			FileTransmitProgress btnOp = (FileTransmitProgress) convertView
					.findViewById(R.id.pcfld_transmit_down);
			// "transmiting" 1 shows the pause icon and anything else the download icon;
			// UpdateFileItem repeats this rule and the two must stay in step.
			if (1 == info.getIntValue("transmiting")) {
				btnOp.setImageResource(R.drawable.filepause);
			} else {
				btnOp.setImageResource(R.drawable.filedown);
			}
			btnOp.setProgressPercent(info.getIntValue("percent"));

			btnOp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						PChatFileListWrapper.clearSelection(mBuddyID,
								mIsDownload == false);
						PChatFileListWrapper.transmitFile(mBuddyID,
								mIsDownload == false, position);
					}
				}
			});

			return convertView;
		}

		public View getDownloadCompleteView(int position, JniParameter info,
				View convertView, ViewGroup parent) {
			Context context = mListView.getContext();

			convertView = createConvertView(context, convertView,
					R.layout.pchatfilelist_download_complete_item);
			if (convertView == null) {
				return null;
			}

			LinearLayout lay2 = (LinearLayout) convertView
					.findViewById(R.id.pcfld_complete_layout2);

			// Status 101 is the only value that gets the download text and complete colour; every
			// other status shows the cancel text in the reject colour.
			int fileStatus = info.getIntValue("filestatus");
			String fileName = info.getStringValue("name");
			setFileItemViewTag(info, convertView, fileStatus == 101);

			ImageView fileIcon = (ImageView) convertView
					.findViewById(R.id.pcfld_complete_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName,
					1 == info.getIntValue("isfolder")));

			TextView txtTitle = (TextView) lay2
					.findViewById(R.id.pcfld_complete_title);
			txtTitle.setText(fileName);

			TextView txtSize = (TextView) lay2
					.findViewById(R.id.pcfld_complete_size);
			txtSize.setText(info.getStringValue("size"));

			TextView txtDate = (TextView) lay2
					.findViewById(R.id.pcfld_complete_date);
			txtDate.setText(info.getStringValue("dt"));

			TextView txtStatus = (TextView) lay2
					.findViewById(R.id.pcfld_complete_status);
			if (fileStatus == 101) {
				txtStatus.setText(R.string.filelist_status_download);
				txtStatus.setTextColor(context.getResources().getColor(
						R.color.filelist_status_complete));
			} else {
				txtStatus.setText(R.string.filelist_status_cancel);
				txtStatus.setTextColor(context.getResources().getColor(
						R.color.filelist_status_reject));
			}

			return convertView;
		}

		/**
		 * Unknown "ftype" values fall through and return the incoming convertView untouched, which
		 * may be null or a recycled row of another layout.
		 */
		private View getDownloadItemView(int position, JniParameter info,
				View convertView, ViewGroup parent) {
			int filetype = info.getIntValue("ftype");
			switch (filetype) {
			case 0:
				convertView = getDownloadWaitRecvView(position, info,
						convertView, parent);
				break;
			case 1:
				convertView = getDownloadTransmitView(position, info,
						convertView, parent);
				break;
			case 2:
				convertView = getDownloadCompleteView(position, info,
						convertView, parent);
				break;
			}

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Info is fetched fresh for each bind, so the rows always reflect the wrapper's
			// current state.
			JniParameter info = PChatFileListWrapper.getFileInfo(mBuddyID,
					mIsDownload == false, position);

			if (mIsDownload) {
				if (1 == info.getIntValue("issection")) {
					return getDownloadSectionView(info, convertView, parent);
				} else {
					return getDownloadItemView(position, info, convertView,
							parent);
				}
			} else {
				return null;
			}
		}
	}

	private class OnClickPChatFileItemProc extends OnClickFileItemProc {
		@Override
		public void onClearSelection() {
			// Item clicks only need the wrapper's selection cleared; the rest of the click
			// behaviour comes from the base handler.
			PChatFileListWrapper.clearSelection(mBuddyID, mIsDownload == false);
		}
	}

	private class OnLongClickPChatFileItemProc extends
			OnLongClickFileItemProc {
		@Override
		public void onClearSelection() {
			PChatFileListWrapper.clearSelection(mBuddyID, mIsDownload == false);
		}

		@Override
		public void onDeleteFile(int index, boolean isComplete) {
			Context context = mListView.getContext();
			if (isComplete == false 
					&& TeampelNetState.isNetConnectedEx(context) == false) {
				return;
			}

			PChatFileListWrapper.deleteFile(mBuddyID, mIsDownload == false, index);
		}
	}

	/**
	 * The ListView must exist under parent as R.id.pchatfilelist_view; the activity serves as the
	 * adapter's context.
	 */
	public PChatFileListView(long buddyid, Activity activity, View parent) {
		mBuddyID = buddyid;

		mListView = (ListView) parent.findViewById(R.id.pchatfilelist_view);

		mListAdapter = new PChatFileListAdapter(activity);
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new OnClickPChatFileItemProc());
		mListView.setOnItemLongClickListener(new OnLongClickPChatFileItemProc());
	}

	public void setFileListType(boolean isdownload) {
		mListAdapter.setFileListType(isdownload);
	}

	public void UpdateFileList(long ownerid, boolean issend) {
		if (ownerid == mBuddyID) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns false so the hosting screen performs its own back handling.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Fast path for progress ticks: it touches only one row instead of rebinding the whole list.
	 */
	public void UpdateFileItem(long ownerid, boolean issend, int index,
			JniParameter info) {
		if (ownerid == mBuddyID) {
			boolean matchFailed = true;
			View itemView = null;
			FileItemViewHolder holder = null;

			// getChildAt counts visible children, not adapter positions, so after scrolling this
			// can be another file's row; the unikey check below catches that case.
			itemView = mListView.getChildAt(index);
			if (itemView != null) {
				holder = (FileItemViewHolder) itemView.getTag();
				String strUniKey = info.getStringValue("unikey");

				// The case-insensitive key match confirms the view still shows this file, and a
				// non-null progress button confirms it uses the transmitting layout.
				if (holder.fileKey != null
						&& holder.fileKey.equalsIgnoreCase(strUniKey)) {
					LinearLayout lay2 = (LinearLayout) itemView
							.findViewById(R.id.pcfld_transmit_layout2);
					FileTransmitProgress btnOp = (FileTransmitProgress) itemView
							.findViewById(R.id.pcfld_transmit_down);

					if (btnOp != null){
						matchFailed = false;
						btnOp.setProgressPercent(info.getIntValue("percent"));

						if (1 == info.getIntValue("transmiting")) {
							btnOp.setImageResource(R.drawable.filepause);
						} else {
							btnOp.setImageResource(R.drawable.filedown);
						}

						// Redraws the custom progress control after its percent and icon change.
						btnOp.invalidate();

						TextView txtSize = (TextView) lay2
								.findViewById(R.id.pcfld_transmit_size);
						// Unlike the full bind, this writes "size" directly and resets the colour
						// to the detail colour rather than going through setFtpStatusText.
						txtSize.setText(info.getStringValue("size"));
						txtSize.setTextColor(mListView
								.getContext()
								.getResources()
								.getColor(R.color.listitem_detail));

						TextView txtSpeed = (TextView) lay2
								.findViewById(R.id.pcfld_transmit_speed);
						txtSpeed.setText(info.getStringValue("speed"));
					}
				}
			}

			// When the row is off screen, shows another file or isn't a transmitting row, the
			// whole list is rebound so the change still appears.
			if (false != matchFailed) {
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
}
