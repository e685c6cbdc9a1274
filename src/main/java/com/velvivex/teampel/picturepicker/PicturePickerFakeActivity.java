/*
 * Lets the user browse device photos grouped by folder. init queries the MediaStore for image file
 * paths, generateAlbumArray turns them into one Album per parent folder, and reloadData copies
 * that list into mAlbums, which backs the grid adapter. Tapping a cell opens a GallaryFakeActivity
 * for that album. onPictureSelected passes the chosen Uris to the listener given at construction
 * and then asks the host activity to finish this screen. A private ImageLoader, built in onCreate
 * and destroyed in onDestroy, draws each album's first picture as a 120 by 120 thumbnail.
 */
package com.velvivex.teampel.picturepicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PicturePickerFakeActivity extends TeampelFakeActivity{
	/**
	 * Receives the Uris picked by the user; onPictureSelected calls it just before this screen is
	 * finished.
	 */
	public interface PictureSelectResultListener{
		public void OnPictureSelected(ArrayList<Uri> gallery);
		
	}
	/**
	 * Subclassing gives this screen its own loader instance, separate from
	 * ImageLoader.getInstance(), so its cache and its destroy call are tied to this screen's
	 * lifetime.
	 */
	private static class PicturePickerImageLoader extends ImageLoader{
		private static ImageLoaderConfiguration getConfiguration(
				Context ctx) {
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
					ctx);

			// The memory cache may use 30% of the heap limit, for example a 256 MB limit gives
			// (int)(268435456 * 0.3) = 80530636 bytes.
			long maxMemory = Runtime.getRuntime().maxMemory();
			config.memoryCache(new UsingFreqLimitedMemoryCache(
					(int) (maxMemory * 0.3f)));//设置可以使用的最大内存
			// Bitmaps kept in the memory cache are decoded to at most 120 by 120, the same size
			// getView asks for.
			config.memoryCacheExtraOptions((int)(120), (int)(120));
			
			return config.build();
		}
	}
	private static final boolean DEBUG = false;
	/**
	 * Latest album list from generateAlbumArray. It is replaced as a whole rather than edited, and
	 * getAlbums returns it.
	 */
	private ArrayList<Album> mData = new ArrayList<Album>();

	private ImageLoader mImageLoader;

	private PictureSelectResultListener mListener;
	private boolean mAllowMultiple;

	/**
	 * The adapter's own list, changed only in reloadData so that each change is followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<Album> mAlbums = new ArrayList<Album>();
    
	GridView mGridView;
	AlbumsAdapter mAdapter;
	
	public PicturePickerFakeActivity(boolean allowmulti, PictureSelectResultListener listener){
		mAllowMultiple = allowmulti;
		mListener = listener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_albums);
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.picture_picker_title);

		// initWidget must run first because it creates mAdapter, which reloadData and the later
		// posted reload both use.
		initWidget();
		initImageLoader();
		init();
	}
	
	@Override
	public void onDestroy(){
		destroyImageLoader();
		super.onDestroy();
	}
	
	private void initWidget() {
		mGridView = (GridView)findViewById(R.id.albums);
		mAdapter = new AlbumsAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new OnOneItemClickListenter() {
			
			@Override
			public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
						
				// The position indexes mAlbums, the same list the adapter draws, so the tapped
				// cell and the opened album match.
				launchFolderGallery(mAlbums.get(position));
			}
		});
		
		// mData is still empty here, so this first reload shows an empty grid until init's posted
		// work fills it.
		reloadData();
	}
	
	public void launchFolderGallery(Album album) {
		GallaryFakeActivity gallary = new GallaryFakeActivity(this);
		gallary.setAlbum(album);
		startFakeActivity(gallary);
	}

	private void initImageLoader() {
		// A failure is only printed. destroyImageLoader and onLowMemory check the loader for null
		// before using it.
		try {
			mImageLoader = new PicturePickerImageLoader();
			mImageLoader.init(PicturePickerImageLoader.getConfiguration(getRealActivity().getBaseContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void destroyImageLoader(){
		if(mImageLoader != null){
			// The memory cache is emptied before destroy so its bitmaps are let go along with the
			// loader.
			mImageLoader.getMemoryCache().clear();
			mImageLoader.destroy();
		}
	}
	public ImageLoader getImageLoader(){
		return mImageLoader;
	}
	public boolean getAllowMultipel(){
		return mAllowMultiple;
	}
	public ArrayList<Album> getAlbums(){
		return mData;
	}
	private void init() {
		// The worker thread only posts a Runnable to the main looper. The MediaStore query, the
		// grouping and reloadData all run on the main thread, which is where the adapter must be
		// notified.
		new Thread() {
			
			@Override
			public void run() {

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						mData = generateAlbumArray(getGalleryPhotos());
						reloadData();
					}
				});
			}
		}.start();
	}

	/**
	 * Returns file paths in descending _ID order. The cursor is sorted by _ID ascending and then
	 * reversed, so IDs 3, 7, 9 come out as 9, 7, 3. A null or empty cursor, or any exception,
	 * leaves the list empty or partly filled.
	 */
	private ArrayList<String> getGalleryPhotos() {
		ArrayList<String> galleryList = new ArrayList<String>();
		try {
			String[] columns = { MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
			Cursor imagecursor = getRealActivity().managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, MediaStore.Images.Media._ID);
			if (imagecursor != null && imagecursor.getCount() > 0) {
				while (imagecursor.moveToNext()) {
					// Only the DATA column, the file path, is read. _ID is requested for the sort
					// order.
					int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					String sdcardPath = imagecursor.getString(dataColumnIndex);
					galleryList.add(sdcardPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.reverse(galleryList);

		return galleryList;
	}

	/**
	 * Groups paths by the absolute path of their parent folder. Each album keeps its files in
	 * input order, so folderItems.get(0) is the highest-ID image, which getView uses as the
	 * thumbnail. The HashMap has no order, so the keys are sorted to give a stable album order.
	 */
	private	 ArrayList<Album> generateAlbumArray(ArrayList<String> files){
		ArrayList<Album> result = new ArrayList<Album>();
		Environment.getExternalStorageDirectory();
		final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		Map<String,Album> group = new HashMap<String,Album>();
		for(String file:files){
			File imageFile = new File(file);
			
			File folder = imageFile.getParentFile();
			// Paths with no parent folder are skipped and appear in no album.
			if(folder != null){
				String folderPath = folder.getAbsolutePath();
				String folderName = folder.getName();
				addFolderFile(group,folderPath,folderName,file);
			}
		}
		ArrayList<String> keys = new ArrayList<String>(group.keySet());
		
		// Folders inside DCIM come first, each part sorted by path
		Collections.sort(keys, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					// This is a plain string-prefix test against the DCIM path. With DCIM at
					// /storage/emulated/0/DCIM, the folder /storage/emulated/0/DCIM/Camera sorts
					// before /storage/emulated/0/Pictures.
					final boolean lIsInDCIM = lhs.startsWith(dcim.getAbsolutePath());
					final boolean rIsInDCIM = rhs.startsWith(dcim.getAbsolutePath());
					if(lIsInDCIM && rIsInDCIM){
						return lhs.compareTo(rhs);
					}else if(lIsInDCIM){
						return -1;
					}else if(rIsInDCIM){
						return 1;
					}else{
						return lhs.compareTo(rhs);
					}
				}     
        });	
		for (String key : keys) {
			result.add(group.get(key));
		}
		return result;
	}
	
	/**
	 * The first file of a folder creates its Album and later files are appended. Every album
	 * therefore holds at least one item, which getView's get(0) relies on.
	 */
	private static void addFolderFile(Map<String,Album> group,String folder,String name, String file){
		Album album = group.get(folder);
		if(album == null){
			album = new Album();
			album.sdcardPath = new String(folder);
			album.name = new String(name);
			Gallary fileItem = new Gallary();
			fileItem.sdcardPath = file;
			album.folderItems = new ArrayList<Gallary>();
			album.folderItems.add(fileItem);
			group.put(folder, album);
		}else{
			Gallary fileItem = new Gallary();
			fileItem.sdcardPath = file;
			album.folderItems.add(fileItem);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mImageLoader != null) {
			mImageLoader.clearMemoryCache();
		}
	}
	/**
	 * Notifies the listener, if any, and then asks the host activity to finish this screen through
	 * finishFakeActivityWithClearAbove.
	 */
	public void onPictureSelected(ArrayList<Uri> arr){
		if(mListener != null){
			mListener.OnPictureSelected(arr);
		}
		getRealActivity().finishFakeActivityWithClearAbove(this,true);
	}
	
	
	/**
	 * Must run on the main thread after initWidget, because it touches mAdapter.
	 */
	public void reloadData(){
		mAlbums.clear();
		mAlbums.addAll(mData);
		mAdapter.notifyDataSetChanged();
	}
	

	private class AlbumsAdapter extends BaseAdapter{
		
		private DisplayImageOptions options;
		public AlbumsAdapter(){
	        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. considerExifParams
	        // applies the EXIF orientation so thumbnails appear upright.
	        options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}
		@Override
		public int getCount() {
			return mAlbums.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ImageView and TextView in a ViewHolder tag, so findViewById
			// only runs when a row is inflated.
			ViewHolder holder = null;
			if (convertView == null) {
	        	convertView = getRealActivity().getLayoutInflater().inflate(R.layout.gallery_albums_item, null);
	        	holder = new ViewHolder();
	        	holder.imgFolder = (ImageView)convertView.findViewById(R.id.thumbnail);
				holder.textView = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			ImageSize imgSize = new ImageSize(120,120);
			
			try {
				getImageLoader().displayImage("file://"+mAlbums.get(position).folderItems.get(0).sdcardPath, new ImageViewAware(holder.imgFolder), options,imgSize,
						new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ImageView img = (ImageView) view;
						// Shows the no_media drawable while the image loads and again if loading
						// fails.
						img.setImageResource(R.drawable.no_media);
						super.onLoadingStarted(imageUri, view);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						ImageView img = (ImageView) view;
						img.setImageResource(R.drawable.no_media);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				},null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			  // The title is the folder name followed by its image count, for example Camera(12).
			  holder.textView.setText(mAlbums.get(position).name+"("+mAlbums.get(position).folderItems.size()+")");
			
			return convertView;
		}
		
		public final class ViewHolder{
			ImageView imgFolder;
			TextView textView;
		}
	}
}
