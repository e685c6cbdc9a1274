/*
 * Shows the project file list in a ListView, with transfer rows that carry progress and prompts,
 * completed rows, section headers, or an empty view, and reads each row's data from the native
 * layer through PrjFileListWrapper. The constructor wires up the adapter and click handlers, then
 * registers this view as a file event handler. After that, native events call onFileListChanged to
 * refresh the whole list, or onFileItemChanged to patch one visible row in place. A native
 * file-info pointer picked up for an overwrite prompt stays in mFileInfo until OK transmits it, a
 * later press replaces it, or onDestroy releases it.
 */
package com.velvivex.teampel.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;

/**
 * 檔案列表檢視
 * 
 */
public class PrjFileListView extends FileListViewBase 
			implements FileListEvents.IFileEventHandler
{
	
	/**
	 * Null when the view is used for search, so in that mode no overwrite dialog is built and
	 * onLoadFileList does nothing.
	 */
	private TeampelFileListActivity mFlActivity = null;			// 檔案列表Activity

	private FileListAdapter mListAdapter = null;	// 檔案列表配接器
	/**
	 * Looked up only when no ListView is passed in, so it stays null in search mode and showSep
	 * then has no effect.
	 */
	private View mListSep = null;
	public TeampelAlertDialog mOverwriteDlg = null;
	/**
	 * Native pointer owned by this view; 0 means none is held, and any other value must be freed
	 * through releaseFileInfo.
	 */
	private long mFileInfo = 0;

	/**
	 * 初始化檔案列表
	 * @param activity 真實Activity
	 * @param parentView 父檢視
	 * @param listview 列表檢視
	 */
	@SuppressWarnings("deprecation")
	public PrjFileListView(TeampelFileListActivity flActivity, Activity activity, View parentView, 
			ListView listview, boolean isSearch)
	{
		mIsSearch = isSearch;
		mFlActivity = flActivity;				// TeampelFileListActivity, may be null

		mSearchText = "";
		// A supplied ListView selects search-style setup; otherwise parentView must be non-null
		// because both views are looked up in it.
		if (listview != null) {
			mListView = listview;
		} else { // not search
			mListSep = (View)parentView.findViewById(R.id.filelist_sep);
			mListView = (ListView)parentView.findViewById(R.id.filelist_view);
		}
		prepareDivider();

		mListAdapter = new FileListAdapter(activity);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new OnClickPrjFileItemProc());
		mListView.setOnItemLongClickListener(new OnLongClickPrjFileItemProc());

		if (mFlActivity != null) {
			// Requires the real activity to be a ZRealActivity, or the cast throws.
			mOverwriteDlg = new TeampelAlertDialog((ZRealActivity)activity, 
					R.string.filelist_overwrite_confirm, GDialogIds.DIALOG_ID_PRJFILE_OVERWRITE, TeampelAlertDialog.TADIALOG_BTN_OKCancel, 
					new TeampelAlertDialog.OnAlertBtnClickListener() {
						@Override
						public void onClickOKBtn(int dialogid) {
							// OK sends the file through the pointer saved when the button was
							// pressed, and only then frees it, so the pointer stays valid for the
							// whole transmit call.
							PrjFileListWrapper.clearSelection(false);
							PrjFileListWrapper.transmitFileByInfo(mFileInfo); 
							releaseFileInfo();
						}						
					});
		}

		// Registered last, so any event fired from here on finds the adapter and list view already
		// set up.
		PrjFileListWrapper.registerFileEventHandler(this);
	}

	/**
	 * 如果檔案數為0,則顯示檔案列表下方的separator
	 */
	public void showSep()
	{
		// mFileCount comes from the adapter's latest getCount, so the separator shows only when
		// the list is visible and holds zero files.
		if (mListSep != null && mListView.getVisibility() == View.VISIBLE) {
			if (mFileCount == 0) {
				mListSep.setVisibility(View.VISIBLE);
			} else {
				mListSep.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 更新檔案列表
	 * @param issend 是否為上傳
	 */
	public void UpdateFileList(boolean issend)
	{
		mListAdapter.notifyDataSetChanged();
		showSep();
	}

	@Override
	public void onFileListChanged(long ownerid, boolean issend, boolean fromLoaded, boolean issearch)
	{
		// Both a normal view and a search view may be registered at once, so each one ignores
		// whole-list events meant for the other mode.
		if (issearch == mIsSearch)
			UpdateFileList(issend);
	}

	@Override
	public void onFileItemChanged(long ownerid, boolean issend, int index, JniParameter info, boolean issearch)
	{
		// A wrong or stale index is tolerated because UpdateFileItem checks the row's key and
		// falls back to a full refresh.
		UpdateFileItem(issend, index, info);
	}

	@Override
	public String onShowFileMsg(boolean issend, JniParameter info)
	{
		return "";
	}

	@Override
	public void onLoadFileList(long ownerid, int status, int firstcount, 
			boolean needRefresh, boolean issearch) {
		// Only the non-search view has an activity that can switch to the transmit page.
		if (mFlActivity != null) {
			// Jump to transmit page if needed.
			mFlActivity.JumpToTransmit();
		}
	}
	
	protected void releaseFileInfo() {
		// The 0 check makes repeated calls harmless, and resetting to 0 stops a second native free
		// of the same pointer.
		if (0 != mFileInfo) {
			PrjFileListWrapper.releaseFileInfo(mFileInfo);
			mFileInfo = 0;
		}
	}

	void onFakePreLogout() {
		// Unregistering first stops further native events; the dialog is dismissed so it cannot
		// act on a list that is going away.
		PrjFileListWrapper.unregisterFileEventHandler(this);
		onPreLogout();
		if (mOverwriteDlg != null) {
			mOverwriteDlg.dismissDialog();
		}
	}

	@Override
	public void onDestroy()
	{
		// Unregistered before mListView is nulled, so no event arrives while the list is gone and
		// tries to use it.
		PrjFileListWrapper.unregisterFileEventHandler(this);
		mListView = null;
		mFlActivity = null;
		releaseFileInfo();
		super.onDestroy();
	}

	/**
	 * Fills the changing parts of a transfer row, for both getTransmitView and UpdateFileItem: the
	 * speed text with its unit, the status text, the operation icon (pause while transmitting,
	 * otherwise an up or down arrow), and the askfor prompt row when the native side needs a user
	 * decision.
	 */
	public void fillTransmitItem(View askfor, TextView txtSize, TextView txtSpeed, FileTransmitProgress btnOp, JniParameter info) {
		boolean isupload = info.getIntValue("isupload") == 1;
		String strSpeed = info.getStringValue("speed");
		strSpeed = strSpeed + txtSpeed.getContext().getString(R.string.filelist_speed_unit);
		// txtSpeed is set after this call, so the speed string is what shows even if the status
		// helper wrote to that field.
		setFtpStatusText(info, txtSize, txtSpeed, !isupload);
		txtSpeed.setText(strSpeed);

		if (1 == info.getIntValue(
				"transmiting")) {
			btnOp.setImageResource(R.drawable.filepause);
		} else {
			int iconid = isupload ? R.drawable.fileup : R.drawable.filedown;
			btnOp.setImageResource(iconid);
		}
		if (1 == info.getIntValue("needop")) {
			int opType = info.getIntValue("optype");
			int curError = info.getIntValue("currerr");
			int askforResId = 0;
			TextView txtTip = (TextView)askfor.findViewById(R.id.askfor_tip);
			Button btnOp1 = (Button)askfor.findViewById(R.id.btnOp1);
			Button btnOp2 = (Button)askfor.findViewById(R.id.btnOp2);
			Button btnOp3 = (Button)askfor.findViewById(R.id.btnOp3);
			Button btnOp4 = (Button)askfor.findViewById(R.id.btnOp4);
			askfor.setVisibility(View.VISIBLE);
			// Prompt layout by operation type: 1, 3 and 4 show two buttons and hide btnOp3 and
			// btnOp4, while 2 (file exists) shows all four, for skip, skip all, replace and
			// replace all.
			switch (opType) {
			case 1:
				askforResId = R.string.projectfile_error_uploadfolderexist_withformat;
				btnOp1.setText(R.string.projectfile_error_uploadfolderexist_merge);
				btnOp2.setText(R.string.projectfile_error_uploadfolderexist_mergeall);
				btnOp3.setVisibility(View.GONE);
				btnOp4.setVisibility(View.GONE);
				break;
			case 2:
				askforResId = R.string.projectfile_error_uploadfileexist_withformat;
				btnOp1.setText(R.string.projectfile_error_uploadfileexist_skip);
				btnOp2.setText(R.string.projectfile_error_uploadfileexist_skipall);
				btnOp3.setText(R.string.projectfile_error_uploadfileexist_replaceyes);
				btnOp4.setText(R.string.projectfile_error_uploadfileexist_replaceyesall);
				btnOp3.setVisibility(View.VISIBLE);
				btnOp4.setVisibility(View.VISIBLE);
				break;
			case 3:
				askforResId = R.string.projectfile_error_invalidnamr_withformat;
				btnOp1.setText(R.string.projectfile_error_invalidname_skip);
				btnOp2.setText(R.string.projectfile_error_invalidname_skipall);
				btnOp3.setVisibility(View.GONE);
				btnOp4.setVisibility(View.GONE);
				break;
			case 4:
				askforResId = R.string.projectfile_error_uploadfail_withformat;
				// Type 4 reuses the invalid-name skip labels for its two buttons.
				btnOp1.setText(R.string.projectfile_error_invalidname_skip);
				btnOp2.setText(R.string.projectfile_error_invalidname_skipall);
				btnOp3.setVisibility(View.GONE);
				btnOp4.setVisibility(View.GONE);
				break;
			}
			// Error text replaces the size field; a result of 0 means there is no message, so the
			// field is cleared instead.
			int resid = getErrorResid(curError, true);
			// currname fills the placeholder in the chosen format string, naming the item the
			// prompt is about.
			txtTip.setText(askfor.getContext().
					getString(askforResId, 
							info.getStringValue("currname")));
			if (resid == 0) {
				txtSize.setText("");
			} else {
				txtSize.setText(resid);
			}
		} else {
			// Hiding is needed because a recycled row may still show a prompt from an earlier
			// item.
			askfor.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 更新單一筆檔案資訊
	 * @param issend 是否為回覆
	 * @param index 欲更新的檔案列表索引
	 * @param info 檔案資訊
	 */
	public void UpdateFileItem(boolean issend, int index, JniParameter info)
	{
		boolean matchFailed = true;
		
		Utility.OutputDebug("filelist 1. UpdateFileProgress");
		
		// getChildAt counts only the rows currently laid out, so the row found may not be the item
		// meant; the key compare below guards against that.
		View itemView = mListView.getChildAt(index);
		if (itemView != null) {
			FileItemViewHolder holder = (FileItemViewHolder)itemView.getTag();
			String strUniKey = info.getStringValue(
					"unikey");
			// Keys are compared without regard to case; a missing row or a different key leaves
			// matchFailed true and forces a full notifyDataSetChanged.
			if (holder.fileKey != null && holder.fileKey.equalsIgnoreCase(strUniKey)) {
				matchFailed = false;
				Utility.OutputDebug("filelist 2. UpdateFileProgress");
				LinearLayout lay2 = (LinearLayout)itemView.findViewById(R.id.fltransmit_layout2);
				LinearLayout lay23 = (LinearLayout)lay2.findViewById(R.id.fltransmit_layout23);
				FileTransmitProgress btnOp = (FileTransmitProgress)itemView.findViewById(R.id.fltransmit_op);
				btnOp.setProgressPercent(info.getIntValue(
						"percent"));
				TextView txtSize = (TextView)lay23.findViewById(R.id.fltransmit_size);
				TextView txtSpeed = (TextView)lay23.findViewById(R.id.fltransmit_speed);
				fillTransmitItem(itemView.findViewById(R.id.askfor_row), txtSize, txtSpeed, btnOp, info);
				// Forces a redraw so the new progress percent appears at once.
				btnOp.invalidate();
			}
		}
		if (matchFailed) {
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 檔案列表的ListAdapter
	 */
	public class FileListAdapter extends ArrayAdapter<Object>
	{
		/**
		 * Info key whose value 1 hides the row's operation button.
		 */
		private static final String FINFOKEY_ISINVALIDATE = "isinvalidate";

		/**
		 * 建構子
		 * @param context 應用程式環境
		 */
		public FileListAdapter(Context context)
		{
			// Layout resource 0 is used because getView builds every row itself; the count starts
			// at 0 until getCount is first called.
			super(context, 0);
			mFileCount = 0;
		}
		
		@Override
		public int getCount()
		{
			// Re-read from native on every call, so getView and showSep always use the current
			// count.
			mFileCount = PrjFileListWrapper.getFileCount(mIsSearch);
			return getAdjustCount();
		}
		
		/**
		 * Builds a header row titled with its item count: ftype 1 gives the transmit title, 2 the
		 * complete title, and any other type leaves the text as it was.
		 */
		private View getSectionView(JniParameter info, View convertView, ViewGroup parent)
		{
			Context context = mListView.getContext();
			convertView = createConvertView(context, convertView, R.layout.filelist_section);
			TextView txtTitle = (TextView)convertView.findViewById(R.id.filelist_section_text);
			FileItemViewHolder holder = (FileItemViewHolder)convertView.getTag();
			holder.isSection = true;
			int filetype = info.getIntValue("ftype");
			int filecount = info.getIntValue("fcount");
			switch (filetype) {
			case 1: // transmit
				txtTitle.setText(context.getString(R.string.filelist_transmit_title, filecount));
				break;
			case 2: // complete
				txtTitle.setText(context.getString(R.string.filelist_complete_title, filecount));
				break;
			}
			return convertView;
		}
		
		/**
		 * Builds a transfer row and rebinds all click handlers on each call, so a recycled row
		 * always acts on its current position.
		 */
		private View getTransmitView(final int position, JniParameter info, View convertView, ViewGroup parent)
		{
			Context context = mListView.getContext();
			convertView = createConvertView(context, convertView, R.layout.filelist_transmit_item);
			LinearLayout lay2 = (LinearLayout)convertView.findViewById(R.id.fltransmit_layout2);
			LinearLayout lay23 = (LinearLayout)lay2.findViewById(R.id.fltransmit_layout23);
			Boolean isfolder = 1 == info.getIntValue("isfolder");
			Boolean issend = 1 == info.getIntValue("issend");
			String fileName = info.getStringValue("name");
			
			setFileItemViewTag(info, convertView, false, false, false);
			
			ImageView fileIcon = (ImageView)convertView.findViewById(R.id.fltransmit_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, isfolder));
			TextView txtTitle = (TextView)lay2.findViewById(R.id.fltransmit_title);
			txtTitle.setText(info.getStringValue("name"));
			TextView txtSrc = (TextView)lay2.findViewById(R.id.fltransmit_src);
			txtSrc.setText(info.getStringValue("src"));
			TextView txtSpeed = (TextView)lay23.findViewById(R.id.fltransmit_speed);
			TextView txtSize = (TextView)lay23.findViewById(R.id.fltransmit_size);
			FileTransmitProgress btnOp = (FileTransmitProgress)convertView.findViewById(R.id.fltransmit_op);
			fillTransmitItem(convertView.findViewById(R.id.askfor_row), txtSize, txtSpeed, btnOp, info);
			
			ImageView transIcon = (ImageView)convertView.findViewById(R.id.filetrans_icon);
			if (issend) {
				transIcon.setImageResource(R.drawable.filetrans_upload);
			} else {
				transIcon.setImageResource(R.drawable.filetrans_download);
			}

			// 1 under this key hides the operation button; any other value shows it.
			btnOp.setVisibility(1 == info.getIntValue(FINFOKEY_ISINVALIDATE) ?
					View.GONE : View.VISIBLE);
			btnOp.setProgressPercent(info.getIntValue(
					"percent"));
			// Runs only when the network is up: if the native side allows an overwrite, any held
			// pointer is freed and a new one is taken for this position before the confirm dialog
			// opens; otherwise the file is sent right away.
			btnOp.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					final Context context = v.getContext();
					if (TeampelNetState.isNetConnectedEx(context)) {
						if (PrjFileListWrapper.canOverwriteFile(position)) {
							releaseFileInfo();
							mFileInfo = PrjFileListWrapper.getFileInfoPtr(position, true);
							mOverwriteDlg.showDialog();
						} else {
							PrjFileListWrapper.clearSelection(false);
							PrjFileListWrapper.transmitFile(false, position);
						}
					}
				}
			});
			Button btnOp1 = (Button)convertView.findViewById(R.id.btnOp1);
			// btnOp1 to btnOp4 send opcodes 1 to 4 to continueFolder, in the order the prompt
			// labels them; for example, replace in the file-exists prompt is btnOp3 and sends 3.
			btnOp1.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						PrjFileListWrapper.continueFolder(true, position, 1);
					}
				}
			});
			Button btnOp2 = (Button)convertView.findViewById(R.id.btnOp2);
			btnOp2.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						PrjFileListWrapper.continueFolder(true, position, 2);
					}
				}
			});
			Button btnOp3 = (Button)convertView.findViewById(R.id.btnOp3);
			btnOp3.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						PrjFileListWrapper.continueFolder(true, position, 3);
					}
				}
			});
			Button btnOp4 = (Button)convertView.findViewById(R.id.btnOp4);
			btnOp4.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					if (TeampelNetState.isNetConnectedEx(v.getContext())) {
						PrjFileListWrapper.continueFolder(true, position, 4);
					}
				}
			});
			return convertView;
		}
		
		/**
		 * Builds a completed row; the tag is passed whether the item is a file (isfolder 0) as
		 * well as the completed flag.
		 */
		public View getCompleteView(int position, JniParameter info, View convertView, ViewGroup parent)
		{
			Context context = mListView.getContext();
			convertView = createConvertView(context, convertView, R.layout.filelist_complete_item);
			LinearLayout lay2 = (LinearLayout)convertView.findViewById(R.id.flcomplete_layout2);
			LinearLayout lay21 = (LinearLayout)lay2.findViewById(R.id.flcomplete_layout21);
			LinearLayout lay22 = (LinearLayout)lay2.findViewById(R.id.flcomplete_layout22);
			Boolean isfolder = 1 == info.getIntValue("isfolder");
			String fileName = info.getStringValue("name");

			setFileItemViewTag(info, convertView, true, false, 0 == info.getIntValue("isfolder"));
			ImageView fileIcon = (ImageView)convertView.findViewById(R.id.flcomplete_fileicon);
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, isfolder));
			TextView txtTitle = (TextView)lay21.findViewById(R.id.flcomplete_title);
			txtTitle.setText(info.getStringValue("name"));
			String fileSize = info.getStringValue("size");
			TextView txtSize = (TextView)lay21.findViewById(R.id.flcomplete_size);
			txtSize.setText(fileSize);
			TextView txtDate = (TextView)lay22.findViewById(R.id.flcomplete_date);
			txtDate.setText(info.getStringValue("dt"));
			TextView txtUser = (TextView)lay22.findViewById(R.id.flcomplete_user);
			txtUser.setText(info.getStringValue("user"));
			TextView txtSrc = (TextView)lay2.findViewById(R.id.flcomplete_src);
			txtSrc.setText(info.getStringValue("src"));
			// Any haslf value other than 1 draws all five text fields in gray.
			if (1 != info.getIntValue("haslf")) {
				txtTitle.setTextColor(context.getResources().getColor(R.color.gray));
				txtSize.setTextColor(context.getResources().getColor(R.color.gray));
				txtDate.setTextColor(context.getResources().getColor(R.color.gray));
				txtUser.setTextColor(context.getResources().getColor(R.color.gray));
				txtSrc.setTextColor(context.getResources().getColor(R.color.gray));
			}
			return convertView;
		}
		
		/**
		 * Picks the row layout from ftype; any type other than 1 or 2 returns convertView
		 * unchanged.
		 */
		private View getItemView(int position, JniParameter info, View convertView, ViewGroup parent)
		{
			int filetype = info.getIntValue("ftype");
			switch (filetype) {
			case 1: // transmit
				convertView = getTransmitView(position, info, convertView, parent);
				break;
			case 2: // complete
				convertView = getCompleteView(position, info, convertView, parent);
				break;
			}
			return convertView;			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// With zero files the list shows only the base class's no-files view, so no native
			// info is fetched.
			if (mFileCount > 0) {
				JniParameter info = PrjFileListWrapper.getFileInfo(mIsSearch, position);
				if (1 == info.getIntValue("issection")) {
					convertView = getSectionView(info, convertView, parent);
				} else {
					convertView = getItemView(position, info, convertView, parent);
				}
			} else {
				convertView = getNoFilesView(convertView, parent);
			}
			return convertView;
		}
	}

	/**
	 * The long-press menu is share (only for completed rows that have a local file) followed by
	 * delete, so a choice of 0 means share only when share was added.
	 */
	private class OnLongClickPrjFileItemProc extends OnLongClickFileItemProc {

		@Override
		public void onClearSelection() {
			PrjFileListWrapper.clearSelection(false);
		}
		
		public void onFillMenuItems(FileItemViewHolder holder, Resources res, ArrayList<String> menuItems) {
			if (holder.isComplete && holder.hasLocalFile) {
				menuItems.add(res.getString(R.string.fileinfo_menu_share));
			}
			menuItems.add(res.getString(R.string.fileinfo_menu_delete));
		}
		
		public void onClickFile(int index, FileItemViewHolder holder, int which) {
			// For example, a completed local file has the menu [share, delete], and 1 deletes; a
			// row without a local file has [delete], and 0 fails the share test and deletes;
			// delete also needs the network.
			if (which == 0 && holder.isComplete && holder.hasLocalFile) {
				ShareFile(holder);
			} else if (TeampelNetState.isNetConnectedEx(mListView.getContext())) {
				PrjFileListWrapper.deleteFile(mIsSearch, index); 
			}
		}
	}

	/**
	 * Item click keeps the base behaviour and clears the selection through the native layer.
	 */
	private class OnClickPrjFileItemProc extends OnClickFileItemProc {

		@Override
		public void onClearSelection() {
			PrjFileListWrapper.clearSelection(false);
		}
	}
}
