/*
 * Shows a group's local file list in a ListView and reads the row count and each row's data from
 * native code through GroupLocalFilesWrapper every time the list is drawn, so no copy of the list
 * is kept here. The constructor sets up the adapter and click handlers, then registers this view
 * as a file event handler. Change and load events whose search flag matches this view's mode call
 * notifyDataSetChanged, which makes the adapter read the native count again. A pull-to-load
 * request asks native code for more items only when the network is up. Long-press opens a
 * share/delete menu. onDestroy and onFakePreLogout unregister the handler.
 */
package com.velvivex.teampel.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;

public class GroupLocalFilesView extends FileListViewBase implements FileListEvents.IFileEventHandler, FileListRefreshLayout.OnLoadListener
{
	private FileListAdapter mListAdapter = null;

	/**
	 * The search screen passes in its own ListView; otherwise the list is looked up in rootView,
	 * so rootView may be null only when listview is not.
	 */
	public GroupLocalFilesView(Activity hostActivity, View rootView, ListView listview, boolean isSearch)
	{ 
		mIsSearch = isSearch;
		mSearchText = "";
		
		if(listview != null)
		{
			mListView = listview;
		}
		else
		{
			mListView = (ListView)rootView.findViewById(R.id.filelist_groupfiles);
		}
		
		prepareDivider();
		
		mListAdapter = new FileListAdapter(hostActivity);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new OnClickPclFileItemProc());
		mListView.setOnItemLongClickListener(new OnLongClickPclFileItemProc());
		
		// Registering comes after the adapter is set, because any event delivered after this point
		// calls UpdateFileList, which uses mListAdapter.
		GroupLocalFilesWrapper.registerFileEventHandler(this);
	}
	
    public void hideListView()
    {
    	mListView.setVisibility(View.GONE);
    }
    
    /**
     * fromLoaded is ignored; notifying the adapter is enough, because getCount reads the native
     * count again on the next layout.
     */
    public void UpdateFileList(boolean fromLoaded)
    {
		mListAdapter.notifyDataSetChanged();
    }
    
	@Override
	public void onFileListChanged(long ownerid, boolean issend, boolean fromLoaded, boolean issearch)
	{
		// The normal view and the search view share one handler list in the wrapper, so each
		// ignores events meant for the other mode.
		if(mIsSearch == issearch)
		{
			UpdateFileList(issend);
		}
	}

	@Override
	public void onFileItemChanged(long ownerid, boolean issend,
			int index, JniParameter info, boolean issearch)
	{
	}

	@Override
	public String onShowFileMsg(boolean issend, JniParameter info)
	{
		return "";
	}

	@Override
	public void onLoadFileList(long ownerid, int status, int firstcount, boolean needRefresh, boolean issearch)
	{
		// A load result repaints only when native code asks for it through needRefresh and the
		// search mode matches.
		if(mIsSearch == issearch && needRefresh)
		{
			UpdateFileList(false);
		}
	}
	
	@Override
	public void onLoad()
	{
		// When offline, the load request is dropped without notice.
		if(TeampelNetState.isNetConnectedEx(mListView.getContext()))
		{
			GroupLocalFilesWrapper.loadMores(mIsSearch);
		}
	}
	
	/**
	 * Unregisters before the base logout handling, so no file event reaches this view while it is
	 * being torn down.
	 */
	void onFakePreLogout()
	{
		GroupLocalFilesWrapper.unregisterFileEventHandler(this);
		onPreLogout();
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters before mListView is cleared, because onLoad dereferences mListView.
		GroupLocalFilesWrapper.unregisterFileEventHandler(this);
		mListView = null;
		super.onDestroy();
	}
				
	
	/**
	 * Adapter with no backing items of its own; the count and every row come from
	 * GroupLocalFilesWrapper.
	 */
	public class FileListAdapter extends ArrayAdapter<Object>
	{
		public FileListAdapter(Context context)
		{
			super(context,0);
		}

		@Override
		public int getCount()
		{
			// Caches the native count in mFileCount, which getView then uses to choose between
			// file rows and the empty placeholder; the count returned is the base class's adjusted
			// count, not the raw count.
			mFileCount = GroupLocalFilesWrapper.getFileCount(mIsSearch);
			return GroupLocalFilesView.this.getAdjustCount();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View retView = null;
			// With no files, every position asked for is drawn as the no-files view.
			if(mFileCount > 0)
			{
				JniParameter info = GroupLocalFilesWrapper.getFileInfo(mIsSearch, position);
				retView = getItemView(position, info, view, parent);
			}
			else
			{
				retView = getNoFilesView(view, parent);
			}
			return retView;
		}

		public View getItemView(int position, JniParameter info, View view, ViewGroup parent)
		{
			Context context = mListView.getContext();
			view = createConvertView(context, view, R.layout.groupfilelist_localfile_item);
			
			String fileName = info.getStringValue("name");
			String fileSize = info.getStringValue("size");
			
			setFileItemViewTag(info, view, true, false, true);

			ImageView fileIcon = (ImageView)view.findViewById(R.id.pclcomplete_fileicon);
			// A value of 1 under "isfolder" selects the folder icon; otherwise the icon follows
			// the file name.
			fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, 1 == info.getIntValue("isfolder")));
			
			TextView txtTitle = (TextView)view.findViewById(R.id.pclcomplete_title);
			txtTitle.setText(info.getStringValue("name"));
			
			TextView txtSize = (TextView)view.findViewById(R.id.pclcomplete_size);
			txtSize.setText(fileSize);
			
			TextView txtDate = (TextView)view.findViewById(R.id.pclcomplete_date);
			txtDate.setText(info.getStringValue("smt"));
			
			TextView txtUser = (TextView)view.findViewById(R.id.flcomplete_user);
			txtUser.setText(info.getStringValue("user"));
			
			TextView txtSrc = (TextView)view.findViewById(R.id.flcomplete_src);
			txtSrc.setText(info.getStringValue("src"));
			
			ImageView transIcon = (ImageView)view.findViewById(R.id.filetrans_icon);
			// "issend" equal to 1 shows the upload icon; any other value shows the download icon.
			if(1 == info.getIntValue("issend"))
				transIcon.setImageResource(R.drawable.filetrans_upload);
			else
				transIcon.setImageResource(R.drawable.filetrans_download);
			
			// Rows whose "haslf" is not 1 show title, size and date in gray.
			if(1 != info.getIntValue("haslf"))
			{
				txtTitle.setTextColor(context.getResources().getColor(R.color.gray));
				txtSize.setTextColor(context.getResources().getColor(R.color.gray));
				txtDate.setTextColor(context.getResources().getColor(R.color.gray));
			}
			
			return view;
		}
	}

	/**
	 * Long-press menu for a row, offering share (when allowed) and delete.
	 */
	private class OnLongClickPclFileItemProc extends OnLongClickFileItemProc
	{
		@Override
		public void onClearSelection()
		{
		}

		@Override
		public void onFillMenuItems(FileItemViewHolder holder, Resources res, ArrayList <String> menuItems)
		{
			// Share is added only when the file can be shared, so delete is at menu position 1
			// when share is present and at position 0 when it is not.
			if(holder.canShareFile())
				menuItems.add(res.getString(R.string.fileinfo_menu_share));
			menuItems.add(res.getString(R.string.fileinfo_menu_delete));
		}

		@Override
		public void onClickFile(int index, FileItemViewHolder holder, int which)
		{
			// which is the chosen menu position. With share present, 0 shares and 1 deletes.
			// Without share, position 0 falls into the else branch and deletes.
			if(holder.canShareFile() && which == 0) // share
			{
				ShareFile(holder);
			}
			else // delete
			{
				// Deletion goes to native code by index in the current mode's list; the list
				// repaints only when a change event comes back.
				GroupLocalFilesWrapper.deleteFile(mIsSearch, index);
			}
		}
	}

	/**
	 * Plain tap handler; it has nothing to clear on selection.
	 */
	private class OnClickPclFileItemProc extends OnClickFileItemProc
	{
		@Override
		public void onClearSelection()
		{
		}
	}
}
