/*
 * Shows the entries of one directory in a ListView. The entries are read once, when the view is
 * constructed. Tapping a folder opens it as a new GOpenFolderActivity, and tapping a file asks
 * another app to view it. A long press opens a DialogFragment that deletes the entry recursively,
 * then updates the list and the parent row's count. The open menu is kept in mPopupMenu so that
 * logout and destroy can close it.
 */
package com.velvivex.teampel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.filelist.FileMimeTable;
import com.velvivex.teampel.filelist.PrjFileListWrapper;

import java.io.File;
import java.util.LinkedList;

public class GOpenFolderView{
	private LinkedList<File> mFileList;
	private TextView mSizeView = null;
	protected ListView mListView = null;
	protected FolderMenuDialogFragment mPopupMenu = null;
	private GOpenFolderAdapter mListAdapter = null;

	public GOpenFolderView(Activity activity, TextView txtSize, View view, String folder) {

		mSizeView = txtSize;
        
		try {
			
			mFileList = new LinkedList<File>();
			File dir = new File(folder);
			// File.listFiles returns null when the path is not a readable directory. The resulting
			// exception is caught here and leaves the list empty.
			File[] tmpFiles = dir.listFiles();
			for(int i = 0; i < tmpFiles.length; i++){
	    		
	    		mFileList.add(tmpFiles[i]);
	    	}
		}
		catch(Exception e) {

			e.printStackTrace();
		}
        
        mListView = (ListView)view.findViewById(R.id.openfolder_view);

        mListAdapter = new GOpenFolderAdapter(activity);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new OnClickFileItemProc());
        mListView.setOnItemLongClickListener(new OnLongClickFileItemProc());
	}
	
	/**
	 * Always returns false, so the back press goes on to the page.
	 */
	public boolean onBackPressed(){

		return false;
	}
	
	public boolean dismissPopupMenu(){
		
		if(mPopupMenu != null){
		
			// A menu that the activity's teardown already removed has no manager to leave.
			if(mPopupMenu.getFragmentManager() != null)
				mPopupMenu.dismiss();
			mPopupMenu = null;
		}
		
		return false;
	}
	
	/**
	 * Children are deleted before their directory, because File.delete fails on a non-empty
	 * directory.
	 */
	private void deleteFile(File file){
		
		if(file.isDirectory()){
		
			File[] tmpFiles = file.listFiles();
			for(int i = 0; i < tmpFiles.length; i++){
	    		
				deleteFile(tmpFiles[i]);
	    	}
		}

		file.delete();
	}
	
	@SuppressLint("InflateParams")
	public View createConvertView(Context context, View convertView, int layoutID)
	{
		// A recycled row is reused only if its id matches the requested layout; otherwise a new
		// row is inflated without a parent.
		if(convertView == null || convertView.getId() != layoutID){
			
			LayoutInflater inflater = LayoutInflater.from(context);
        	convertView = inflater.inflate(layoutID, null);
		}
		
		return convertView;
	}
	
	public class GOpenFolderAdapter extends ArrayAdapter<Object>{
		
		/**
		 * Built with no items; getCount reads mFileList directly, so any change to the list needs
		 * notifyDataSetChanged.
		 */
		public GOpenFolderAdapter(Context context) {
			
			super(context, 0);
		}
		
	    @Override
		public int getCount(){

	        return mFileList.size();
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	Context context = mListView.getContext();
	    	
	    	convertView = createConvertView(context, convertView, R.layout.openfolder_item);
	    	LinearLayout lay2 = (LinearLayout)convertView.findViewById(R.id.openfolder_layout2);
	    	
	    	File file = mFileList.get(position);
	    	String filename = file.getName();
			
			// icon
        	ImageView fileIcon = (ImageView)convertView.findViewById(R.id.openfolder_icon);
        	fileIcon.setImageResource(FileMimeTable.getFileIcon(filename, file.isDirectory()));
        	// title
        	TextView txtTitle = (TextView)lay2.findViewById(R.id.openfolder_title);  	
        	txtTitle.setText(filename);
        	//size
        	TextView txtSize = (TextView)lay2.findViewById(R.id.openfolder_size);
        	if(file.isDirectory()){
		
        		//folder
        		txtSize.setText(String.format(context.getString(R.string.prj_subfiles_count), file.listFiles().length));
        	}
        	else{
			
        		txtSize.setText(JavaNativeWrapper.NativeFormatFileSize(file.length()));
			}
        	//time
        	TextView txtDate = (TextView)lay2.findViewById(R.id.openfolder_date);
        	txtDate.setText(JavaNativeWrapper.NativeFormatTime(file.lastModified() * 1000, "%Y-%m-%d %H:%M"));
	    	
	    	return convertView;
	    }
	}
	
	protected class OnClickFileItemProc extends OnOneItemClickListenter{
		
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			File file = mFileList.get(position);
			Context context = mListView.getContext();
			if(file.isDirectory()){
				
				// This row's size view is passed down, so deletions in the subfolder update this
				// row's count.
				TextView txtSize = (TextView)view.findViewById(R.id.openfolder_size);
				// Requires the list's context to be the ZRealActivity host.
				ZRealActivity realActivity = (ZRealActivity)context;
				realActivity.startFakeActivity(new GOpenFolderActivity(file.getAbsolutePath(), file.getName(), txtSize));
			}
			else{
			
				Intent intent = new Intent();
				Uri fileuri = Uri.fromFile(new File(file.getAbsolutePath()));

				FileMimeTable mimeTable = new FileMimeTable();
				// The MIME type comes from the file extension. If no app handles the intent, the
				// exception is caught and the user is told the file could not be opened.
				String strMime = mimeTable.getMimeType(PrjFileListWrapper.getFileExt(file.getName()));

				intent.setAction("android.intent.action.VIEW");
				intent.setDataAndType(fileuri, strMime);
				try {
			
					context.startActivity(intent);
				}
				catch(Exception e) {
			
					e.printStackTrace();
					Toast.makeText(context, R.string.filelist_error_openfile, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	protected class OnLongClickFileItemProc implements AdapterView.OnItemLongClickListener{
	
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The menu remembers the pressed position; its item is looked up immediately when the
			// menu is built.
			mPopupMenu = new FolderMenuDialogFragment(GOpenFolderView.this, position);
			ZRealActivity activity = (ZRealActivity) mListView.getContext();
			mPopupMenu.show(activity.getFragmentManager(), "folderlist.menu");		
			return true;			
		}
	}
	
	/**
	 * Static, with a no-argument constructor, so the framework can re-create it. A re-created copy
	 * has no owner.
	 */
	public static class FolderMenuDialogFragment extends DialogFragment{
		private GOpenFolderView mOwner;
		private File mFile;
		private int mIndex;
		
		public FolderMenuDialogFragment(){
		}
		
		FolderMenuDialogFragment(GOpenFolderView owner, int index){
			
			mOwner = owner;
			mFile = mOwner.mFileList.get(index);
			mIndex = index;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			// A menu restored with a re-created activity has lost its folder list, so it closes.
			if(mOwner == null){
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		       
        	AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());
	        builder.setTitle(mFile.getName());
	        builder.setItems(R.array.filemenu_deleteitem, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            
	            	// Removes the entry from the list and deletes it from disk, then refreshes the
	            	// rows. For example, after deleting one of three entries, the parent row shows
	            	// a count of 2.
	            	mOwner.mFileList.remove(mIndex);
	            	mOwner.deleteFile(mFile);
	            	mOwner.mListAdapter.notifyDataSetChanged();
	            	mOwner.mListView.invalidateViews();
	            	if(mOwner.mSizeView != null)
	            		mOwner.mSizeView.setText(String.format(mOwner.mListView.getContext().getString(R.string.prj_subfiles_count), mOwner.mFileList.size()));
	            }
	        });
	    
	        return builder.create();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {

			// Clears the owner's reference, so a later dismissPopupMenu does not dismiss this menu
			// a second time.
			mOwner.mPopupMenu = null;		
			super.onDismiss(dialog);
		}
	}

	/**
	 * Both logout and destroy only close the open menu.
	 */
	public void onPreLogout() {
		
		dismissPopupMenu();
	}
	
	public void onDestroy() {
		
		dismissPopupMenu();
	}
}
