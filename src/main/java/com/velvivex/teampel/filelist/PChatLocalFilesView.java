/*
 * Shows the local file list, either the normal list or search results depending on isSearching, in
 * a ListView whose adapter pulls each row from native code through PChatLocalFilesWrapper. The
 * view registers itself as a handler with that wrapper when built and unregisters on destroy or
 * fake logout. Incoming events refresh the adapter only when their search flag matches this view's
 * mode, so a normal view and a search view can both listen without reacting to each other.
 * Pull-to-load asks native code for more entries, and a long click offers share and delete
 * actions.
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

// ///////////////////////////////////////////////////////////////////////////
// PChatLocalFiles View
//
public class PChatLocalFilesView extends FileListViewBase implements FileListEvents.IFileEventHandler, FileListRefreshLayout.OnLoadListener
{
    private FileListAdapter mListAdapter = null;

    /**
     * view is read only when listView is null, so a caller that supplies its own list view may
     * pass null for view, as the search activity does.
     */
    public PChatLocalFilesView(Activity owner, View view, ListView listView, boolean isSearching) {
        mIsSearch = isSearching;
        mSearchText = "";

        // use the given list view, otherwise look it up in the layout
        if (listView != null) {
            mListView = listView;
        }
        else {
            mListView = (ListView) view.findViewById(R.id.filelist_personalfiles);
        }

        prepareDivider();
        mListAdapter = new FileListAdapter(owner);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new OnClickPclFileItemProc());
        mListView.setOnItemLongClickListener(new OnLongClickPclFileItemProc());

        // Registered last, after the list view and adapter are set, because events call
        // UpdateFileList on the adapter.
        PChatLocalFilesWrapper.registerFileEventHandler(this);
    }

    public void hideListView() {
        mListView.setVisibility(View.GONE);
    }

    // adapter
    public void UpdateFileList(boolean issend) {
        // issend is ignored; any change redraws the whole list.
        mListAdapter.notifyDataSetChanged();
    }

    // Event handlers
    public void onFileListChanged(long ownerid, boolean issend, boolean fromLoaded, boolean issearch) {
        if (mIsSearch == issearch) {
            UpdateFileList(issend);
        }
    }

    public void onFileItemChanged(long ownerid, boolean issend, int index, JniParameter info, boolean issearch) {
        // NOT USED
    }

    public String onShowFileMsg(boolean issend, JniParameter info) {
        return "";
    }

    public void onLoadFileList(long ownerid, int status, int firstcount, boolean needRefresh, boolean issearch) {
        if (mIsSearch == issearch) {
            // Without needRefresh, a load result leaves the list as it is.
            if (needRefresh) {
                UpdateFileList(false);
            }
        }
    }

    // Listener
    public void onLoad() {
        Context appContext = mListView.getContext();
        // No request is made while offline, so a pull does nothing then.
        if (TeampelNetState.isNetConnectedEx(appContext)) {
            PChatLocalFilesWrapper.loadMores(mIsSearch);
        }
    }

    // life cycle
    void onFakePreLogout() {
        PChatLocalFilesWrapper.unregisterFileEventHandler(this);
        onPreLogout();
    }

    @Override
    public void onDestroy() {
        // Unregistered before the list view is released, so later dispatches, which copy the
        // handler list at that time, no longer include this view.
        PChatLocalFilesWrapper.unregisterFileEventHandler(this);
        mListView = null;
        super.onDestroy();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Click Item Process for local files
    private class OnClickPclFileItemProc extends OnClickFileItemProc {
        @Override
        public void onClearSelection() {
        }
    }

    private class OnLongClickPclFileItemProc extends OnLongClickFileItemProc {
        @Override
        public void onClearSelection() {
        }

        @Override
        public void onFillMenuItems(FileItemViewHolder holder, Resources r, ArrayList<String> items) {
            if (holder.canShareFile()) {
                items.add(r.getString(R.string.fileinfo_menu_share));
            }
            items.add(r.getString(R.string.fileinfo_menu_delete));
        }

        @Override
        public void onClickFile(int index, FileItemViewHolder holder, int button_id) {
            // Mirrors the menu built above: button 0 means share only when sharing was offered.
            // With [delete] alone, button 0 deletes; with [share, delete], button 1 deletes.
            if (holder.canShareFile() && (button_id == 0)) {
                ShareFile(holder);
            }
            else {
                PChatLocalFilesWrapper.deleteFile(mIsSearch, index);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    public class FileListAdapter extends ArrayAdapter<Object>
    {
        /**
         * Key of the value appended after the size text.
         */
        private final static String FINFOKEY_USER = "user";

        public FileListAdapter(Context ctx) {
            super(ctx, 0);
        }

        /**
         * Each call reads the count from native code and stores it in mFileCount, which getView
         * then uses to choose between a file row and the no-files row.
         */
        public int getCount() {
            mFileCount = PChatLocalFilesWrapper.getFileCount(mIsSearch);
            return getAdjustCount();
        }

        public View getItemView(int position, JniParameter info, View convertView, ViewGroup parent) {
            Context ctx = mListView.getContext();
            View rowView = createConvertView(ctx, convertView, R.layout.pchatfilelist_localfile_item);

            String fileName = info.getStringValue("name");
            String sizeStr = info.getStringValue("size");

            // save values for menu action
            setFileItemViewTag(info, rowView, true, false, true);

            // update view values
            ImageView fileIcon = (ImageView) rowView.findViewById(R.id.pclcomplete_fileicon);
            fileIcon.setImageResource(FileMimeTable.getFileIcon(fileName, 1 == info.getIntValue("isfolder")));

            TextView fileTitle = (TextView) rowView.findViewById(R.id.pclcomplete_title);
            fileTitle.setText(info.getStringValue("name"));
            TextView fileSize = (TextView) rowView.findViewById(R.id.pclcomplete_size);
            // With size "12 KB" and user value "A", the size line reads "12 KB A".
            sizeStr += " " + info.getStringValue(FINFOKEY_USER);
            fileSize.setText(sizeStr);
            TextView filePath = (TextView) rowView.findViewById(R.id.pclcomplete_date);
            filePath.setText(info.getStringValue("smt"));
            ImageView transIcon = (ImageView) rowView.findViewById(R.id.filetrans_icon);
            if (1 == info.getIntValue("issend")) {
                transIcon.setImageResource(R.drawable.filetrans_upload);
            }
            else {
                transIcon.setImageResource(R.drawable.filetrans_download);
            }
            // files without a local copy are shown grayed out
            if (1 != info.getIntValue("haslf")) {
                fileTitle.setTextColor(ctx.getResources().getColor(R.color.gray));
                fileSize.setTextColor(ctx.getResources().getColor(R.color.gray));
                filePath.setTextColor(ctx.getResources().getColor(R.color.gray));
            }
            return rowView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // With no files, the base class's no-files view is rendered and native code is not
            // queried for a row.
            if (mFileCount > 0) {
                JniParameter info = PChatLocalFilesWrapper.getFileInfo(mIsSearch, position);
                rowView = getItemView(position, info, convertView, parent);
            }
            else {
                rowView = getNoFilesView(convertView, parent);
            }
            return rowView;
        }
    }
}
