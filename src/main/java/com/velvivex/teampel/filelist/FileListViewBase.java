/*
 * Shared base for file-list screens: it turns per-file records read from a JniParameter into list
 * rows and handles taps and long presses on those rows. Each row view carries a FileItemViewHolder
 * tag filled by setFileItemViewTag, and the click handlers read that tag to open, share or forward
 * a file or to build a long-press menu. That menu is a FileMenuDialogFragment that points back to
 * this object and clears mPopupMenu when it is dismissed. When there are no files, getAdjustCount
 * reports one row so getNoFilesView can draw a placeholder. Several methods take their Context
 * from mListView and assume it is already set.
 */
package com.velvivex.teampel.filelist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.GOpenFolderActivity;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.io.File;
import java.util.ArrayList;

public class FileListViewBase
{
	// For FileList Info
	protected static final int FILETYPE_WAITRECV = 0;
	protected static final int FILETYPE_TRANSMIT = 1;
	protected static final int FILETYPE_COMPLETE = 2;
	protected static final int FILETYPE_HISTORY = 3;
	protected static final int FILETYPE_MORE = 4;
	
	/**
	 * Keys for reading fields from a JniParameter file record; the int-valued flags among them
	 * count as true only when they equal 1, as the comparisons below show.
	 */
	protected static final String FINFOKEY_UNIKEY = "unikey";
	protected static final String FINFOKEY_SIMPLESIZE = "ssize";
	protected static final String FINFOKEY_PATH = "path";
	protected static final String FINFOKEY_OPTYPE = "optype";
	protected static final String FINFOKEY_ISSELECT = "isselect";
	protected static final String FINFOKEY_FID = "fid";
	protected static final String FINFOKEY_HASFILEID = "hasfid";
	protected static final String FINFOKEY_REALTYPE = "rtype";
	protected static final String FINFOKEY_ISUPLOAD = "isupload";
	protected static final String FINFOKEY_FILESTATUS = "filestatus";
	protected static final String FINFOKEY_PERCENT = "percent";
	protected static final String FINFOKEY_SIZE = "size";
	protected static final String FINFOKEY_FTPSTATUS = "ftpstatus";
	protected static final String FINFOKEY_LASTERROR = "lasterror";
	protected static final String FINFOKEY_LASTERROR_STR = "errorstr";
	
	protected static final String FINFOKEY_USER = "user";
	protected static final String FINFOKEY_HASLOCALFILE = "haslf";
	protected static final String FINFOKEY_TYPE = "ftype";
	protected static final String FINFOKEY_NAME = "name";
	protected static final String FINFOKEY_DATETIME = "dt";
	protected static final String FINFOKEY_EXT = "ext";
	protected static final String FINFOKEY_ISFOLDER = "isfolder";
	protected static final String FINFOKEY_SRVMTIME = "smt";
	protected static final String FINFOKEY_SERVERSTATUS = "srvstatus";

	protected static final String FINFOKEY_SPEED = "speed";
	protected static final String FINFOKEY_NEEDUSEROP = "needop";
	protected static final String FINFOKEY_CURRERROR = "currerr";
	protected static final String FINFOKEY_TRANSMITING = "transmiting";
	protected static final String FINFOKEY_SRC = "src";
	protected static final String FINFOKEY_ISCANCEL = "iscancel";
	protected static final String FINFOKEY_CURRNAME = "currname";
	protected static final String FINFOKEY_COUNT = "fcount";
	protected static final String FINFOKEY_ISSEND = "issend";
	
	protected static final String FINFOKEY_ISSECTION = "issection";
	protected static final String FINFOKEY_ISTHIRDPARTY = "third";

	/**
	 * File status values; TPFileStatus_Failed is the only one tested in this class, where it turns
	 * the size line into an error message.
	 */
	protected static final int TPFileStatus_Failed = 100;
	protected static final int TPFileStatus_OK = 101;
	protected static final int TPFileStatus_Ignoring = 102;
	protected static final int TPFileStatus_Ignore = 103;
	protected static final int TPFileStatus_Delete = 104;

	/**
	 * Transfer queue states checked by setFtpStatusText; any other value falls through to showing
	 * the size text.
	 */
	protected static final int TPFtpStatus_None = 10;
	protected static final int TPFtpStatus_Ready = 11;
	protected static final int TPFtpStatus_Waitting = 12;
	protected static final int TPFtpStatus_Restart = 13;

	/**
	 * Error codes read from the record's lasterror field; getErrorResid maps each of them to a
	 * string resource, and any code outside this set maps to 0.
	 */
	protected static final int ERR_FTP_PATHNOTEXIST = 200;
	protected static final int ERR_FTP_FILENOTEXIST = 201;
	protected static final int ERR_FTP_OPENFILE = 202;
	protected static final int ERR_FTP_WRITEFILE = 203;
	protected static final int ERR_FTP_CREATEFILE = 204;
	protected static final int ERR_FTP_NOSPACE = 205;
	protected static final int ERR_FILESRV_FILEEXIST = 206;
	protected static final int ERR_FILESRV_SELF_NOPERM = 207;
	protected static final int ERR_FILESRV_BUDDY_NOPERM = 208;
	protected static final int ERR_FILESRV_OVERWRITE_NOPERM = 209;
	protected static final int ERR_FTP_FILE_TOO_MAX = 210;
	protected static final int ERR_FTP_INVALID_FILENAME = 211;
	protected static final int ERR_FTP_FILENAME_TOO_LEN = 212;
	protected static final int ERR_FTP_FILE_EMPTY = 213;
	protected static final int ERR_FTP_TIMEOUT = 214;
	protected static final int ERR_FTP_DISCONNECT = 215;
	protected static final int ERR_FILESRV_FAILED = 216;
	protected static final int ERR_FILESRV_MAINTAIN = 217;

	// For Server Status
	protected static final int JTPFileSrvStatus_Create = 150;
	/**
	 * Server status values compared with FINFOKEY_SERVERSTATUS; the delete state is the only one
	 * tested here, and it blocks forwarding.
	 */
	protected static final int JTPFileSrvStatus_Finish = 151;
	protected static final int JTPFileSrvStatus_Delete = 152;
	protected static final int JTPFileSrvStatus_Ignore = 153;
	protected static final int JTPFileSrvStatus_Downloaded = 154;
	
	// For Load Status
	protected static final int JTPLoadStatus_None = 0;
	protected static final int JTPLoadStatus_Loading = 1;
	protected static final int JTPLoadStatus_OK = 2;
	protected static final int JTPLoadStatus_Failed = 3;	
	
	/**
	 * Row state copied from a file record and stored as the row view's tag, so the click and menu
	 * handlers can act on a row without going back to the record.
	 */
	class FileItemViewHolder
	{
		boolean isSection;
		boolean isWaitRecv;
		boolean isComplete;
		boolean isFolder;
		boolean canViewFile;
		boolean hasLocalFile;
		boolean hasFileID;
		int server_status;
		String fileKey;
		String filePath;
		String fileName;
		String fileExt;

		public boolean canShareFile()
		{
			// Folders never qualify; a file qualifies only when its local copy exists.
			return !isFolder && hasLocalFile;
		}

		public boolean canForwardFile(boolean perm)
		{
			// All three conditions must hold; for example hasFileID true and perm true with
			// server_status 152 still gives false.
			return (server_status != JTPFileSrvStatus_Delete && hasFileID && perm);
		}
	}
	
	/**
	 * Does nothing when the network check fails. The context must be a ZRealActivity because the
	 * forwarder is launched from it, and the three hide flags are passed to
	 * FileListForwarder.forward unchanged.
	 */
	public static void sForwardFile(Context context, String strfile_key, boolean hidePersonal, boolean hideGroup, boolean hideProject, FileListEvents.IForwardFileEventHandler event)
	{
		if (TeampelNetState.isNetConnectedEx(context))
		{
			FileListForwarder forwarder = new FileListForwarder(strfile_key, event);
			ZRealActivity activity = (ZRealActivity) context;
			forwarder.forward(activity, hidePersonal, hideGroup, hideProject);
		}
	}	
	
	/**
	 * Reuses the given view only when its id equals resid. Otherwise it inflates a new view with
	 * no parent and tags it with an empty FileItemViewHolder. A null context returns null, and a
	 * reused view keeps its old holder for setFileItemViewTag to overwrite.
	 */
	@SuppressLint("InflateParams")
	public View createConvertView(Context context, View view, int resid)
	{
		if (context == null)
		{
			return null;
		}

		if (view == null || view.getId() != resid)
		{
			view = LayoutInflater.from(context).inflate(resid, null);
			FileItemViewHolder holder = new FileItemViewHolder();
			view.setTag(holder);
		}

		return view;
	}

	/**
	 * Returns 0 for a code that is not one of the ERR_ constants, and callers read 0 as having no
	 * mapped message. For the too-large and empty errors the folder flag chooses a folder-specific
	 * string.
	 */
	public int getErrorResid(int error, boolean isfolder)
	{
		int errorres = 0;
		if (error == ERR_FTP_PATHNOTEXIST || error == ERR_FTP_FILENOTEXIST)
			errorres = R.string.filelist_error_filenotexist;
		else if (error == ERR_FILESRV_FILEEXIST)
			errorres = R.string.filelist_error_fileexist;
		else if (error == ERR_FTP_OPENFILE)
			errorres = R.string.filelist_error_openfile;
		else if (error == ERR_FTP_WRITEFILE)
			errorres = R.string.filelist_error_writefile;
		else if (error == ERR_FTP_CREATEFILE)
			errorres = R.string.filelist_error_createfile;
		else if (error == ERR_FTP_NOSPACE)
			errorres = R.string.filelist_error_nospace;
		else if (error == ERR_FILESRV_SELF_NOPERM)
			errorres = R.string.filelist_error_self_noperm;
		else if (error == ERR_FILESRV_BUDDY_NOPERM)
			errorres = R.string.filelist_error_buddy_noperm;
		else if (error == ERR_FILESRV_OVERWRITE_NOPERM)
			errorres = R.string.filelist_error_overwrite_noperm;
		else if (error == ERR_FTP_FILENAME_TOO_LEN)
			errorres = R.string.filelist_error_toolong;
		else if (error == ERR_FTP_INVALID_FILENAME)
			errorres = R.string.filelist_error_invalid_filename;
		else if (error == ERR_FTP_FILE_TOO_MAX)
			errorres = isfolder ? R.string.filelist_error_toomax_folder : R.string.filelist_error_toomax;
		else if (error == ERR_FTP_FILE_EMPTY)
			errorres = isfolder ? R.string.filelist_error_folderempty : R.string.filelist_error_fileempty;
		else if (error == ERR_FTP_TIMEOUT)
			errorres = R.string.filelist_error_timeout;
		else if (error == ERR_FTP_DISCONNECT)
			errorres = R.string.filelist_error_disconnect;
		else if (error == ERR_FILESRV_FAILED)
			errorres = R.string.filelist_error_srvfailed;
		else if (error == ERR_FILESRV_MAINTAIN)
			errorres = R.string.filelist_error_srvmaintain;

		return errorres;
	}

	/**
	 * Sets the size line from the record's ftp status. With no queue state it shows the size, or,
	 * for a failed file, a red error message with the speed line hidden. The queue states show
	 * fixed texts. The colour and speed visibility are reset first because a reused row may still
	 * carry red text from an earlier error.
	 */
	protected void setFtpStatusText(JniParameter info, TextView txtSize, TextView txtSpeed, boolean isdownload)
	{
		int ftp_status = info.getIntValue(FINFOKEY_FTPSTATUS);
		Context context = mListView.getContext();
		txtSize.setTextColor(context.getResources().getColor(R.color.listitem_detail));
		txtSpeed.setVisibility(View.VISIBLE);
		if (TPFtpStatus_None == ftp_status)
		{
			if (TPFileStatus_Failed == info.getIntValue(FINFOKEY_FILESTATUS))
			{
				int lastError = info.getIntValue(FINFOKEY_LASTERROR);
				txtSize.setTextColor(Color.RED);
				txtSpeed.setVisibility(View.GONE);
				// A failure with lasterror 0 has no specific cause, so a generic upload or
				// download failure text is shown.
				if (0 == lastError)
				{
					txtSize.setText(isdownload ? R.string.filelist_download_except : R.string.filelist_upload_except);
				}
				else
				{
					boolean isfolder = (1 == info.getIntValue(FINFOKEY_ISFOLDER));
					int errorres = getErrorResid(lastError, isfolder);
					// An unmapped code shows the generic failure prefix followed by the server's
					// error string.
					if (errorres == 0)
					{
						txtSize.setText(context.getString(isdownload ? R.string.filelist_download_error : R.string.filelist_upload_error)
								+ info.getStringValue(FINFOKEY_LASTERROR_STR));
					}
					else if (ERR_FTP_FILE_TOO_MAX == lastError) {
						txtSize.setText(String.format(context.getString(errorres), isfolder ? 100 : ApplicationWrapper.GetUploadFileMaxSize()));
					}
					else
					{
						txtSize.setText(errorres);
					}
				}
			}
			else
			{
				txtSize.setText(info.getStringValue(FINFOKEY_SIZE));
			}
		}
		else if (TPFtpStatus_Ready == ftp_status)
		{
			txtSize.setText(R.string.ftpstatus_ready);
		}
		else if (TPFtpStatus_Waitting == ftp_status)
		{
			txtSize.setText(isdownload ? R.string.ftpstatus_download_waitting : R.string.ftpstatus_upload_waitting);
		}
		else if (TPFtpStatus_Restart == ftp_status)
		{
			txtSize.setText(R.string.ftpstatus_restart);
		}
		else
		{
			txtSize.setText(info.getStringValue(FINFOKEY_SIZE));
		}
	}

	/**
	 * The view must come from createConvertView so that its tag is a FileItemViewHolder. Section
	 * rows never pass through here, so isSection is always reset to false.
	 */
	protected void setFileItemViewTag(JniParameter info, View conView, boolean isComplete, boolean isWaitRecv, boolean canViewFile)
	{
		FileItemViewHolder holder = (FileItemViewHolder) conView.getTag();
		holder.isSection = false;
		holder.isWaitRecv = isWaitRecv;
		holder.isComplete = isComplete;
		holder.canViewFile = canViewFile;

		holder.isFolder = (1 == info.getIntValue(FINFOKEY_ISFOLDER));
		holder.hasLocalFile = (1 == info.getIntValue(FINFOKEY_HASLOCALFILE));
		holder.hasFileID = (1 == info.getIntValue(FINFOKEY_HASFILEID));
		holder.server_status = info.getIntValue(FINFOKEY_SERVERSTATUS);
		holder.fileKey = info.getStringValue(FINFOKEY_UNIKEY);
		holder.filePath = info.getStringValue(FINFOKEY_PATH);
		holder.fileName = info.getStringValue(FINFOKEY_NAME);
		holder.fileExt = info.getStringValue(FINFOKEY_EXT);
		
		// A selected record makes this view mListSelItem, so the next click or long press can
		// restore its normal background.
		if (1 == info.getIntValue(FINFOKEY_ISSELECT))
		{
			mListSelItem = conView;
			conView.setBackgroundResource(R.color.filelist_selcolor);
		}
		else
		{
			conView.setBackgroundResource(R.drawable.listitem_backgroud);
		}
		
		// The badge view may be missing from a row layout, and then it is skipped.
		ImageView imgTP = (ImageView) conView.findViewById(R.id.thirdparty);
		if (imgTP != null)
		{
			if (1 == info.getIntValue(FINFOKEY_ISTHIRDPARTY))
				imgTP.setVisibility(View.VISIBLE);
			else
				imgTP.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Long-press handler that builds a menu from the row's holder and shows it in a
	 * FileMenuDialogFragment. onFillMenuItems decides the entries, and onClickFile receives the
	 * position of the chosen entry in that list.
	 */
	protected class OnLongClickFileItemProc implements AdapterView.OnItemLongClickListener
	{
		/**
		 * Share comes before delete, so a completed row yields index 0 for share and 1 for delete,
		 * while any other row yields index 0 for delete.
		 */
		public void onFillMenuItems(FileItemViewHolder holder, Resources res, ArrayList<String> arrMenu)
		{
			if (holder.isComplete)
			{
				arrMenu.add(res.getString(R.string.fileinfo_menu_share));
			}

			arrMenu.add(res.getString(R.string.fileinfo_menu_delete));
		}

		public void onClickFile(int position, FileItemViewHolder holder, int type)
		{
			
		}

        public void onClearSelection()
        {
        	
        }
		
		/**
		 * Clears the previous highlight before reading the pressed row, skips section rows, and
		 * shows the menu only when at least one entry was added. It returns true so the long press
		 * counts as handled.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long arg3)
		{
			onClearSelection();
			
			if (mListSelItem != null)
			{
				mListSelItem.setBackgroundResource(R.drawable.listitem_backgroud);
				mListSelItem = null;
			}

			FileItemViewHolder holder = (FileItemViewHolder) view.getTag();

			if (!holder.isSection)
			{
				ArrayList<String> arrMenu = new ArrayList<String>();
				onFillMenuItems(holder, mListView.getResources(), arrMenu);
				if (arrMenu.size() > 0)
				{
					// Kept in mPopupMenu so that dismissPopupMenu can close it on logout or
					// destroy; the list's context must be a ZRealActivity to supply the fragment
					// manager.
					mPopupMenu = new FileMenuDialogFragment(FileListViewBase.this, this, index, holder, arrMenu);
					ZRealActivity activity = (ZRealActivity) mListView.getContext();
					mPopupMenu.show(activity.getFragmentManager(), "filelist.menu");
				}
			}

			return true;
		}
		
		/**
		 * The MIME type is looked up from the file extension and the local path is sent as the
		 * stream extra; without a local copy only a not-found toast appears.
		 */
		public void ShareFile(FileItemViewHolder holder)
		{
			Context context = mListView.getContext();
			if (!holder.hasLocalFile)
			{
				Toast.makeText(context, R.string.filelist_error_filenotexist, Toast.LENGTH_LONG).show();				
			}
			else
			{
				FileMimeTable mimeTable = new FileMimeTable();
				String strMime = mimeTable.getMimeType(holder.fileExt);

				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.setType(strMime);
				Uri uri = Uri.fromFile(new File(holder.filePath));
				share.putExtra(Intent.EXTRA_STREAM, uri);
				context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.chat_messagebox_share)));
			}
		}

		/**
		 * The file is identified by its key, and the hideProject flag passed to sForwardFile is
		 * true exactly when the row is a folder.
		 */
		public void ForwardFile(FileItemViewHolder holder, long file_id, FileListEvents.IForwardFileEventHandler eventHandler)
		{
			sForwardFile(mListView.getContext(), holder.fileKey, false, false, holder.isFolder, eventHandler);
		}
	}

	/**
	 * Single-tap handler: folders open in GOpenFolderActivity inside the app, while files go to an
	 * external ACTION_VIEW intent typed by extension.
	 */
	protected class OnClickFileItemProc extends OnOneItemClickListenter
	{
		public void onClearSelection()
		{
			
		}
		
		@Override
		public void onOneItemClick(AdapterView<?> adapterView, View view, int index, long arg3)
		{
			Context context = mListView.getContext();
			onClearSelection();

			if (mListSelItem != null)
			{
				mListSelItem.setBackgroundResource(R.drawable.listitem_backgroud);
				mListSelItem = null;
			}

			FileItemViewHolder holder = (FileItemViewHolder) view.getTag();

			// Only completed, viewable, non-section rows react; every other tap stops here after
			// the highlight has been cleared.
			if (holder.isComplete && !holder.isSection && holder.canViewFile)
			{
				if (!holder.hasLocalFile)
				{
					Toast.makeText(context, R.string.filelist_error_filenotexist, Toast.LENGTH_LONG).show();
				}
				else if (holder.isFolder)
				{
					ZRealActivity activity = (ZRealActivity) context;
					activity.startFakeActivity(new GOpenFolderActivity(holder.filePath, holder.fileName, null));
				}
				else
				{
					Intent intent = new Intent();
					Uri fileUri = Uri.fromFile(new File(holder.filePath));
					FileMimeTable mimeTable = new FileMimeTable();
					String strMime = mimeTable.getMimeType(holder.fileExt);
					Utility.OutputDebug("FileListView::OnClickItemProc() ext=" + holder.fileExt + ", mime=" + strMime);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(fileUri, strMime);
					// startActivity throws when no app handles the MIME type; the exception is
					// logged and the user is told the file could not be opened.
					try
					{
						context.startActivity(intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(context, R.string.filelist_error_openfile, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Holds the list, the handler and the row holder passed at construction. The no-argument
	 * constructor lets the framework re-create the fragment, and in that case those references
	 * stay null.
	 */
	public static class FileMenuDialogFragment extends DialogFragment
	{
		private FileListViewBase mOwner;
		private OnLongClickFileItemProc mClicker;
		private FileItemViewHolder mHolder;
		private int mIndex = 0;
		public ArrayList<String> mMenuItems = null;

		public FileMenuDialogFragment()
		{
		}

		FileMenuDialogFragment(FileListViewBase owner, OnLongClickFileItemProc clicker, int index, FileItemViewHolder holder, ArrayList<String> menuitems)
		{
			mOwner = owner;
			mHolder = holder;
			mIndex = index;
			mClicker = clicker;
			mMenuItems = menuitems;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// A menu restored with a re-created activity has lost its file list, so it closes.
			if (mOwner == null)
			{
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

		/**
		 * The strings are copied into an array for setItems, and a tapped entry's index goes
		 * straight to onClickFile together with the stored row index and holder.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			CharSequence arrItems[] = new CharSequence[mMenuItems.size()];
			for (int i = 0; i < mMenuItems.size(); i++)
			{
				arrItems[i] = mMenuItems.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());
			builder.setTitle(mHolder.fileName);
			builder.setItems(arrItems, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mClicker.onClickFile(mIndex, mHolder, which);
				}
			});

			return builder.create();
		}

		/**
		 * Clearing the owner's reference stops dismissPopupMenu from dismissing this fragment a
		 * second time.
		 */
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			mOwner.mPopupMenu = null;
			super.onDismiss(dialog);
		}

	}

	/**
	 * Search state: with no files, a search with empty text shows no placeholder row, while a
	 * search with text or a normal list shows one.
	 */
	protected boolean mIsSearch = false;
	protected String mSearchText = "";
	/**
	 * Both are reset by prepareDivider; mDividerHeight is in dp and is converted to pixels in
	 * getAdjustCount.
	 */
	protected int mFileCount;
	protected int mDividerHeight;

	protected ListView mListView = null;
	// 長押しされたItem
	protected View mListSelItem = null;
	/**
	 * The menu currently shown, or null; it is cleared both by the fragment's onDismiss and by
	 * dismissPopupMenu.
	 */
	protected FileMenuDialogFragment mPopupMenu = null;
	
	public void prepareDivider()
	{
		mFileCount = 0;
		mDividerHeight = 1;
	}
	
	/**
	 * Gives the file count when there are files; otherwise 1 for the placeholder row, or 0 during
	 * a search with empty text. With files it also restores the divider that getNoFilesView sets
	 * to zero, rounding dp to pixels; for example 1 dp at density 2.625 gives (int)(2.625 + 0.5) =
	 * 3 px.
	 */
	public int getAdjustCount()
	{
		if (mFileCount == 0)
		{
			if (mIsSearch)
			{
				return mSearchText.isEmpty() ? 0 : 1;
			}
			else
			{
				return 1;
			}
		}
		else
		{
            if (mListView != null)
            {
    			float density = mListView.getContext().getResources().getDisplayMetrics().density;
    			mListView.setDividerHeight((int) (mDividerHeight * density + 0.5f));
            }			
			return mFileCount;
		}		
	}
	
	/**
	 * Hides the dividers so the single placeholder row stands alone. During a search with empty
	 * text the message is left blank.
	 */
	public View getNoFilesView(View view, ViewGroup viewGroup)
	{
		Context context = mListView.getContext();
		
		mListView.setDividerHeight(0);
		
		view = createConvertView(context, view, R.layout.filelist_nofiles);
		TextView txtNoFiles = (TextView) view.findViewById(R.id.nofiles_text);
		if (mIsSearch)
		{
			txtNoFiles.setText(mSearchText.isEmpty() ? "" : context.getText(R.string.filelist_nofiles));
		}
		else
		{
			txtNoFiles.setText(R.string.filelist_nofiles);
		}		
		
		return view;
	}
	
	public void setSearchText(String text)
	{
		mSearchText = text;
	}
	

	public void hideView()
	{
		mListView.setVisibility(View.GONE);
	}

	public void showView()
	{
		mListView.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Drops the reference whether or not a dismiss was possible, and returns false in every case.
	 */
	public boolean dismissPopupMenu()
	{
		if (mPopupMenu != null)
		{
			// A menu that the activity's teardown already removed has no manager to leave.
			if (mPopupMenu.getFragmentManager() != null)
				mPopupMenu.dismiss();
			mPopupMenu = null;
		}
		return false;
	}


	/**
	 * Logout and destroy both close the menu so that no dialog stays bound to this list.
	 */
	public void onPreLogout()
	{
		dismissPopupMenu();		
	}

	public void onDestroy()
	{
		dismissPopupMenu();
	}	
	
	
	
}
