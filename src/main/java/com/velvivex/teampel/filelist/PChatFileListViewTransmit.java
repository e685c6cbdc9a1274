/*
 * Shows one buddy's chat file transfers (files waiting to be received, transfers in progress and
 * finished ones) in a ListView, and turns taps on rows and buttons into calls on
 * PChatFileListWrapper keyed by mBuddyID. The adapter reads the row count and each row's
 * JniParameter from the wrapper on demand, so the wrapper holds the data and this class only
 * renders it. The wrapper calls back through the IFileEventHandler methods, which either refresh
 * the whole list or patch one row in place. The constructor registers this handler; onBackPressed,
 * onFakePreLogout and onDestroy each clear the selection and unregister it with the same
 * arguments.
 */
package com.velvivex.teampel.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

import java.util.ArrayList;

public class PChatFileListViewTransmit extends FileListViewBase implements
		FileListEvents.IFileEventHandler
{
	/**
	 * Identifies the buddy whose list this view shows; every wrapper call passes it, and callbacks
	 * carrying any other owner id are ignored.
	 */
	private long mBuddyID;
	private PChatFileListActivity mFlActivity = null;
	private PChatFileListAdapter mListAdapter = null;
	/**
	 * Separator view that showSep shows only when the list is visible and empty; it may be absent
	 * from the container, hence the null check there.
	 */
	private View mListSep = null;

	/**
	 * Row tap handler whose only change to the base behaviour is clearing this buddy's selection
	 * in the wrapper.
	 */
	private class OnClickPChatFileItemProc extends OnClickFileItemProc
	{
		@Override
		public void onClearSelection()
		{
			PChatFileListWrapper.clearSelection(mBuddyID, false);
		}
	}

	/**
	 * Long-press handler: onFillMenuItems builds the menu for a row and onClickFile maps the
	 * chosen index back to an action, so the order of items added in one must match the branches
	 * of the other.
	 */
	private class OnLongClickPChatFileItemProc extends
			OnLongClickFileItemProc implements FileListEvents.IForwardFileEventHandler
	{
		@Override
		public void onClearSelection()
		{
			PChatFileListWrapper.clearSelection(mBuddyID, false);
		}

		/**
		 * The `which` index matches the menu built by onFillMenuItems. Complete row: 0 shares if
		 * sharing is possible, and any other choice forwards. Waiting row: 0 is "ignore" and 1 is
		 * "forward". In-progress row: the only item, "cancel", is 0.
		 */
		@Override
		public void onClickFile(int index,
				FileItemViewHolder viewHolder, int which)
		{
			if (viewHolder.isComplete)
			{
				if (which == 0 && viewHolder.canShareFile())
				{
					ShareFile(viewHolder);
				}
				else
				{
					ForwardFile(viewHolder, index, this);
				}
			}
			else if (viewHolder.isWaitRecv && which == 1)
			{
				ForwardFile(viewHolder, index, this);
			}
			else
			{
				// Ignore or cancel is sent only while the network is up. The flag is false for a
				// waiting row (ignore) and true for an in-progress row (cancel).
				Context context = mListView.getContext();
				if (TeampelNetState.isNetConnectedEx(context))
				{
					PChatFileListWrapper.ignoreFile(mBuddyID,
							viewHolder.isWaitRecv ? false : true, index);
				}
			}
		}

		@Override
		public void onFillMenuItems(FileItemViewHolder viewHolder,
				Resources res, ArrayList<String> menuItems)
		{
			if (viewHolder.isComplete)
			{
				if (viewHolder.canShareFile())
				{
					menuItems.add(res.getString(R.string.fileinfo_menu_share));
				}

				// Forward is offered only if the view holder allows it under the result of this
				// authority check.
				if (viewHolder.canForwardFile(TUserWrapper
						.checkUserAuthority(8))) 
				{
					menuItems.add(res
							.getString(R.string.fileinfo_menu_forward));
				}
			}
			else if (viewHolder.isWaitRecv)
			{
				menuItems.add(res.getString(R.string.fileinfo_menu_ignore));

				if (viewHolder.canForwardFile(TUserWrapper
						.checkUserAuthority(8))) 
				{
					menuItems.add(res
							.getString(R.string.fileinfo_menu_forward));
				}
			}
			else
			{
				menuItems.add(res.getString(R.string.fileinfo_menu_cancel));
			}
		}

		@Override
		public boolean onForwardFile(String to_ownertype, long to_ownerid,
				String unikey)
		{
			PChatFileListWrapper.ForwardFile(mBuddyID, unikey, to_ownertype,
					to_ownerid, true);
			return true;
		}
	}

	/**
	 * Wires the ListView inside transContainer to a new adapter and both item listeners.
	 * Registering the handler before adjustWaitFiles lets any list change caused by that call
	 * reach onFileListChanged.
	 */
	public PChatFileListViewTransmit(PChatFileListActivity flActivity,
			long buddyid, Activity ownerActivity, View transContainer)
	{
		mBuddyID = buddyid;
		mFlActivity = flActivity;

		mListSep = transContainer.findViewById(R.id.pchatfilelist_sep);
		mListView = (ListView) transContainer
				.findViewById(R.id.pchatfilelist_viewtransmit);
		mListAdapter = new PChatFileListAdapter(ownerActivity);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new OnClickPChatFileItemProc());
		mListView
				.setOnItemLongClickListener(new OnLongClickPChatFileItemProc());

		PChatFileListWrapper.addFileEventHandler(mBuddyID, true, this, true);
		PChatFileListWrapper.adjustWaitFiles(mBuddyID);
	}

	/**
	 * mFileCount is refreshed each time the adapter's getCount runs, so this reflects the count
	 * from the most recent adapter query.
	 */
	public void showSep()
	{
		if (mListSep != null && mListView.getVisibility() == View.VISIBLE)
		{
			if (mFileCount == 0)
			{
				mListSep.setVisibility(View.VISIBLE);
			}
			else
			{
				mListSep.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes only when the event belongs to this buddy; issend is accepted but not used here.
	 */
	public void UpdateFileList(long buddyid, boolean issend)
	{
		if (buddyid == mBuddyID)
		{
			mListAdapter.notifyDataSetChanged();
			showSep();
		}
	}

	/**
	 * Any change to the list also asks the owning activity to switch to the transmit view.
	 */
	@Override
	public void onFileListChanged(long ownerid, boolean issend,
			boolean fromLoaded, boolean issearch)
	{
		UpdateFileList(ownerid, issend);
		mFlActivity.JumpToTransmit();
	}

	/**
	 * Delegates to UpdateFileItem, which tries an in-place row update before falling back to a
	 * full refresh.
	 */
	@Override
	public void onFileItemChanged(long ownerid, boolean issend, int position,
			JniParameter info, boolean issearch)
	{
		UpdateFileItem(ownerid, issend, position, info);
	}

	@Override
	public String onShowFileMsg(boolean issend, JniParameter info)
	{
		return ""; // do not process
	}

	/**
	 * Reloads are ignored unless the wrapper asks for a refresh; this list always shows the
	 * non-send side, hence false.
	 */
	@Override
	public void onLoadFileList(long ownerid, int status, int firstcount,
			boolean needRefresh, boolean issearch)
	{
		if (needRefresh)
		{
			UpdateFileList(ownerid, false);
		}
	}
	
	public void onBackPressed()
	{
		PChatFileListWrapper.clearSelection(mBuddyID, false);
		PChatFileListWrapper.removeFileEventHandler(mBuddyID, true, this, true);
	}
	
	/**
	 * Drops the selection and the event registration before the base class logout handling runs,
	 * so no wrapper event reaches this view afterwards.
	 */
	void onFakePreLogout()
	{
		PChatFileListWrapper.clearSelection(mBuddyID, false);
		PChatFileListWrapper.removeFileEventHandler(mBuddyID, true, this, true);
		onPreLogout();
	}

	@Override
	public void onDestroy()
	{
		PChatFileListWrapper.clearSelection(mBuddyID, false);
		PChatFileListWrapper.removeFileEventHandler(mBuddyID, true, this, true);
		super.onDestroy();
	}

	/**
	 * Fills the size, speed and button of an in-progress row. The string tag on the button later
	 * tells the row's click listener whether to ignore (tag "1") or to pause or resume a transfer
	 * (tag "0").
	 */
	public void fillTransmitItem(TextView txSize, TextView txSpeed,
			FileTransmitProgress btn, JniParameter fileinfo)
	{
		if (fileinfo.getIntValue("filestatus") == TPFileStatus_Ignoring)
		{
			int lasterror = fileinfo.getIntValue("lasterror");
			boolean iscancel = (1 == fileinfo.getIntValue("iscancel"));
			// A lasterror of 0 means the ignore or cancel is still running, so the button is
			// hidden. Any nonzero error shows the failed text and brings the button back, so the
			// user can try the reject again.
			if (lasterror == 0)
			{
				txSize.setText(iscancel ? R.string.pchat_filelist_canceling
						: R.string.pchat_filelist_ignoring);
				btn.setVisibility(View.GONE);
			}
			else
			{
				txSize.setText(iscancel ? R.string.pchat_filelist_cancelfailed
						: R.string.pchat_filelist_ignorefailed);
				btn.setVisibility(View.VISIBLE);
			}
			txSize.setTextColor(txSize.getResources().getColor(
					R.color.filelist_status_reject));
			txSpeed.setText("");
			btn.setImageResource(R.drawable.filecancel);
			btn.setTag("1"); // reject
		}
		else
		{
			// Here the speed string from the wrapper gets the localized unit appended.
			// setFtpStatusText is told whether the transfer is a download, which is the inverse of
			// isupload.
			boolean isupload = (fileinfo.getIntValue("isupload") == 1);
			String sSpeed = fileinfo.getStringValue("speed");
			sSpeed += txSpeed.getContext().getString(R.string.filelist_speed_unit);
			txSpeed.setText(sSpeed);

			setFtpStatusText(fileinfo, txSize, txSpeed, !isupload);
			btn.setTag("0"); // pause/start
			btn.setVisibility(View.VISIBLE);

			// While transmitting the button shows pause; otherwise it shows the direction the
			// transfer would resume in, up for an upload and down for a download.
			if (1 == fileinfo.getIntValue("transmiting"))
			{
				btn.setImageResource(R.drawable.filepause);
			}
			else
			{
				if (isupload)
					btn.setImageResource(R.drawable.fileup);
				else
					btn.setImageResource(R.drawable.filedown);
			}
		}
	}

	/**
	 * Updates a single row's progress without rebuilding the list. The row is patched only if the
	 * child view at `position` exists, its holder's fileKey matches the event's unikey
	 * (case-insensitively) and it holds a progress button. In every other case, `combined` stays
	 * false and the whole adapter is notified instead.
	 */
	public void UpdateFileItem(long ownerid, boolean issend, int position,
			JniParameter fileinfo)
	{
		boolean combined = false;
		if (ownerid == mBuddyID)
		{
			View oldview = mListView.getChildAt(position);
			if (oldview != null)
			{
				FileItemViewHolder viewHolder = (FileItemViewHolder) oldview
						.getTag();
				String sUniKey = fileinfo.getStringValue("unikey");
				// Comparing keys keeps a recycled child view that now shows another file from
				// receiving this file's progress.
				if (viewHolder.fileKey != null
						&& viewHolder.fileKey.equalsIgnoreCase(sUniKey))
				{
					LinearLayout lay2 = (LinearLayout) oldview
							.findViewById(R.id.pcfld_transmit_layout2);
					FileTransmitProgress btn = (FileTransmitProgress) oldview
							.findViewById(R.id.pcfld_transmit_down);
					if (btn != null)
					{
						TextView txSize = (TextView) lay2
								.findViewById(R.id.pcfld_transmit_size);
						TextView txSpeed = (TextView) lay2
								.findViewById(R.id.pcfld_transmit_speed);
						combined = true;

						btn.setProgressPercent(fileinfo.getIntValue("percent"));
						// The detail colour is reset first because the ignoring branch of
						// fillTransmitItem paints the size text in the reject colour, and the
						// reused view would otherwise keep it.
						Context context = mListView.getContext();
						int color = context.getResources().getColor(
								R.color.listitem_detail);
						txSize.setTextColor(color);
						fillTransmitItem(txSize, txSpeed, btn, fileinfo);
						btn.invalidate();
					}
				}
			}

			if (combined == false)
			{
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Backing list of an ArrayAdapter that is never filled; the count and every row come straight
	 * from PChatFileListWrapper for this buddy.
	 */
	public class PChatFileListAdapter extends ArrayAdapter<Object>
	{
		public PChatFileListAdapter(Context context)
		{
			super(context, 0);
		}

		@Override
		public int getCount()
		{
			// Caches the count in mFileCount as a side effect; showSep depends on it.
			mFileCount = PChatFileListWrapper.getFileCount(mBuddyID, false, true);
			return mFileCount;
		}

		/**
		 * Header row for a group. ftype 0, 1 and 2 pick the waiting, transmitting and complete
		 * titles, each formatted with the group's fcount. For any other ftype the title text is
		 * left as the reused view had it.
		 */
		private View getSectionView(JniParameter fileinfo, View view,
				ViewGroup parent)
		{
			Context listContext = mListView.getContext();

			view = createConvertView(listContext, view, R.layout.filelist_section);
			if (view == null)
				return null;

			TextView title = (TextView) view
					.findViewById(R.id.filelist_section_text);
			FileItemViewHolder viewHolder = (FileItemViewHolder) view.getTag();
			// Marks the holder so the item handlers can tell header rows from file rows.
			viewHolder.isSection = true;
			int ntype = fileinfo.getIntValue("ftype");
			int count = fileinfo.getIntValue("fcount");
			switch (ntype)
			{
			case 0:
				title.setText(listContext.getString(
						R.string.filelist_download_waitrecv_title, count));
				break;
			case 1:
				title.setText(listContext.getString(
						R.string.filelist_transmit_title, count));
				break;
			case 2:
				title.setText(listContext.getString(
						R.string.filelist_complete_title, count));
				break;
			}
			return view;
		}

		/**
		 * Row for a file offered by the buddy but not yet accepted. Its button starts the download
		 * for this adapter position.
		 */
		private View getDownloadWaitRecvView(final int position,
				JniParameter fileinfo, View view, ViewGroup parent)
		{
			Context listContext = mListView.getContext();
			view = createConvertView(listContext, view,
					R.layout.pchatfilelist_waitrecv_item);
			if (view == null)
				return null;

			LinearLayout lay2 = (LinearLayout) view
					.findViewById(R.id.pcfld_waitrecv_layout2);
			String fileName = fileinfo.getStringValue("name");
			// The three flags differ for each of the three row kinds (waiting, transmitting,
			// complete) built by this adapter.
			setFileItemViewTag(fileinfo, view, false, true, true);

			final ImageView fileIcon = (ImageView) view
					.findViewById(R.id.pcfld_waitrecv_fileicon);
			boolean isFolder = (1 == fileinfo.getIntValue("isfolder"));
			int resid = FileMimeTable.getFileIcon(fileName, isFolder);
			fileIcon.setImageResource(resid);
			
			ImageView icon = (ImageView) view.findViewById(R.id.filetrans_icon);
			icon.setImageResource(R.drawable.filetrans_download);

			TextView txTitle = (TextView) lay2
					.findViewById(R.id.pcfld_waitrecv_title);
			txTitle.setText(fileName);

			TextView txSize = (TextView) lay2
					.findViewById(R.id.pcfld_waitrecv_size);
			int ftp_status = fileinfo.getIntValue("ftpstatus");
			// Size text starts in the detail colour each time, because a reused view may still be
			// red from an earlier failed row.
			int color = listContext.getResources().getColor(
					R.color.listitem_detail);
			txSize.setTextColor(color);
			// Error text appears only when no FTP activity is reported and the file status is
			// Failed. Known error codes map to specific messages; any other code shows a generic
			// prefix followed by the wrapper's errorstr. In every other case the size is shown.
			if (ftp_status == TPFtpStatus_None)
			{
				if (fileinfo.getIntValue("filestatus") == TPFileStatus_Failed)
				{
					int lasterror = fileinfo.getIntValue("lasterror");
					txSize.setTextColor(Color.RED);
					if (lasterror == ERR_FTP_PATHNOTEXIST || lasterror == ERR_FTP_FILENOTEXIST)
					{
						txSize.setText(R.string.filelist_error_filenotexist);
					}
					else if (lasterror == ERR_FTP_OPENFILE)
					{
						txSize.setText(R.string.filelist_error_openfile);
					}
					else if (lasterror == ERR_FTP_WRITEFILE)
					{
						txSize.setText(R.string.filelist_error_writefile);
					}
					else if (lasterror == ERR_FTP_CREATEFILE)
					{
						txSize.setText(R.string.filelist_error_createfile);
					}
					else if (lasterror == ERR_FTP_NOSPACE)
					{
						txSize.setText(R.string.filelist_error_nospace);
					}
					else
					{
						String str = listContext
								.getString(R.string.filelist_download_error);
						str += fileinfo.getStringValue("errorstr");
						txSize.setText(str);
					}
				}
				else
				{
					String sSize = fileinfo.getStringValue("size");
					txSize.setText(sSize);
				}
			}
			else
			{
				String sSize = fileinfo.getStringValue("size");
				txSize.setText(sSize);
			}

			TextView txDate = (TextView) lay2
					.findViewById(R.id.pcfld_waitrecv_date);
			String sDate = fileinfo.getStringValue("dt");
			txDate.setText(sDate);

			ImageButton btn = (ImageButton) view
					.findViewById(R.id.pcfld_waitrecv_down);
			btn.setImageResource(R.drawable.add_download_button);
			// The listener captures the final position, so each bind replaces it on the reused
			// button. A click clears the selection before queuing the download, and does nothing
			// while offline.
			btn.setOnClickListener(new OnOneClickListener()
			{
				@Override
				public void onOneClick(View v)
				{
					if (TeampelNetState.isNetConnectedEx(v.getContext()))
					{
						PChatFileListWrapper
								.clearSelection(mBuddyID, false);
						PChatFileListWrapper.addDownloadFile(mBuddyID,
								position);
					}
				}
			});
			return view;
		}

		/**
		 * Row for a transfer in progress. The button shows progress and acts as pause, resume or
		 * reject, depending on the tag set by fillTransmitItem.
		 */
		private View getTransmitView(final int position,
				JniParameter fileinfo, View view, ViewGroup parent)
		{
			Context listContext = mListView.getContext();
			view = createConvertView(listContext, view,
					R.layout.pchatfilelist_transmit_item);
			if (view == null)
				return null;

			LinearLayout lay2 = (LinearLayout) view
					.findViewById(R.id.pcfld_transmit_layout2);
			String fileName = fileinfo.getStringValue("name");
			setFileItemViewTag(fileinfo, view, false, false, true);

			final ImageView fileIcon = (ImageView) view
					.findViewById(R.id.pcfld_transmit_fileicon);
			boolean isFolder = (1 == fileinfo.getIntValue("isfolder"));
			int resid = FileMimeTable.getFileIcon(fileName, isFolder);
			fileIcon.setImageResource(resid);

			TextView txTitle = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_title);
			txTitle.setText(fileName);

			TextView txSpeed = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_speed);
			TextView txSize = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_size);
			FileTransmitProgress btn = (FileTransmitProgress) view
					.findViewById(R.id.pcfld_transmit_down);
			fillTransmitItem(txSize, txSpeed, btn, fileinfo);

			TextView txDate = (TextView) lay2
					.findViewById(R.id.pcfld_transmit_date);
			String sDate = fileinfo.getStringValue("dt");
			txDate.setText(sDate);
			
			ImageView icon = (ImageView) view.findViewById(R.id.filetrans_icon);
			// The direction icon follows issend, whereas the button icon in fillTransmitItem
			// follows isupload.
			if (1 == fileinfo.getIntValue("issend"))
			{
				icon.setImageResource(R.drawable.filetrans_upload);
			}
			else
			{
				icon.setImageResource(R.drawable.filetrans_download);
			}

			btn.setProgressPercent(fileinfo.getIntValue("percent"));
			btn.setOnClickListener(new OnOneClickListener()
			{
				@Override
				public void onOneClick(View v)
				{
					// Reads the tag at click time, so it reflects the most recent fillTransmitItem
					// call, including calls made from UpdateFileItem after this row was bound.
					if (TeampelNetState.isNetConnectedEx(v.getContext()))
					{
						String tag = (String) v.getTag();
						PChatFileListWrapper.clearSelection(mBuddyID,
								false);
						if (tag == "1")
						{
							PChatFileListWrapper.ignoreFile(mBuddyID,
									false, position);
						}
						else
						{
							PChatFileListWrapper.transmitFile(mBuddyID,
									false, position);
						}
					}
				}
			});

			return view;
		}

		/**
		 * Row for a finished or stopped file; its status line is chosen from filestatus, iscancel,
		 * srvstatus and lasterror.
		 */
		public View getCompleteView(final int position,
				JniParameter fileinfo, View view, ViewGroup parent)
		{
			Context listContext = mListView.getContext();
			view = createConvertView(listContext, view,
					R.layout.pchatfilelist_complete_item);
			if (view == null)
				return null;

			LinearLayout lay2 = (LinearLayout) view
					.findViewById(R.id.pcfld_complete_layout2);
			int status = fileinfo.getIntValue("filestatus");
			boolean iscancel = (1 == fileinfo.getIntValue("iscancel"));
			boolean isupload = (fileinfo.getIntValue("isupload") == 1);
			String fileName = fileinfo.getStringValue("name");
			setFileItemViewTag(fileinfo, view, true, false, true);

			final ImageView fileIcon = (ImageView) view
					.findViewById(R.id.pcfld_complete_fileicon);
			boolean isFolder = (1 == fileinfo.getIntValue("isfolder"));
			int resid = FileMimeTable.getFileIcon(fileName, isFolder);
			fileIcon.setImageResource(resid);

			TextView txTitle = (TextView) lay2
					.findViewById(R.id.pcfld_complete_title);
			txTitle.setText(fileName);

			TextView txSize = (TextView) lay2
					.findViewById(R.id.pcfld_complete_size);
			String sSize = fileinfo.getStringValue("size");
			txSize.setText(sSize);

			TextView txDate = (TextView) lay2
					.findViewById(R.id.pcfld_complete_date);
			String sDate = fileinfo.getStringValue("dt");
			txDate.setText(sDate);

			TextView txStatus = (TextView) lay2
					.findViewById(R.id.pcfld_complete_status);
			// Order matters. OK shows upload or download complete. Ignore or Delete show their own
			// text only when iscancel is 0, so a cancelled row with status Ignore drops to the
			// last branch and reads "canceled".
			if (status == TPFileStatus_OK)
			{
				int residStatus = isupload ? R.string.filelist_status_upload
						: R.string.filelist_status_download;
				txStatus.setText(residStatus);
				int color = listContext.getResources().getColor(
						R.color.filelist_status_complete);
				txStatus.setTextColor(color);
			}
			else if (!iscancel
					&& status == TPFileStatus_Ignore)
			{
				txStatus.setText(R.string.pchat_filelist_ignored);
				int color = listContext.getResources().getColor(
						R.color.filelist_status_reject);
				txStatus.setTextColor(color);
			}
			else if (!iscancel
					&& status == TPFileStatus_Delete)
			{
				txStatus.setText(R.string.pchat_filelist_deleted);
				int color = listContext.getResources().getColor(
						R.color.filelist_status_reject);
				txStatus.setTextColor(color);
			}
			else
			{
				// The default is "canceled". A server-side delete overrides it with "deleted", and
				// a Failed status with either of the two permission errors picks the matching
				// no-permission text; any other error keeps "canceled".
				int residStatus = R.string.pchat_filelist_canceled;
				int srvstatus = fileinfo.getIntValue("srvstatus");
				if (srvstatus == JTPFileSrvStatus_Delete)
				{
					residStatus = R.string.pchat_filelist_deleted;
				}
				else if (status == TPFileStatus_Failed)
				{
					int lasterror = fileinfo.getIntValue("lasterror");
					if (lasterror == ERR_FILESRV_SELF_NOPERM)
					{
						residStatus = R.string.filelist_error_self_noperm;
					}
					else if (lasterror == ERR_FILESRV_BUDDY_NOPERM)
					{
						residStatus = R.string.filelist_error_buddy_noperm;
					}
				}
				txStatus.setText(residStatus);
				int color = listContext.getResources().getColor(
						R.color.filelist_status_reject);
				txStatus.setTextColor(color);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.filetrans_icon);
			if (1 == fileinfo.getIntValue("issend"))
			{
				icon.setImageResource(R.drawable.filetrans_upload);
			}
			else
			{
				icon.setImageResource(R.drawable.filetrans_download);
			}

			return view;
		}

		/**
		 * Sends each row to its builder by ftype: 0 waiting, 1 transmitting, 2 complete. For any
		 * other ftype the reuse view is returned exactly as passed in.
		 */
		private View getItemView(final int position,
				JniParameter fileinfo, View view, ViewGroup parent)
		{
			int ntype = fileinfo.getIntValue("ftype");
			switch (ntype)
			{
			case 0:
				view = getDownloadWaitRecvView(position, fileinfo, view, parent);
				break;
			case 1:
				view = getTransmitView(position, fileinfo, view, parent);
				break;
			case 2:
				view = getCompleteView(position, fileinfo, view, parent);
				break;
			}
			return view;
		}

		/**
		 * Fetches the row from the wrapper on every bind. Rows flagged issection become group
		 * headers; all others go to getItemView.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			JniParameter fileinfo = PChatFileListWrapper.getFileInfo(mBuddyID, false,
					position, true);
			if (1 == fileinfo.getIntValue("issection"))
			{
				return getSectionView(fileinfo, view, parent);
			}
			else
			{
				return getItemView(position, fileinfo, view, parent);
			}
		}
	}
}
